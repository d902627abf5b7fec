package com.elbelix.app.checkout

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.AppTest
import com.elbelix.app.R
import com.elbelix.app.cart.act.CartActivity
import com.elbelix.app.payment.act.ChooseOptionsAct
import com.elbelix.app.pickup.act.PickupOrDeliveryAct
import com.elbelix.app.utils.*
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/** Checkout starts from a cart: filled through the app's own API calls, then the screens are walked as a user does. */
abstract class CheckoutBase : AppTest() {
    val api get() = chilliApiService(app)
    var custId = ""
    val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val tomorrow: Calendar get() = Calendar.getInstance().apply { add(Calendar.DATE, 1) }

    /** Sets the default time zone so that it is now noon-ish here: closing-time rules then stay within today. */
    fun localNoon() {
        val offset = (12 - Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY] + 36) % 24 - 12
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)))
    }

    /** The customer has let the app use the location, so no permission request shows (ChooseOptionsTest also refuses it). */
    @Before
    fun locationAllowed() = shadowOf(app).grantPermissions(*location)

    @After
    fun systemTimeZone() = TimeZone.setDefault(null)

    /** Adds [qty] of [item] with the fields the product list and options sheet send (another note makes another row). */
    fun add(item: Int, price: Double, qty: Int = 1, note: String = "", cust: String = custId): String =
        api.addToCart(hashMapOf(CUSTOMER_ID to cust, TRUCK_ID to "1", ORDER_ID to "0", ITEM_ID to "$item", QUANTITY to "$qty",
            PRICE to "$price", DATETIME to DateUtilz.getCurrantDate(), CUSTOMIZATION to "", CUSTOMIZATION_ID to "", NOTE to note)
        ).blockingFirst().data!!.id!!

    /** Saves an address with the fields AddAddressAct sends. */
    fun saveAddress() = api.addDeliveryAddress(hashMapOf("truck_id" to "1", "customer_id" to custId, "full_name" to "Robin",
        "contact_no" to "5550001111", "address_line1" to "7 Elm St", "city" to "Riverton", "state" to "XY", "country" to "USA",
        "pin_code" to "12345", "delivery_instructions" to "Ring twice")).blockingFirst()

    /** Opens the cart with the extras the product list puts in and taps Done: the intent it starts. */
    fun cartDone(orderId: String, cust: String): Intent {
        val map = hashMapOf(TRUCK_ID to "1", DATETIME to DateUtilz.getCurrantDate())
        if (custId.isNotEmpty()) map[CUSTOMER_ID] = custId
        val d = api.getTruckDetail(map).blockingFirst().data
        val t = d.truck[0]
        val cart = Robolectric.buildActivity(CartActivity::class.java, Intent(app, CartActivity::class.java)
            .putExtra("order_id", orderId).putExtra(EXTRA_CUST_ID, cust).putExtra("truck_id", t.id)
            .putExtra(EXTRA_TRUCK_DATA, t).putExtra(EXTRA_TRUCK_STRIPE_ID, t.stripe_connect_id)
            .putExtra("operating_time", t.operatingtime).putExtra(EXTRA_TAX_PERCENTAGE, t.tax_percentage)
            .putExtra(EXTRA_TAX_STATUS, t.tax_status).putExtra(EXTRA_TABLE_LIST, ArrayList(d.tables))
            .putExtra(EXTRA_TRUCK_SETTING, d.settings)).setup().get()
        waitUntil { cart.findViewById<RecyclerView>(R.id.recCartItems).adapter != null }
        cart.findViewById<View>(R.id.btnDone).performClick()
        return nextStarted(cart)
    }

    fun pickupScreen(orderId: String, cust: String = custId): PickupOrDeliveryAct =
        Robolectric.buildActivity(PickupOrDeliveryAct::class.java, cartDone(orderId, cust)).setup().get()

    /** Self pickup tomorrow at 10:00, or delivery tomorrow to the first saved address; Done gives ChooseOptionsAct's intent. */
    fun toCheckout(orderId: String, delivery: Boolean = false): Intent {
        val act = pickupScreen(orderId)
        if (delivery) {
            click(act, R.id.rd_select_del_date)
            pick(tomorrow)
            row(act, 0).performClick()
        } else {
            click(act, R.id.rd_self_pickup_time)
            pick(tomorrow, 10)
        }
        click(act, R.id.btnDone)
        return nextStarted(act)
    }

    /** ChooseOptionsAct from [intent], once the tips and the offer have loaded. */
    fun choose(intent: Intent): ChooseOptionsAct = Robolectric.buildActivity(ChooseOptionsAct::class.java, intent).setup().get()
        .also { act -> waitUntil { text(act, R.id.txt_third) == "18%" && text(act, R.id.txt_discount) == "10%" } }

    /** Sets the date dialog that shows, then (given an hour) the time dialog that follows. */
    fun pick(day: Calendar, hour: Int = -1, minute: Int = 0) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            getButton(BUTTON_POSITIVE).performClick()
        }
        idle()
        if (hour >= 0) pickTime(hour, minute)
    }

    fun pickTime(hour: Int, minute: Int) {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(hour, minute)
            getButton(BUTTON_POSITIVE).performClick()
        }
        idle()
    }

    /** The address list's row [i], once the list has loaded. */
    fun row(act: Activity, i: Int): View {
        val rv = act.findViewById<RecyclerView>(R.id.rv_address)
        waitUntil(stepMs = 20) { (rv.adapter?.itemCount ?: 0) > i && rv.childCount > i }
        return rv.getChildAt(i)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun click(act: Activity, id: Int) = act.findViewById<View>(id).performClick()
    fun text(act: Activity, id: Int) = act.findViewById<TextView>(id).text.toString()

    /** The latest snackbar's text, once one shows (the clock runs on so that it replaces the one before); then lets it go. */
    fun snack(a: Activity): String {
        fun find(v: View): List<String> = when {
            v.id == R.id.snackbar_text && v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
            else -> emptyList()
        }
        var seen = ""
        waitUntil(stepMs = 100) { find(a.window.decorView).isNotEmpty() }
        repeat(8) {
            find(a.window.decorView).lastOrNull()?.let { seen = it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return (find(a.window.decorView).lastOrNull() ?: seen).also { snackbarsGone() }
    }
}
