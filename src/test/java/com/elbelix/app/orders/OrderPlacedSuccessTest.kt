/*
 * Builds OrderPlacedSuccessActivity with a message extra and checks three things: the message is
 * shown, Back does nothing, and OK returns to Home and finishes. The exact flag check means Home
 * is opened with only clear-top and single-top. This reuses a Home already on the stack rather
 * than stacking a new one.
 */
package com.elbelix.app.orders

import android.content.Intent
import android.widget.TextView
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.act.OrderPlacedSuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The order placed screen. */
class OrderPlacedSuccessTest : OrdersTest() {
    @Test
    fun showsMessageIgnoresBackAndOkGoesHome() {
        val intent = Intent(app, OrderPlacedSuccessActivity::class.java).putExtra("message", "Thank you for your order!")
        val act = Robolectric.buildActivity(OrderPlacedSuccessActivity::class.java, intent).setup().get()
        assertEquals("Thank you for your order!", act.findViewById<TextView>(R.id.txt_thanks).text.toString())

        act.onBackPressed()
        // The screen is still open after Back, so the user can leave only through OK.
        assertFalse(act.isFinishing)

        act.findViewById<TextView>(R.id.btnOk).performClick()
        val home = shadowOf(act).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("isFromPlaceOrder", false))
        // assertEquals on the whole flags value also proves that no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
        assertTrue(act.isFinishing)
    }
}
