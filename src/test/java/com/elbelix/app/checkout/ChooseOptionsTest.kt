/*
 * Drives the checkout options screen from a cart built through the app's API, after toCheckout has
 * chosen pickup or delivery, and checks what the screen shows and which fields reach the backend
 * when the order is placed. Each test signs in first and stores the id in custId, because add,
 * saveAddress and the pickup screen all read it. Orders are read back from backend.orders(), whose
 * form holds the fields the app sent. placed only works when exactly one order is placed, so a
 * test that places two orders reads the last one itself. Card tests replace
 * PaymentGateway.processor, and resetProcessor restores the declining one after each test.
 */
package com.elbelix.app.checkout

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.elbelix.app.R
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.payment.act.ChooseOptionsAct
import com.elbelix.app.payment.act.CheckoutPaymentAct
import com.elbelix.app.utils.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import stubs.payment.CardProcessor
import stubs.payment.DecliningProcessor
import stubs.payment.PaymentGateway
import stubs.payment.PaymentResult
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

/** Jobs 15 and 16: the checkout options screen, the cash order and the card payment. */
class ChooseOptionsTest : CheckoutBase() {
    /** Waits for the order to be placed and the details screen to open: the fields the stand-in received. */
    private fun placed(act: Activity): Map<String, String> {
        // The order details screen must start before the form is read, which shows the submission
        // went through.
        assertEquals(OrderDetailsActivity::class.java.name, nextStarted(act).component!!.className)
        // single fails the test if no order is placed or if more than one is, so placed suits only
        // tests that place one order in all.
        return backend.orders().single { it.placed }.form
    }

