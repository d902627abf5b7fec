/*
 * Tests ProductInfoActivity reached from Home, from order details and directly from the store
 * intent. The tests cover search, the info and image dialogs, the category drawer, sharing, and
 * the snackbar shown for a store that is not accepting orders. They also cover adding an item that
 * has no options, a guest's cart passing to the customer after login, retrying when offline, and
 * which categories and unit texts the list shows. Actions are made by tapping views found by their
 * shown text, and async results are waited for with waitUntil.
 */
package com.elbelix.app.shop

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.cart.act.CartActivity
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.EXTRA_CUST_ID
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.image.PinchZoomImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 9 and 10: the product list and adding a plain item. */
class ProductListTest : ShopTest() {
    /**
     * The categories in the order the list shows them.
     */
    private val allCategories = listOf("Soups", "Drinks", "Produce")

    /** A screen lower than the list, so that the drawer's category menu has somewhere to scroll. */
    @Test
    @Config(qualifiers = "w900dp-h600dp")
    fun productListFromHome() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Waits until Home has loaded the store's description before the button is used.
        waitUntil { home.findViewById<TextView>(R.id.txt_desc).text.contains("Market Lane") }
        home.findViewById<Button>(R.id.btn_start_shopping).performClick()
        // The intent Home actually started is used, so Home's extras are what open the list.
        val act = openList(nextStarted(home))
        assertEquals("Elbelix Market", act.title)
        assertEquals("Soups", shown(act, R.id.txt_category).first())

        val search = act.findViewById<EditText>(R.id.et_search)
        // No shown item name contains this word, yet Iced Tea stays, so the search matches more
        // than the name.
        search.setText("brookside")
        waitUntil(stepMs = 20) { shown(act, R.id.txt_category) == listOf("Drinks") }
        assertEquals(listOf("Iced Tea"), shown(act, R.id.txtName))
        search.setText("")
        // Clearing the search brings back the full list, starting with the Soups.
        waitUntil(stepMs = 20) { shown(act, R.id.txtName).take(2) == listOf("Tomato Soup", "Lentil Soup") }

