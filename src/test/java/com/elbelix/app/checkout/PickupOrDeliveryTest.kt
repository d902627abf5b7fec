/*
 * Walks the pickup-or-delivery screen that the cart's Done opens. It checks the delivery terms
 * shown, the order in which missing choices are asked for and the extras handed to
 * ChooseOptionsAct. It also checks how a pickup time near closing is refused or accepted depending
 * on the cart's size. Each test signs in first, because add and pickupScreen read custId.
 */
package com.elbelix.app.checkout

import android.widget.CheckBox
import android.widget.LinearLayout
import com.elbelix.app.R
import com.elbelix.app.api.response.TruckSettings
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.payment.act.ChooseOptionsAct
import com.elbelix.app.pickup.model.DeliveryAddress
import com.elbelix.app.utils.*
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Pickup or delivery, from the cart's Done. */
class PickupOrDeliveryTest : CheckoutBase() {
    @Test
    fun job13_selfPickupTimeOpensCheckoutWithTheOrder() {
        custId = signIn()
        val order = add(102, 4.75, 2)
        val act = pickupScreen(order)
        // These terms come from the truck settings that cartDone passes through the cart.
        assertEquals(listOf("Minimum order for delivery: \$15.00", "Delivery charges: \$4.99", "Delivery window: 10:00 AM to 08:00 PM"),
            listOf(R.id.txt_min_order_value, R.id.txt_del_charges, R.id.txt_del_window).map { text(act, it) })

        click(act, R.id.rd_self_pickup_time)
        pick(tomorrow, 10)
        // The radio shows the chosen time as MM-dd-yyyy plus the 12-hour time, and the same text
        // goes out as EXTRA_PICK_UP_DATE.
        val time = DateUtilz.dateFormat(tomorrow.time, "MM-dd-yyyy") + " 10:00 AM"
        assertEquals(time, text(act, R.id.rd_self_pickup_time))
        assertTrue(act.findViewById<CheckBox>(R.id.chk_self_pickup).isChecked)
        click(act, R.id.btnDone)

        val next = nextStarted(act)
        assertEquals(ChooseOptionsAct::class.java.name, next.component!!.className)
        // total_price is the plain Double text of 2 x 4.75, which is 9.5, not a currency string.
        assertEquals(listOf(order, "9.5", time), listOf(EXTRA_ORDER_ID, "total_price", EXTRA_PICK_UP_DATE).map { next.getStringExtra(it) })
        assertTrue(next.getBooleanExtra(EXTRA_SELF_PICKUP, false))
        assertEquals(4.99, (next.getSerializableExtra(EXTRA_TRUCK_SETTING) as TruckSettings).min_delivery_charge, 0.0)
        assertEquals(3, (next.getSerializableExtra(EXTRA_TABLE_LIST) as ArrayList<*>).size)
        assertEquals("1", (next.getSerializableExtra(EXTRA_TRUCK_DATA) as Truck).id)
    }

    @Test
    fun eachMissingChoiceIsAskedForAndBoxesStayOpposite() {
        custId = signIn()
        saveAddress()
        val act = pickupScreen(add(102, 4.75))
        val self = act.findViewById<CheckBox>(R.id.chk_self_pickup)
        val home = act.findViewById<CheckBox>(R.id.chk_home_pickup)
        // Done asks for one missing choice at a time: pickup or delivery first, then date and
        // time; for delivery it asks for the date and then the address.
        click(act, R.id.btnDone)
        assertEquals("Please select pickup or delivery", snack(act))
        // Ticking either box unticks the other.
        self.performClick()
        assertTrue(self.isChecked && !home.isChecked)
        click(act, R.id.btnDone)
        assertEquals("Please select date and time", snack(act))
        home.performClick()
        assertTrue(home.isChecked && !self.isChecked)
        click(act, R.id.btnDone)
        assertEquals("Please select delivery date", snack(act))

        click(act, R.id.rd_select_del_date)
        pick(tomorrow)
        val date = DateUtilz.dateFormat(tomorrow.time, "MM-dd-yyyy")
        assertEquals(date, text(act, R.id.rd_select_del_date))
        click(act, R.id.btnDone)
        assertEquals("Please select address", snack(act))
        // A missing address also expands the address bottom sheet.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(act.findViewById<LinearLayout>(R.id.bottom_sheet)).state)

        row(act, 0).performClick()
        click(act, R.id.btnDone)
        val next = nextStarted(act)
        // The default here is true, so this check fails unless the extra is actually set to false.
        assertFalse(next.getBooleanExtra(EXTRA_SELF_PICKUP, true))
        assertEquals(date, next.getStringExtra(EXTRA_PICK_UP_DATE))
        assertEquals(backend.addresses()[0].id, (next.getSerializableExtra(EXTRA_ADDRESS) as DeliveryAddress).id)
    }

    /** The stand-in's shop closes today at 23:59; the lead time before it grows with the cart's rows. */
    @Test
    fun closingDayLeadTimeGrowsWithRows() {
        localNoon()
        val now = Calendar.getInstance()
        custId = signIn()
        var order = ""
        var rows = 0
        // rows, the minute after 23:00 refused, the time accepted; each row is 3 x 4.75, so 11 rows are above 100
        for ((count, refused, accepted) in listOf(Triple(5, 50, "11:40 PM"), Triple(6, 40, "11:25 PM"), Triple(11, 25, "10:55 PM"))) {
            // Only the missing rows are added, each with its own note so it becomes a new row. The
            // cart grows from 5 to 6 to 11 rows, and order holds the id from the last add.
            while (rows < count) order = add(102, 4.75, 3, note = "row ${++rows}")
            val act = pickupScreen(order)
            assertEquals("Delivery charges: " + if (count == 11) "Free" else "\$4.99", text(act, R.id.txt_del_charges))
            click(act, R.id.rd_self_pickup_time)
            if (count == 5) {
                // Midnight today is in the past, so this first try is refused as not in the
                // future; the closing rule is then tried with the time dialog alone.
                pick(now, 0, 0)
                assertEquals("Please select a future date and time", ShadowToast.getTextOfLatestToast())
                pickTime(23, refused)
            } else pick(now, 23, refused)
            // Closing is at 23:59. A 15-minute lead allows up to 23:44, so 23:50 is refused and
            // 23:40 accepted. A 30-minute lead allows 23:29, so 23:40 is refused and 23:25
            // accepted. A one-hour lead allows 22:59, so 23:25 is refused and 22:55 accepted.
            val lead = mapOf(5 to "15 min", 6 to "30 min", 11 to "1 hour")[count]
            assertEquals("Please place your order in $lead before closing time", ShadowToast.getTextOfLatestToast())
            // A refused time resets the radio to its prompt text.
            assertEquals(act.getString(R.string.select_pickup_date_and_time), text(act, R.id.rd_self_pickup_time))
            // The minutes come from characters 3 to 5 of the accepted text, for example 40 from
            // 11:40 PM. Only the 11-row case uses hour 22.
            pickTime(if (count == 11) 22 else 23, accepted.substring(3, 5).toInt())
            assertTrue(text(act, R.id.rd_self_pickup_time).endsWith(accepted))
        }
    }
}