    /**
     * Builds the pickup_date value in the form the backend receives it: the yyyy-MM-dd date
     * followed by the given time text. Locale.US keeps the digits Western whatever the default
     * locale is.
     */
    private fun day(c: Calendar, time: String) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time) + time

    @Test
    fun job15_payAtStorePlacesCashOrder() {
        custId = signIn()
        // Two of item 102 at 4.75 give a subtotal of 9.50. The returned id is the order id that
        // every later screen carries.
        val order = add(102, 4.75, 2)
        // toCheckout takes the self pickup path for tomorrow at 10:00. choose then waits until the
        // 18% tip and the 10% discount have loaded.
        val act = choose(toCheckout(order))
        assertEquals("Order type: Self Pickup", text(act, R.id.txt_delivery_type))
        assertTrue(text(act, R.id.txt_delivery_date).matches(Regex("Pickup date: .* 10:00 AM")))
        // There are four tip choices and the third, 18%, is preselected; the totals below use it.
        assertEquals(listOf("10%", "15%", "18%", "20%"), listOf(R.id.txt_one, R.id.txt_two, R.id.txt_third, R.id.txt_four).map { text(act, it) })
        assertTrue(act.findViewById<View>(R.id.txt_third).isSelected)
        // 9.50 less 10% is 8.55; tax 8% of it 0.68; tip 18% of 9.23 is 1.66
        assertEquals(listOf("$9.50", "$0.68", "$1.66", "$10.89"), listOf(R.id.txt_total_price_pay, R.id.txt_tax, R.id.txt_tip, R.id.txt_amount).map { text(act, it) })
        // The favourite box starts checked, which is why this order ends with one favourite saved
        // for the customer.
        assertTrue(act.findViewById<CheckBox>(R.id.check_fav).isChecked)

        // Submitting before any pickup option is chosen is refused with a snackbar.
        click(act, R.id.btnSubmit)
        assertEquals("Please choose Pickup option", snack(act))
        click(act, R.id.radio_now)
        click(act, R.id.btnSubmit)
        // nextStarted is read directly instead of through placed, so that the message extra can be
        // checked as well.
        val details = nextStarted(act)
        assertEquals(OrderDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("Your order #$order has been placed successfully.", details.getStringExtra("message"))
        val form = backend.orders().single { it.placed }.form
        // A cash order goes out unpaid with the 10.89 total. The discount is sent as the
        // percentage 10, pickup_option is 0 after Now was picked, and pickup_date keeps the 10:00
        // chosen on the pickup screen.
        assertEquals(listOf("CASH", "0", "10.89", "1.66", "0.68", "10", "0", day(tomorrow, " 10:00:00")),
            listOf("payment_method", "order_paid", "total", "tip", "tax", "discount", "pickup_option", "pickup_date").map { form[it] })
        assertEquals(custId, backend.favourites().single().customerId)
    }

    @Test
    fun deliveryTotalAddsTipTaxAndChargeToDiscountedSubtotal() {
        custId = signIn()
        // The delivery path of toCheckout taps the first row of the address list, so an address
        // must be saved before it runs.
        saveAddress()
        val act = choose(toCheckout(add(102, 4.75, 2), delivery = true))
        assertEquals("Order type: Home Delivery", text(act, R.id.txt_delivery_type))
        assertTrue(text(act, R.id.txt_delivery_address).contains("7 Elm St"))
        assertEquals("$4.99", text(act, R.id.txt_delivery_charge))
        // 8.55 + 0.68 tax + 1.66 tip + 4.99
        assertEquals("$15.88", text(act, R.id.txt_amount))
        // Choosing 10% works the tip out again on 9.23. That gives 0.923, rounded to 0.92, so the
        // amount is 8.55 + 0.68 + 0.92 + 4.99 = 15.14.
        click(act, R.id.txt_one)
        assertEquals("$15.14", text(act, R.id.txt_amount))

        // txt_no opens a dialog for a custom percentage. Confirming it while empty shows a toast
        // and leaves the dialog open, so the same dialog is filled in next.
        click(act, R.id.txt_no)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("Please enter valid percentage amount", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        // Searches the dialog's view tree depth first for its first EditText, because the input is
        // reached only through the dialog window.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("25")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // Runs the queued main-looper work so that the new tip is on screen before it is read.
        idle()
        // 25% of 9.23 is 2.31
        assertEquals(listOf("25%", "$2.31", "$16.53"), listOf(R.id.txt_no, R.id.txt_tip, R.id.txt_amount).map { text(act, it) })

        click(act, R.id.radio_now)
        click(act, R.id.btnSubmit)
        val form = placed(act)
        // Only a date was picked for delivery, so pickup_date carries midnight.
        // delivery_address_id is the first saved address, the row that toCheckout tapped.
        assertEquals(listOf("16.53", "4.99", "${backend.addresses()[0].id}", day(tomorrow, " 00:00:00")),
            listOf("total", "delivery_charge", "delivery_address_id", "pickup_date").map { form[it] })
    }

    /** Refused, the request's refusal shows its snackbar and the order goes with 0.0; granted, with the last known location. */
    @Test
    fun orderCarriesTheLocationOnlyWhenGranted() {
        custId = signIn()
        // Location is refused before the screen opens, so the screen asks for both permissions
        // with its own request code.
        shadowOf(app).denyPermissions(*location)
        val refused = choose(toCheckout(add(102, 4.75)))
        val asked = shadowOf(refused).lastRequestedPermission
        assertEquals(ChooseOptionsAct.REQUEST_LOC_REQUEST_CODE, asked.requestCode)
        assertEquals(location.toList(), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity. Reading it here takes
        // it off the queue ahead of the order details intent that placed expects.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(refused).nextStartedActivity.action)
        // The refusal is handed back by calling the callback directly, with both permissions
        // denied.
        refused.onRequestPermissionsResult(asked.requestCode, location, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals("Goto Settings > Apps > TruckBites > Permissions and allow Location permission.", snack(refused))
        click(refused, R.id.radio_now)
        click(refused, R.id.btnSubmit)
        val form = placed(refused)
        // The order still goes through without the permission, with 0.0 for lat and for long.
        assertEquals(listOf("0.0", "0.0"), listOf("lat", "long").map { form[it] })

        // Permission is granted again and the GPS provider is given a last known fix, so the next
        // screen can send 51.5 and -0.12.
        locationAllowed()
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })
        }
        // The earlier placed order is still in the backend, so the last placed order is read below
        // instead of going through placed, which needs exactly one.
        val granted = choose(toCheckout(add(101, 7.5)))
        click(granted, R.id.radio_now)
        click(granted, R.id.btnSubmit)
        assertEquals(OrderDetailsActivity::class.java.name, nextStarted(granted).component!!.className)
        assertEquals(listOf("51.5", "-0.12"), listOf("lat", "long").map { backend.orders().last { it.placed }.form[it] })
    }

    /** The stand-in's closing time set around now; a table is the choice left when all are off. */
    @Test
    fun pickupChoicesFollowClosingTimeAndTableMeansPayLater() {
        // localNoon keeps now plus or minus 40 minutes inside today, so the HH:mm:ss closing time
        // never wraps past midnight.
        localNoon()
        val now = Calendar.getInstance()
        custId = signIn()
        val order = add(102, 4.75)
        var act: ChooseOptionsAct? = null
        // With closing 40 minutes ahead, Now and 30 minutes stay enabled. At 20 minutes ahead only
        // Now does, and 10 minutes past closing none do. Each pass opens a fresh screen on the
        // same order, and act keeps the last one, where every option is off.
        for ((minutes, enabled) in listOf(40 to listOf(true, true, false), 20 to listOf(true, false, false), -10 to listOf(false, false, false))) {
            // The closing time is now plus the offset in milliseconds, written as a local time of
            // day.
            backend.closingTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(now.time.time + minutes * 60000L)
            act = choose(toCheckout(order))
            assertEquals(enabled, listOf(R.id.radio_now, R.id.radio_30, R.id.radio_45).map { act.findViewById<View>(it).isEnabled })
        }
        // With every quick option off, a future date and time is chosen instead: tomorrow at 11.
        click(act!!, R.id.radio_select_date_time)
        pick(tomorrow, 11)
        assertTrue(text(act, R.id.txt_future_date).endsWith("11:00 AM"))
        // Picking spinner entry 2, Table 2, turns Submit into Pay later and clears the pickup
        // radio group, which then reports -1.
        act.findViewById<Spinner>(R.id.table_spinner).setSelection(2)
        waitUntil(stepMs = 20) { text(act, R.id.btnSubmit) == "Pay later" }
        assertEquals(-1, act.findViewById<RadioGroup>(R.id.radioGroup).checkedRadioButtonId)
        click(act, R.id.btnSubmit)
        val form = placed(act)
        // A table order sends the table's id and name and no order_wanted_time at all, so that
        // field reads as null.
        assertEquals(listOf("2", "Table 2", null), listOf("servicetable_id", "servicetable_name", "order_wanted_time").map { form[it] })
    }

    @Test
    fun stockDialogGoesToMenuOrContinuesWithTheRowsLeft() {
        custId = signIn()
        val order = add(103, 2.5, 2)
        // The checkout intent is built once and reused in both passes, so both screens carry the
        // same order id.
        val intent = toCheckout(order)
        // With stock 0 nothing is left and only the menu button remains. With stock 1 and item 102
        // also in the cart, the order can go on without the 103 row.
        for (stock in listOf(0, 1)) {
            backend.setStock(103, stock)
            // The dialog in the first pass removed the 103 row, so the cart is rebuilt with one
            // 102 and two 103 again.
            if (stock == 1) add(102, 4.75).also { add(103, 2.5, 2) }
            val act = choose(intent)
            click(act, R.id.radio_now)
            click(act, R.id.btnSubmit)
            // The stock check happens after Submit, so the test waits for the AppCompat alert
            // dialog to show before reading it.
            waitUntil { (ShadowDialog.getLatestDialog() as? AppCompatAlertDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AppCompatAlertDialog
            val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertEquals("Go To Menu", dialog.getButton(BUTTON_POSITIVE).text.toString())
            if (stock == 0) {
                // no row is left: only back to the menu
                assertEquals("Sorry, Lemonade is out of stock. It was removed from your cart.", message)
                assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).visibility)
                dialog.getButton(BUTTON_POSITIVE).performClick()
                idle()
                // Go To Menu finishes the screen with RESULT_OK and the move-truck-screen action
                // for whichever screen started it.
                assertTrue(act.isFinishing)
                assertEquals(Activity.RESULT_OK, shadowOf(act).resultCode)
                assertEquals(ChooseOptionsAct.ACTION_MOVE_TRUCK_SCREEN, shadowOf(act).resultIntent.action)
            } else {
                assertEquals("Sorry, only 1 of Lemonade left in stock. It was removed from your cart.", message)
                // The negative button continues with the rows that are left.
                dialog.getButton(BUTTON_NEGATIVE).performClick()
                placed(act)
                assertEquals(listOf(102), backend.orders().single { it.placed }.rows.map { it.itemId })
            }
        }
    }

    @Test
    fun cardMinimumAndCashMaximumForDelivery() {
        custId = signIn()
        saveAddress()
        // A single 103 at 2.50 keeps the order below the $5.00 card minimum.
        val order = add(103, 2.5)
        var act = choose(toCheckout(order))
        click(act, R.id.radio_now)
        click(act, R.id.btnPay)
        assertEquals("Card payments need an order of at least \$5.00.", snack(act))
        // No payment screen starts when the minimum is not met.
        assertNull(shadowOf(act).nextStartedActivity)

        // Twenty-four of item 102 add 114.00, for 116.50 in all.
        add(102, 4.75, 24)
        // 116.50 less 10% is 104.85: above the cash maximum of 100 for delivery, not for pickup
        for (delivery in listOf(true, false)) {
            // Both passes use the same cart, once by delivery and once by pickup.
            act = choose(toCheckout(order, delivery))
            click(act, R.id.radio_now)
            click(act, R.id.btnSubmit)
            if (delivery) {
                assertEquals("Pay-at-store delivery orders are limited to \$100.00. Please pay by card.", snack(act))
                // single also shows that the refused delivery attempt left exactly one order, and
                // it is not placed.
                assertFalse(backend.orders().single().placed)
            } else placed(act)
        }
    }

    @After
    fun resetProcessor() {
        // Restores the declining processor after each test, so the replacement made in job16 does
        // not carry into other tests.
        PaymentGateway.processor = DecliningProcessor
    }

    /** Card payment through the payment stand-in. */
    @Test
    fun job16_cardDeclinedStaysThenPaidPlacesCardOrder() {
        custId = signIn()
        val order = add(102, 4.75, 2)
        val act = choose(toCheckout(order))
        click(act, R.id.radio_now)
        click(act, R.id.btnPay)
        // Pay starts CheckoutPaymentAct with the order id and the truck's account id that cartDone
        // put in the cart's extras.
        val payIntent = nextStarted(act)
        assertEquals(CheckoutPaymentAct::class.java.name, payIntent.component!!.className)
        assertEquals(listOf(order, "acct_stub_0001"), listOf(EXTRA_ORDER_ID, EXTRA_TRUCK_STRIPE_ID).map { payIntent.getStringExtra(it) })

        val pay = Robolectric.buildActivity(CheckoutPaymentAct::class.java, payIntent).setup().get()
        // The payment screen repeats the options screen's figures: a subtotal of 8.55 after the
        // discount, a tip of 1.66, tax of 0.68 and a total of 10.89.
        assertEquals(listOf("Elbelix Market", "Subtotal: \$8.55", "Tip: \$1.66", "Tax: \$0.68", "Total: \$10.89"),
            listOf(R.id.txt_store_name, R.id.txt_sub_total, R.id.txt_tip, R.id.txt_tax, R.id.txt_total).map { text(pay, it) })
        click(pay, R.id.btnPay)
        // The expected text is taken from the declining processor itself, called with blank
        // arguments. After the decline, the screen stays open.
        assertEquals(DecliningProcessor.charge("", 0.0, "").message, snack(pay))
        assertFalse(pay.isFinishing)

        var charged = ""
        // The replacement records the account id and amount it was charged with. It then succeeds
        // with a charge id built from the order id.
        PaymentGateway.processor = object : CardProcessor {
            override fun charge(stripeAccountId: String, amount: Double, orderId: String) =
                PaymentResult(true, "Paid", "ch_test_$orderId").also { charged = "$stripeAccountId $amount" }
        }
        click(pay, R.id.btnPay)
        // The amount reaches the processor as the Double 10.89, the screen's total.
        assertEquals("acct_stub_0001 10.89", charged)
        assertTrue(pay.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        assertEquals("ch_test_$order", shadowOf(pay).resultIntent.getStringExtra(EXTRA_PAYMENT_DATA))

        // Robolectric does not pass the payment screen's result back on its own, so it is
        // delivered to the options screen together with the original request intent.
        shadowOf(act).receiveResult(payIntent, Activity.RESULT_OK, shadowOf(pay).resultIntent)
        assertEquals("Payment successful.", snack(act))
        val form = placed(act)
        // The card order is sent as paid, with the charge id in payment_success.
        assertEquals(listOf("CARD", "1", "ch_test_$order", "10.89"),
            listOf("payment_method", "order_paid", "payment_success", "total").map { form[it] })
    }
}
