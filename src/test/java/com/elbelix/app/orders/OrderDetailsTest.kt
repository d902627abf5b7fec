/*
 * Tests OrderDetailsActivity on orders placed through OrdersTest.placeOrder on the test backend.
 * The tests cover the success dialog and cancel flow after placing, the receipt, share and store
 * links, which orders can be cancelled, row rebinding in the item adapter, and rows that appear
 * only for optional charges. open() adds the order id to the intent and waits until the details
 * are bound. Records read back from the backend are compared with what the screen shows.
 */
package com.elbelix.app.orders

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.order.adapter.OrderItemListAdapter
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.utils.*
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** The order details screen. */
class OrderDetailsTest : OrdersTest() {
    /**
     * The default intent has no extras besides order_id. Callers pass their own intent when they
     * need extras such as is_from_finish.
     */
    private fun open(id: String, intent: Intent = Intent(app, OrderDetailsActivity::class.java)): OrderDetailsActivity {
        val act = Robolectric.buildActivity(OrderDetailsActivity::class.java, intent.putExtra("order_id", id)).setup().get()
        // The main container stays hidden until the details reply is bound, so its visibility
        // marks the screen as loaded.
        waitUntil { act.findViewById<View>(R.id.lin_main_containt).visibility == View.VISIBLE }
        return act
    }

    private fun text(act: Activity, id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun shown(act: Activity, id: Int) = act.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Turns the backend's 24-hour text into the screen's format in the default locale; for
     * example, a time of 13:05 shows as "01:05 PM".
     */
    private fun time(t: String) = SimpleDateFormat("MMM. dd, yyyy. hh:mm a", Locale.getDefault())
        .format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(t)!!)

