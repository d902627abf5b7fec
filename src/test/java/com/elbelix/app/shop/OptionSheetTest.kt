/*
 * Opens ProductOptionFrag by tapping a list row's add button, then finds its radio buttons, check
 * boxes and fields by their shown text or id. The tests follow the price on the add button as the
 * size, extras and count change, and check the count limits and their toast. They also check that
 * the sheet closes when its screen is recreated, that a weighed item's cost is worked out under a
 * comma locale, and that the weight field's checks run before any row reaches the backend.
 */
package com.elbelix.app.shop

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.elbelix.app.R
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.product.frag.ProductOptionFrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The options sheet (ProductOptionFrag) opened from the product list. */
class OptionSheetTest : ShopTest() {
    private fun open(item: String): View {
        val act = openList()
        tap(row(root(act), item), R.id.btnAdd)
        return sheet(act)
    }

    /**
     * Only shown radio buttons and check boxes are matched, and first() throws if none carries the
     * name.
     */
    private fun choice(v: View, name: String) =
        all(v).first { (it is RadioButton || it is CheckBox) && it.isShown && (it as android.widget.TextView).text == name }

    private fun button(v: View) = text(v, R.id.btnAdd)

    /** Also the price rule: (base + radio + checked boxes) x count. */
    @Test
    fun optionsSheetAddsChosenSoup() {
        // Signing in first lets the later check find the order under this customer id.
        val id = signIn()
        val act = openList()
        tap(row(root(act), "Tomato Soup"), R.id.btnAdd)
        val v = sheet(act)
        assertEquals(listOf("Size", "Extras"), shown(v, R.id.txt_title))
        val radios = all(v).filter { it is RadioButton && it.isShown }.map { it as RadioButton }
        assertEquals(listOf("Small" to true, "Large" to false), radios.map { it.text.toString() to it.isChecked })
        val boxes = all(v).filter { it is CheckBox && it.isShown }.map { it as CheckBox }
        assertEquals(listOf("Croutons" to false, "Cheese" to false), boxes.map { it.text.toString() to it.isChecked })
        assertEquals("Add to cart $5.50", button(v))

        choice(v, "Large").performClick()
        // The Large size adds 2.00, so 5.50 becomes 7.50.
        assertEquals("Add to cart $7.50", button(v))
        choice(v, "Cheese").performClick()
        choice(v, "Croutons").performClick()
        // Cheese and Croutons together add 1.50, so 7.50 becomes 9.00.
        assertEquals("Add to cart $9.00", button(v))
        v.findViewById<View>(R.id.btnAddItem).performClick()
        assertEquals("2", text(v, R.id.txtItemCount))
        // Two of them cost 9.00 x 2 = 18.00.
        assertEquals("Add to cart $18.00", button(v))
        v.findViewById<EditText>(R.id.special_instruction).setText("No salt")
        v.findViewById<View>(R.id.btnAdd).performClick()

        // The badge shows the quantity added (2), not the number of rows.
        waitUntil { badge(act).text == "2" }
        assertEquals("Tomato Soup added to your cart", snack(act))
        val row = backend.orders().single { it.customerId == id }.rows.single()
        // The price is stored per item (9.0, not 18.0), and the options appear in list order
        // (Croutons before Cheese) even though Cheese was tapped first.
        assertEquals(listOf("2", "9.0", "Large,Croutons,Cheese", "112,121,122", "No salt"),
            listOf("${row.quantity}", "${row.price}", row.customizations, row.customizationsId, row.note))
    }

    @Test
    fun countStaysBetweenOneAndStock() {
        val v = open("Tomato Soup")
        v.findViewById<View>(R.id.btnDeleteItem).performClick()
        // The minus button at 1 leaves the count at 1.
        assertEquals("1", text(v, R.id.txtItemCount))
        // Starting from 1, the fourth press reaches the stock of 5 and the fifth is refused with a
        // toast; 5 x 5.50 = 27.50.
        repeat(5) { v.findViewById<View>(R.id.btnAddItem).performClick() }
        assertEquals("Only 5 left", ShadowToast.getTextOfLatestToast())
        assertEquals("5", text(v, R.id.txtItemCount))
        assertEquals("Add to cart $27.50", button(v))
    }

    /** The screen is recreated (a rotation) with the sheet open: the sheet closes instead of the app failing. */
    @Test
    fun sheetClosesWhenTheScreenIsRecreated() {
        // The controller is kept so that recreate() can be called on it later.
        val screen = Robolectric.buildActivity(ProductInfoActivity::class.java, storeIntent()).setup()
        waitForList(screen.get())
        tap(row(root(screen.get()), "Tomato Soup"), R.id.btnAdd)
        sheet(screen.get())
        // recreate() destroys and rebuilds the activity; after the main looper is idle, the
        // rebuilt fragment manager must hold no ProductOptionFrag.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.get().supportFragmentManager.fragments.none { it is ProductOptionFrag })
    }

    /** Where the decimal mark is a comma, the weighed cost is still worked out and the item is added. */
    @Test
    fun weighedItemUnderACommaLocale() {
        val saved = Locale.getDefault()
        // The default is restored in finally, so later tests are not affected even if a check
        // fails.
        Locale.setDefault(Locale.GERMANY)
        try {
            val v = open("Organic Apples")
            v.findViewById<EditText>(R.id.et_qty).setText("2")
            // The cost still shows with a dot: 3.99 x 2 = 7.98.
            assertEquals("$7.98", text(v, R.id.txt_cost_value))
            v.findViewById<View>(R.id.btnAdd).performClick()
            waitUntil { backend.orders().isNotEmpty() }
        } finally {
            Locale.setDefault(saved)
        }
    }

    /** Price x weight, the weight field's three checks, then the weighed row at the stand-in. */
    @Test
    fun weighedItemCostAndChecks() {
        val v = open("Organic Apples")
        // A weighed item shows the price block and hides the count row.
        assertTrue(v.findViewById<View>(R.id.layout_price).isShown && !v.findViewById<View>(R.id.lin_qty).isShown)
        val qty = v.findViewById<EditText>(R.id.et_qty)
        assertEquals(listOf("1", "lb", "$3.99 per 1 lb", "$3.99"),
            listOf(qty.text.toString(), text(v, R.id.txt_qty_postfix), text(v, R.id.txt_price_value), text(v, R.id.txt_cost_value)))
        qty.setText("2")
        assertEquals("$7.98", text(v, R.id.txt_cost_value))
        assertEquals("Add to cart $7.98", button(v))

        // Three inputs are rejected, each with its own toast: an empty field, zero, and a weight
        // too small to add.
        for ((weight, message) in listOf("" to "Please enter quantity", "0" to "Please enter correct quantity",
                "0.001" to "Cant add your item, please add more quantities")) {
            qty.setText(weight)
            v.findViewById<View>(R.id.btnAdd).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // None of the rejected inputs created an order.
        assertTrue(backend.orders().isEmpty())
        qty.setText("2.5")
        v.findViewById<View>(R.id.btnAdd).performClick()
        waitUntil { backend.orders().isNotEmpty() }
        val row = backend.orders().single().rows.single()
        // The row stores the weight 2.5 and the unit price 3.99, not the cost 2.5 x 3.99.
        assertEquals(listOf(2.5, 3.99), listOf(row.weight, row.price))
    }
}
