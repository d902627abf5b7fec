/*
 * Checks PastOrdersActivity opened from Home's drawer. Orders are placed and their status set on
 * the backend. The list is laid out by hand so that its rows can be read, and each row's labels,
 * status text and colour are compared with backend data. Other tests cover opening details and
 * reloading on RESULT_OK, plus the signed-out and empty states.
 */
package com.elbelix.app.orders

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.order.act.PastOrdersActivity
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.ORDER_ID
import com.elbelix.app.utils.REMARK
import com.elbelix.app.utils.chilliApiService
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Past orders from the drawer. */
class PastOrdersTest : OrdersTest() {
    /**
     * Checks that the drawer item started PastOrdersActivity, then builds that screen from the
     * same intent.
     */
    private fun openFromDrawer(): PastOrdersActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_orders, 0)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(PastOrdersActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(PastOrdersActivity::class.java, next).setup().get()
    }

    private fun rows(act: Activity): RecyclerView = act.findViewById(R.id.recPastOrders)

    private fun row(act: Activity, i: Int): View {
        // Robolectric lays out no RecyclerView children on its own, so the list is measured and
        // laid out at a fixed size first. getChildAt then indexes only the rows that fit.
        rows(act).measure(1080, 1920); rows(act).layout(0, 0, 1080, 1920)
        return rows(act).getChildAt(i)
    }

    @Test
    fun listsOrdersOpensDetailsAndReloads() {
        val customer = signIn()
        val first = placeOrder(customer)
        val second = placeOrder(customer)
        // The first order is cancelled through the API, so the list holds one placed order and one
        // cancelled order.
        chilliApiService(app).cancelOrder(hashMapOf(ORDER_ID to first, DATETIME to NOW, REMARK to "")).blockingFirst()

        val past = openFromDrawer()
        waitUntil { rows(past).adapter?.itemCount == 2 }
        val top = row(past, 0)
        // The newest order comes first, so the second order is at row 0.
        assertEquals("Order #$second", top.findViewById<TextView>(R.id.txtOrderId).text.toString())
        // The total is two soups at 4.75, which gives 9.50.
        assertEquals("Total - $9.50", top.findViewById<TextView>(R.id.txtOrderDetails).text.toString())
        val placedTime = backend.orders().first { "${it.id}" == second }.placedTime
        assertEquals("Elbelix Market \n($placedTime)", top.findViewById<TextView>(R.id.txtTruck).text.toString())
        assertEquals("Placed", top.findViewById<MaterialButton>(R.id.btnViewDetails).text.toString())
        assertEquals("Canceled", row(past, 1).findViewById<MaterialButton>(R.id.btnViewDetails).text.toString())

        top.findViewById<MaterialButton>(R.id.btnViewDetails).performClick()
        // The details button uses startActivityForResult, so its result can reload the list. A tap
        // on the row itself uses a plain start.
        val details = shadowOf(past).nextStartedActivityForResult
        assertEquals(OrderDetailsActivity::class.java.name, details.intent.component!!.className)
        assertEquals(second, details.intent.getStringExtra("order_id"))
        row(past, 1).performClick()
        assertEquals(first, shadowOf(past).nextStartedActivity.getStringExtra("order_id"))

        // The details screen returns RESULT_OK on Back; the list is loaded again.
        backend.setOrderStatus(second.toInt(), "Accepted")
        // Feeding RESULT_OK back makes the list load again, and the new "Accepted" status from the
        // backend shows up.
        shadowOf(past).receiveResult(details.intent, Activity.RESULT_OK, null)
        waitUntil { row(past, 0).findViewById<MaterialButton>(R.id.btnViewDetails).text == "Accepted" }
    }

    @Test
    fun emptyListAndSignedOut() {
        val out = Robolectric.buildActivity(PastOrdersActivity::class.java, Intent(app, PastOrdersActivity::class.java)).setup().get()
        // The snackbar is read without waiting, so the signed-out check happens during setup. Its
        // action opens LoginActivity.
        val snack = out.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(R.string.err_add_to_cart_login), snack.text.toString())
        out.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(out).nextStartedActivity.component!!.className)

        signIn()
        val past = openFromDrawer()
        val empty = past.findViewById<TextView>(R.id.txt_error)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_past_orders), empty.text.toString())
        // With no orders, the error text is shown and the list is hidden.
        assertEquals(View.GONE, rows(past).visibility)
    }

    @Test
    fun statusLabelsAndColours() {
        val customer = signIn()
        val colours = linkedMapOf("Placed" to R.color.colorPlaced, "Accepted" to R.color.colorAccepted,
            "Ready" to R.color.colorReady, "Delivered" to R.color.colorDelivered, "Rejected" to R.color.colorReject,
            "Cancelled" to R.color.colorReject)
        // Orders are placed in reverse key order. Since the list shows the newest first, "Placed"
        // lands at row 0 and "Cancelled" at the last row, which matches the order of the map.
        for (status in colours.keys.reversed()) backend.setOrderStatus(placeOrder(customer).toInt(), status)

        val past = openFromDrawer()
        waitUntil { rows(past).adapter?.itemCount == colours.size }
        colours.entries.forEachIndexed { i, (status, colour) ->
            val button = row(past, i).findViewById<MaterialButton>(R.id.btnViewDetails)
            // "Rejected" and "Cancelled" share colorReject. The cancelled label reads "Canceled".
            assertEquals(if (status == "Cancelled") "Canceled" else status, button.text.toString())
            // The status is the failure message, so a wrong colour names its row.
            assertEquals(status, app.getColor(colour), button.backgroundTintList!!.defaultColor)
        }
    }
}
