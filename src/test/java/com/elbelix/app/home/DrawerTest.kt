/*
 * Checks the home screen's navigation drawer, first signed out and then signed in. It covers which
 * screen or dialog each item opens, how past orders lead through sign-in, and how deleting the
 * account resets the header, the menu and the stored preferences. Another test checks how the
 * welcome line shortens long first names. Every helper looks up the NavigationView again on each
 * call. next takes the next started intent off Robolectric's queue.
 */
package com.elbelix.app.home

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elbelix.app.AppTest
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.act.PastOrdersActivity
import com.elbelix.app.usermanagement.activities.ContactActivity
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.usermanagement.activities.TermsAndConditionsActivity
import com.elbelix.app.utils.EXTRA_TITLE
import com.elbelix.app.utils.EXTRA_URL
import com.elbelix.app.utils.Preference
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer, signed out and signed in. */
class DrawerTest : AppTest() {
    private fun home(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()

    private fun nav(home: HomeActivity) = home.findViewById<NavigationView>(R.id.nav_view)
    private fun header(home: HomeActivity, id: Int) = nav(home).getHeaderView(0).findViewById<TextView>(id)
    private fun pick(home: HomeActivity, item: Int) = nav(home).menu.performIdentifierAction(item, 0)
    private fun next(home: HomeActivity) = shadowOf(home).nextStartedActivity

    @Test
    fun drawerItemsSignedOutThenSignedInThenDeleteAccount() {
        // The controller is kept so that the activity can be paused and resumed around the sign-in
        // result below.
        val controller = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup()
        val home = controller.get()
        header(home, R.id.txtLoginRegister).performClick()
        assertEquals(LoginActivity::class.java.name, next(home).component!!.className)
        // Delete account stays hidden while nobody is signed in.
        assertFalse(nav(home).menu.findItem(R.id.nav_delete_account).isVisible)

        pick(home, R.id.nav_rate)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(message(ShadowDialog.getLatestDialog() as AlertDialog).startsWith("How is your experience with"))
        pick(home, R.id.nav_contacts)
        assertEquals(ContactActivity::class.java.name, next(home).component!!.className)
        // Terms and privacy both open the same page screen, each with its own URL and title from
        // string resources.
        for ((item, url, title) in listOf(Triple(R.id.nav_terms, R.string.term_url, R.string.terms_and_conditions),
                Triple(R.id.nav_privacy, R.string.privacy_policy_url, R.string.privacy_policy))) {
            pick(home, item)
            val page = next(home)
            assertEquals(TermsAndConditionsActivity::class.java.name, page.component!!.className)
            assertEquals(app.getString(url), page.getStringExtra(EXTRA_URL))
            assertEquals(app.getString(title), page.getStringExtra(EXTRA_TITLE))
        }

        // Past orders signed out: the snackbar's Sign in, then past orders after a good sign-in.
        pick(home, R.id.nav_orders)
        waitUntil(stepMs = 50) { snack(home) == "Please sign in to see your past orders." }
        home.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        // Sign-in is started for a result with RQ_LOGIN, so its answer comes back to the home
        // screen's result handling.
        val login = shadowOf(home).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(HomeActivity.RQ_LOGIN, login.requestCode)
        // The result is delivered while the screen is paused, and the screen resumes afterwards,
        // the order Android follows when a launched screen returns. signIn runs in between.
        controller.pause()
        val id = signIn(name = "Robin", mobile = "5550001111")
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, null)
        controller.resume()
        // A good sign-in goes straight on to past orders.
        assertEquals(PastOrdersActivity::class.java.name, next(home).component!!.className)
        val again = home
        // The header then shows the mobile number, and the welcome line shows the first name in
        // capitals after a line break.
        assertEquals("5550001111", header(again, R.id.txtLoginRegister).text)
        assertEquals("WELCOME \nROBIN", header(again, R.id.txtWelcome).text)
        assertTrue(nav(again).menu.findItem(R.id.nav_delete_account).isVisible)

        pick(again, R.id.nav_delete_account)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure want to Delete this account?", message(ask))
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Preferences are cleared and a new access token is asked for.
        waitUntil { Preference.readString(app, "access_token", "") != "" }
        // The customer is gone from the backend and the stored id is empty. The new access token
        // matches the one the backend issues for the stored firebase token.
        assertTrue(backend.customers().none { it.id == id })
        assertEquals("", Preference.readString(app, "id", ""))
        assertEquals(backend.accessToken(Preference.readString(app, "firebase_token", "")), Preference.readString(app, "access_token", ""))
        // The header and the menu go back to their signed-out state.
        assertEquals(app.getString(R.string.sign_in_signup), header(again, R.id.txtLoginRegister).text)
        assertEquals(app.getString(R.string.nav_header_title), header(again, R.id.txtWelcome).text)
        assertFalse(nav(again).menu.findItem(R.id.nav_delete_account).isVisible)
        seeSnack(again, "Your account has been deleted")
    }

    @Test
    fun headerCutsNamesLongerThanSevenToSix() {
        // A nine-letter first name is cut to its first six letters, while a seven-letter one shows
        // whole. Each call to home() builds a new activity, so the header reads the name just
        // written.
        Preference.writeString(app, "firstname", "Alexandra")
        assertEquals("WELCOME \nALEXAN", header(home(), R.id.txtWelcome).text)
        Preference.writeString(app, "firstname", "Charlie")
        assertEquals("WELCOME \nCHARLIE", header(home(), R.id.txtWelcome).text)
    }
}