        tap(row(root(act), "Tomato Soup"), R.id.img_info)
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Slow-cooked tomato soup.", info.findViewById<TextView>(R.id.txt_message).text)
        info.findViewById<Button>(R.id.btn_ok).performClick()
        tap(row(root(act), "Tomato Soup"), R.id.imgItem)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<PinchZoomImageView>(R.id.img_pinch))
        ShadowDialog.getLatestDialog().dismiss()

        // The end drawer's menu (its slide needs drawing, which does not happen here, so it is read as laid out).
        val menu = act.findViewById<RecyclerView>(R.id.rv_category)
        assertEquals(allCategories, all(menu).filter { it.id == R.id.txt_name }.map { (it as TextView).text.toString() })
        // The third entry is Produce; the list must move until Produce is shown and Soups is not.
        menu.getChildAt(2).performClick()
        waitUntil(stepMs = 20) { "Produce" in shown(act, R.id.txt_category) && "Soups" !in shown(act, R.id.txt_category) }

        act.findViewById<View>(R.id.img_share).performClick()
        // The started activity is a chooser, and the share intent sits in its EXTRA_INTENT.
        val share = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // "Guest" appears because nobody is signed in during this test.
        assertEquals(app.getString(R.string.share_app_text, "Guest", "Elbelix Market"), share.getStringExtra(Intent.EXTRA_TEXT))

        backend.acceptingOrders = false
        // A new screen is built after the flag is set, so the check comes from its first load.
        val closed = Robolectric.buildActivity(ProductInfoActivity::class.java, storeIntent()).setup().get()
        waitUntil { snack(closed) != null }
        assertEquals(app.getString(R.string.not_accepting_orders), snack(closed))
    }

    @Test
    fun storeNameInOrderDetailsOpensItsList() {
        val id = signIn()
        val api = chilliApiService(app)
        // A one-row cart (item 102, 1 x 4.75) is created and placed, so that order details have a
        // store to show.
        val order = api.addToCart(hashMapOf("customer_id" to id, "truck_id" to "1", "order_id" to "0", "item_id" to "102",
            "quantity" to "1", "price" to "4.75")).blockingFirst().data!!.id
        api.placeOrder(hashMapOf("customer_id" to id, "truck_id" to "1", "order_id" to order, "total" to "4.75")).blockingFirst()
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java,
            Intent(app, OrderDetailsActivity::class.java).putExtra("order_id", order)).setup().get()
        val name = details.findViewById<TextView>(R.id.txtName)
        // The store id "1" is read from the tag, so waiting for it ensures that the details have
        // loaded before the tap.
        waitUntil { name.tag == "1" }
        name.performClick()
        assertEquals(allCategories, shown(openList(nextStarted(details)), R.id.txt_category))
    }

    @Test
    fun addPlainItemSignedIn() {
        val id = signIn()
        val act = openList()
        tap(row(root(act), "Lentil Soup"), R.id.btnAdd)
        // Lentil Soup has no options, so the add button adds it at once without opening a sheet.
        waitUntil { badge(act).text == "1" }
        assertEquals("Lentil Soup added to your cart", snack(act))
        val cart = backend.orders().single()
        assertEquals(id, cart.customerId)
        assertEquals(listOf(102 to 1), cart.rows.map { it.itemId to it.quantity })
    }

    @Test
    fun guestCartMovesToCustomerAfterSignIn() {
        // lateinit because the activity is assigned inside the synchronized block but used after
        // it.
        lateinit var act: ProductInfoActivity
        // Holding the stand-in's lock keeps the list from arriving: the cart icon is tapped first.
        synchronized(backend) {
            act = Robolectric.buildActivity(ProductInfoActivity::class.java, storeIntent()).setup().get()
            // The 200 ms idle lets the screen get as far as it can while the list is held back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            cartIcon(act).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(app.getString(R.string.err_add_to_cart_login), snack(act))
            // The last snackbar action is used because an earlier snackbar may still be in the
            // view tree.
            all(root(act)).last { it.id == com.google.android.material.R.id.snackbar_action }.performClick()
        }
        val login = shadowOf(act).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)

        // Once the lock is released, the list arrives.
        waitForList(act)
        tap(row(root(act), "Lentil Soup"), R.id.btnAdd)
        waitUntil { badge(act).text == "1" }
        // Before login the cart belongs to the guest id 900.
        assertEquals("900", backend.orders().single().customerId)
        cartIcon(act).performClick()
        val cart = shadowOf(act).nextStartedActivity
        assertEquals(CartActivity::class.java.name, cart.component!!.className)
        // The cart screen is opened with the guest id as its customer.
        assertEquals("900", cart.getStringExtra(EXTRA_CUST_ID))

        val id = signIn()
        // Returning RESULT_OK for the login intent, after signIn(), makes the screen move the cart
        // to the new customer id.
        shadowOf(act).receiveResult(login, Activity.RESULT_OK, null)
        waitUntil { backend.orders().single().customerId == id }
    }

    @Test
    fun offlineListRetriesTheStore() {
        // The network is offline from the first load, so the list only appears after
        // retryWhenOnline.
        val online = offline()
        val act = Robolectric.buildActivity(ProductInfoActivity::class.java, storeIntent()).setup().get()
        retryWhenOnline(act, online)
        waitForList(act)
    }

    /** Categories without items or named Discount are left out; search keeps matching items; units. */
    @Test
    fun categoriesSearchAndUnits() {
        val act = openList()
        assertEquals(allCategories, shown(act, R.id.txt_category))
        assertEquals(listOf("Tomato Soup", "Lentil Soup", "Lemonade", "Iced Tea", "Mango Juice", "Organic Apples"),
            shown(act, R.id.txtName))
        // Each item shows its own unit text; the weighed item reads "Price per 1 lb".
        assertEquals(listOf("12 oz container", "12 oz container", "16 oz container", "16 oz container",
            "1 bottle package", "Price per 1 lb"), shown(act, R.id.txtUnit))

        val search = act.findViewById<EditText>(R.id.et_search)
        // The spaces and the capitals still match, so the search trims and ignores case.
        search.setText(" SOUP ")
        waitUntil(stepMs = 20) { shown(act, R.id.txt_category) == listOf("Soups") }
        assertEquals(listOf("Tomato Soup", "Lentil Soup"), shown(act, R.id.txtName))
        search.setText("nothing like it")
        // A search with no match empties both the categories and the items.
        waitUntil(stepMs = 20) { shown(act, R.id.txt_category).isEmpty() }
        assertTrue(shown(act, R.id.txtName).isEmpty())
    }
}