    @Test
    fun afterPlacingShowsOrderCancelsItAndGoesHome() {
        // Two soups at 4.75 give a subtotal of 9.50. Adding the 1.50 tip gives the 11.00 total
        // that the screen must show.
        val id = placeOrder(signIn(), TIP to "1.50", TOTAL to "11.00")
        // The intent ChooseOptionsAct.placeOrderSuccess starts.
        val placed = Intent(app, OrderDetailsActivity::class.java).putExtra("is_from_finish", true)
            .putExtra("message", "Your order #$id has been placed successfully.")
        val act = open(id, placed)
        val success = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Your order #$id has been placed successfully.", shadowOf(success).message)
        // Dismissing the success dialog leaves the details screen on top for the checks that
        // follow.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val record = backend.orders().first { "${it.id}" == id }
        assertEquals("Order #$id", text(act, R.id.txtOrderId))
        // A CASH order with ORDER_PAID "0" shows "Not Paid"; the card order in a later test shows
        // "Paid By : CARD" instead.
        assertEquals(listOf("$11.00", "$9.50", "$1.50", "Elbelix Market", "555-010-0199", "Not Paid", "Placed"),
            listOf(R.id.txt_totalPrice, R.id.txt_subtotal, R.id.txt_tip, R.id.txtName, R.id.txtPhone, R.id.txt_paid_by, R.id.btn_status).map { text(act, it) })
        assertEquals("Order placed time: " + time(record.placedTime!!), text(act, R.id.txtOrderDateTime))
        // The wanted time is the PICKUP_DATE that placeOrder sends.
        assertEquals("Order wanted time: " + time("2026-01-02 12:30:00"), text(act, R.id.txtOrderWantedTime))
        assertEquals(app.getColor(R.color.colorPlaced), act.findViewById<MaterialButton>(R.id.btn_status).backgroundTintList!!.defaultColor)

        act.findViewById<View>(R.id.txt_cancel_order).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.are_you_sure_you_want__), shadowOf(ask).message)
        ((shadowOf(ask).view as ViewGroup).getChildAt(0) as EditText).setText("Changed my mind")
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen spells the status "Canceled", while the backend stores "Cancelled".
        waitUntil { text(act, R.id.btn_status) == "Canceled" }
        assertFalse(shown(act, R.id.txt_cancel_order))
        assertEquals("Changed my mind", text(act, R.id.txt_reject_reason))
        assertEquals("Cancelled", record.status)

        // When opened with is_from_finish, Back starts Home with isFromPlaceOrder and finishes.
        // Without that extra, Back returns RESULT_OK, as the next test shows.
        act.onBackPressed()
        val home = shadowOf(act).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("isFromPlaceOrder", false))
        assertTrue(act.isFinishing)
    }

    @Test
    fun receiptShareStoreLinkAndBack() {
        val id = placeOrder(signIn())
        // More than two placed orders: the rating prompt asks Play Core, which finds no store app here.
        Preference.writeInt(app, "order_count", 3)
        val act = open(id)
        assertFalse(Preference.readBoolean(app, "is_add_feedback", false))

        act.findViewById<View>(R.id.txt_stripe_click).performClick()
        val receipt = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, receipt.action)
        // The receipt link is the stored api_base_url followed by "receipt/" and the order id, so
        // it follows whichever backend address is saved.
        assertEquals(app.getSharedPreferences("settings", 0).getString("api_base_url", "") + "receipt/$id", receipt.dataString)

        // The storage permission is granted before the click, so the share goes ahead without a
        // runtime request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        act.findViewById<View>(R.id.btn_send_receipt).performClick()
        val share = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image goes out as a content URI under the app's provider authority, not as a file
        // path.
        assertEquals("com.elbelix.app.provider", uri.authority)
        val png = File(act.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "order_detail.png")
        // Every PNG file begins with a fixed signature whose bytes 1 to 3 spell "PNG". This shows
        // the saved screenshot is a real PNG.
        assertEquals("PNG", String(png.readBytes().copyOfRange(1, 4)))
        assertTrue(shown(act, R.id.btn_send_receipt))

        val toolbar = act.findViewById<ViewGroup>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { (it as? TextView)?.text == "Share" }.performClick()
        // The chooser wraps the send intent in EXTRA_INTENT, so the text is read from the inner
        // intent.
        val chooser = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_app_text, "Robin", "Elbelix Market"), chooser.getStringExtra(Intent.EXTRA_TEXT))

        act.findViewById<View>(R.id.txtName).performClick()
        val store = shadowOf(act).nextStartedActivity
        assertEquals(ProductInfoActivity::class.java.name, store.component!!.className)
        // Either store-id extra key is accepted, as long as it holds store "1".
        assertTrue(listOf(EXTRA_TRUCK_ID, EXTRA_STORE_ID).any { store.getStringExtra(it) == "1" })

        act.onBackPressed()
        // RESULT_OK on Back is what makes the past-orders list reload.
        assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
        assertTrue(act.isFinishing)
    }

    @Test
    fun cancelOnlyForPlacedNonCardOrders() {
        val customer = signIn()
        // A paid card order with a charge result cannot be cancelled from the app.
        val card = placeOrder(customer, PAYMENT_METHOD to "CARD", ORDER_PAID to "1", PAYMENT_SUCC to "{\"id\":\"ch_1\"}")
        val accepted = placeOrder(customer)
        backend.setOrderStatus(accepted.toInt(), "Accepted")

        val cardAct = open(card)
        assertEquals("Paid By : CARD", text(cardAct, R.id.txt_paid_by))
        cardAct.findViewById<View>(R.id.txt_cancel_order).performClick()
        // This refusal is an appcompat AlertDialog, so ShadowDialog is used here, not
        // ShadowAlertDialog.
        val merchant = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Please call the merchant to cancel the order and arrange the refund",
            merchant.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The card order stays "Placed" on the backend because no cancel request was sent.
        assertEquals("Placed", backend.orders().first { "${it.id}" == card }.status)

        // An accepted cash order hides the cancel action, so only placed orders offer it.
        assertFalse(shown(open(accepted), R.id.txt_cancel_order))
    }

    /** A row bound again for another item shows that item's options only. */
    @Test
    fun reboundItemRowShowsOnlyItsOwnOptions() {
        val customer = signIn()
        // The customised item goes into the customer's cart before placeOrder adds the soups, so
        // the order has two rows: row 0 with "Large" and row 1 with no options.
        chilliApiService(app).addToCart(hashMapOf(CUSTOMER_ID to customer, TRUCK_ID to "1", ORDER_ID to "0", ITEM_ID to "101",
            QUANTITY to "1", CUSTOMIZATION to "Large", CUSTOMIZATION_ID to "112", PRICE to "7.5", DATETIME to NOW, NOTE to "")).blockingFirst()
        val rv = open(placeOrder(customer)).findViewById<RecyclerView>(R.id.recOrderItems)
        val adapter = rv.adapter as OrderItemListAdapter
        val holder = adapter.createViewHolder(rv, 0)
        val options = holder.itemView.findViewById<TextView>(R.id.txtItemCustomizable)
        adapter.bindViewHolder(holder, 0)
        assertEquals("Large", options.text.toString())
        // The same holder is bound to the second item. Its options text must be cleared to empty
        // rather than keep "Large".
        adapter.bindViewHolder(holder, 1)
        assertEquals("", options.text.toString())
    }

    @Test
    fun optionalRowsShowOnlyWithValues() {
        val customer = signIn()
        val plain = open(placeOrder(customer))
        // A plain order has no tax, delivery, offer, note, address or rejection rows.
        for (row in listOf(R.id.txt_tax, R.id.txt_delivery_charges, R.id.txt_offer, R.id.txt_chef, R.id.lin_address, R.id.txt_reject_reason))
            assertFalse(shown(plain, row))

        chilliApiService(app).addDeliveryAddress(hashMapOf("truck_id" to "1", "customer_id" to customer, "full_name" to "Robin",
            "contact_no" to "5550001111", "pin_code" to "12345", "city" to "Riverton", "state" to "XY", "country" to "USA",
            "landmark" to "", "address_line1" to "12 Oak Road", "address_line2" to "Unit 4", "delivery_instructions" to "Ring the bell",
            DATETIME to NOW)).blockingFirst()
        val full = open(placeOrder(customer, TAX to "0.76", DISCOUNT to "10.0", OFFER_ID to "1", APPLY_OFFER_STATUS to "1",
            DELIVERY_CHARGE to "4.99", NOTE to "Extra spicy", ADDRESS_ID to "${backend.addresses().single().id}"))
        // The discount shows as a percentage. The address joins its parts with spaces, and the
        // postcode goes on its own line.
        assertEquals(listOf("$0.76", "$4.99", "10.0%", "Note: Extra spicy", "12 Oak Road Riverton XY Unit 4 USA\n12345", "Ring the bell"),
            listOf(R.id.txt_tax_value, R.id.txt_delivery_charge_value, R.id.txt_discount, R.id.txt_chef, R.id.txt_address, R.id.txt_del_instruction).map { text(full, it) })
        assertTrue(listOf(R.id.txt_tax, R.id.txt_delivery_charges, R.id.txt_offer, R.id.lin_address).all { shown(full, it) })
        // The delivery window text fills the string resource with the store's hours.
        assertEquals(app.getString(R.string.delivery_window, "10:00 AM-08:00 PM"), text(full, R.id.txt_delivery_windows))
    }
}
