/*
 * Tests CartActivity against the test backend. Rows are put into a cart directly through the API
 * service, and then the cart is opened the way a user reaches it: the product list's cart icon is
 * tapped and the intent it starts is used to build the cart screen. Updates arrive asynchronously,
 * so each check waits with waitUntil on the shown texts, then compares formatted strings and
 * backend.orders(). The tests cover quantity buttons, the options sheet, the note dialog, Done,
 * deletion down to the empty state, the restoring of stored options, and loading after being
 * offline.
 */
package com.elbelix.app.shop

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elbelix.app.R
import com.elbelix.app.cart.act.CartActivity
import com.elbelix.app.pickup.act.PickupOrDeliveryAct
import com.elbelix.app.utils.EXTRA_CART_LIST
import com.elbelix.app.utils.chilliApiService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The cart, opened with the product list's cart icon. */
class CartTest : ShopTest() {
    private fun total(a: CartActivity) = a.findViewById<TextView>(R.id.txt_totalPrice).text.toString()
    private fun count(a: CartActivity) = a.findViewById<TextView>(R.id.txtItemCount).text.toString()
    /**
     * The cast throws if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun lastDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Also the total rule: price x quantity, and price per item weight x weight for weighed rows. On a denser screen. */
    @Test
    @Config(qualifiers = "+xhdpi")
    fun cartRowsQuantitiesEditNoteDeleteAndDone() {
        val id = signIn()
        val api = chilliApiService(app)
        // Map plus lets entries in more replace the defaults; blockingFirst waits for the first
        // response, and the lambda returns the cart's order id.
        val add = { item: String, more: Map<String, String> ->
            api.addToCart(hashMapOf("customer_id" to id, "truck_id" to "1", "order_id" to "0", "item_id" to item) + more)
                .blockingFirst().data!!.id
        }
        // All three adds pass order_id 0; the later single() checks on backend.orders() show that
        // they end up in one order.
        val order = add("102", mapOf("quantity" to "2", "price" to "4.75"))
        add("101", mapOf("price" to "7.5", "customizations" to "Large", "customizations_id" to "112", "note" to "Hot"))
        add("106", mapOf("price" to "3.99", "weight" to "2"))

        val list = openList()
        cartIcon(list).performClick()
        val cart = Robolectric.buildActivity(CartActivity::class.java, nextStarted(list)).setup().get()
        // The count 4 is 2 Lentil, 1 Tomato and 1 Organic Apples; the weighed row counts once,
        // whatever its weight.
        waitUntil(stepMs = 20) { shown(cart, R.id.txtName).size == 3 && count(cart) == "4" }
        assertEquals(listOf("Lentil Soup", "Tomato Soup", "Organic Apples"), shown(cart, R.id.txtName))
        // The prices are 2 x 4.75 = 9.50, then 1 x 7.50 = 7.50, then 3.99 per lb x 2 lb = 7.98.
        assertEquals(listOf("$9.50", "$7.50", "$7.98"), shown(cart, R.id.txtCartItemPrice))
        assertEquals(listOf("Weight: 2.0 lb"), shown(cart, R.id.txt_weight))
        // The total is 9.50 + 7.50 + 7.98 = 24.98.
        assertEquals("$24.98", total(cart))

        tap(row(root(cart), "Lentil Soup"), R.id.btnAddItem)
        // A third Lentil gives 3 x 4.75 = 14.25, so the total is 14.25 + 7.50 + 7.98 = 29.73 and
        // the count is 5.
        waitUntil(stepMs = 20) { total(cart) == "$29.73" && count(cart) == "5" }
        tap(row(root(cart), "Lentil Soup"), R.id.btnDeleteItem)
        waitUntil(stepMs = 20) { total(cart) == "$24.98" && count(cart) == "4" }

        tap(row(root(cart), "Tomato Soup"), R.id.img_edit)
        val sheet = sheet(cart)
        // Waiting for the button text ensures that the sheet has loaded the row's own price before
        // the options are read.
        waitUntil(stepMs = 20) { text(sheet, R.id.btnAdd) == "Update cart $7.50" }
        assertEquals(listOf("Large"), all(sheet).filter { it is RadioButton && it.isChecked }.map { (it as TextView).text })
        assertEquals("Hot", text(sheet, R.id.special_instruction))
        // CheckBox is a TextView, so the shown Cheese entry is found by its text; it adds 1.00, so
        // 7.50 becomes 8.50.
        all(sheet).first { it is TextView && it.isShown && it.text == "Cheese" }.performClick()
        assertEquals("Update cart $8.50", text(sheet, R.id.btnAdd))
        sheet.findViewById<View>(R.id.btnAdd).performClick()
        // The new total is 24.98 + 1.00 = 25.98.
        waitUntil(stepMs = 20) { total(cart) == "$25.98" }
        assertEquals(listOf("Lentil Soup", "Tomato Soup", "Organic Apples"), shown(cart, R.id.txtName))
        // rows[1] is the Tomato Soup row, which also keeps its place in the shown list after the
        // update.
        assertEquals("Large,Cheese", backend.orders().single().rows[1].customizations)

        // The note in the row is not edited in place; tapping it opens a dialog.
        tap(row(root(cart), "Tomato Soup"), R.id.etSpecial)
        // Lets the dialog show before it is looked up as the latest.
        shadowOf(Looper.getMainLooper()).idle()
        val note = lastDialog()
        // single() fails if the dialog holds no EditText or more than one.
        val field = all(note.window!!.decorView).single { it is EditText } as EditText
        assertEquals("Hot", field.text.toString())
        // At xhdpi, getDimension already returns pixels at density 2, so this equality shows that
        // the field's size was set in pixels and not scaled a second time.
        assertEquals(app.resources.getDimension(R.dimen.edt_text_size), field.textSize)
        field.setText("Extra hot")
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(stepMs = 20) { shown(cart, R.id.etSpecial) == listOf("Extra hot") }
        assertEquals("Extra hot", backend.orders().single().rows[1].note)

        cart.findViewById<View>(R.id.btnDone).performClick()
        val next = nextStarted(cart)
        assertEquals(PickupOrDeliveryAct::class.java.name, next.component!!.className)
        assertEquals(order, next.getStringExtra("order_id"))
        // The total travels as a string and is compared as a Double within 0.001.
        assertEquals(25.98, next.getStringExtra("total_price")!!.toDouble(), 0.001)
        // EXTRA_CART_LIST carries the number of rows (3) as an Int, not the quantity count.
        assertEquals(3, next.getIntExtra(EXTRA_CART_LIST, 0))

        tap(row(root(cart), "Lentil Soup"), R.id.img_delete)
        assertEquals("Are you sure want to delete this order?", lastDialog().findViewById<TextView>(android.R.id.message)!!.text)
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Removing the Lentil row leaves 25.98 - 9.50 = 16.48, and the count drops from 4 to 2.
        waitUntil(stepMs = 20) { total(cart) == "$16.48" && count(cart) == "2" }
        for (name in listOf("Tomato Soup", "Organic Apples")) {
            // Each row is waited for as the first shown before it is tapped, so the tap lands on
            // the refreshed list.
            waitUntil(stepMs = 20) { shown(cart, R.id.txtName).firstOrNull() == name }
            tap(row(root(cart), name), R.id.img_delete)
            lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitUntil(stepMs = 20) { cart.findViewById<View>(R.id.layoutEmptyCart).isShown }
        assertEquals(View.GONE, cart.findViewById<View>(R.id.btnDone).visibility)
        // The order itself remains with no rows; only its rows are deleted.
        assertEquals(emptyList<Any>(), backend.orders().single().rows)
    }

    /** The edit sheet selects exactly the line's stored options (the first size when none is stored) and prices them. */
    @Test
    fun editSheetRestoresTheLinesOwnOptions() {
        val id = signIn()
        val api = chilliApiService(app)
        // Neither row stores a size; Tomato Soup keeps only Croutons and Organic Apples keeps only
        // Cored.
        for (more in listOf(mapOf("item_id" to "101", "price" to "6.0", "customizations" to "Croutons", "customizations_id" to "121"),
                mapOf("item_id" to "106", "price" to "3.99", "weight" to "2", "customizations" to "Cored", "customizations_id" to "161")))
            api.addToCart(hashMapOf("customer_id" to id, "truck_id" to "1", "order_id" to "0") + more).blockingFirst()
        val list = openList()
        cartIcon(list).performClick()
        val cart = Robolectric.buildActivity(CartActivity::class.java, nextStarted(list)).setup().get()
        waitUntil(stepMs = 20) { shown(cart, R.id.txtName).size == 2 }

        tap(row(root(cart), "Tomato Soup"), R.id.img_edit)
        val soup = sheet(cart)
        waitUntil(stepMs = 20) { text(soup, R.id.btnAdd) == "Update cart $6.00" }
        // Small is checked as the first size because none was stored, and the price stays the
        // stored 6.00.
        assertEquals(listOf("Small", "Croutons"), all(soup).filter { it is CompoundButton && it.isChecked }.map { (it as TextView).text })
        soup.findViewById<View>(R.id.card_cancel).performClick()
        // Idling lets the cancelled sheet go, so that sheet() below finds the new fragment and not
        // the old one.
        shadowOf(Looper.getMainLooper()).idle()

        tap(row(root(cart), "Organic Apples"), R.id.img_edit)
        val apples = sheet(cart)
        // 8.48 is above the plain 3.99 x 2 = 7.98, so the stored Cored option is included in the
        // weighed cost.
        waitUntil(stepMs = 20) { text(apples, R.id.txt_cost_value) == "$8.48" }
        assertEquals(listOf("Cored"), all(apples).filter { it is CompoundButton && it.isChecked }.map { (it as TextView).text })
    }

    @Test
    fun offlineCartRetriesTheRows() {
        val id = signIn()
        chilliApiService(app).addToCart(hashMapOf("customer_id" to id, "truck_id" to "1", "order_id" to "0", "item_id" to "102",
            "quantity" to "1", "price" to "4.75")).blockingFirst()
        val list = openList()
        cartIcon(list).performClick()
        val intent = nextStarted(list)
        // offline() is called after the list has loaded and before the cart is built, so only the
        // cart's own loading meets the offline state.
        val online = offline()
        val cart = Robolectric.buildActivity(CartActivity::class.java, intent).setup().get()
        retryWhenOnline(cart, online)
        waitUntil(stepMs = 20) { shown(cart, R.id.txtName) == listOf("Lentil Soup") && total(cart) == "$4.75" }
    }
}
