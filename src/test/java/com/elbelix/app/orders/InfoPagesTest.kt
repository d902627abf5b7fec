/*
 * Checks the pages that Home's drawer opens. fromDrawer fires a drawer menu item on a fresh Home
 * and returns the intent it started. Each page is then built from that intent, so each test covers
 * both the drawer wiring and the page. The terms page is checked for its title, its loaded URL and
 * in-page link handling. The contact page is checked for text anywhere in its content tree.
 */
package com.elbelix.app.orders

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.usermanagement.activities.ContactActivity
import com.elbelix.app.usermanagement.activities.TermsAndConditionsActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 21 and 22: the pages the drawer opens. */
class InfoPagesTest : OrdersTest() {
    /**
     * performIdentifierAction runs the item's handler as a tap would. If the item starts nothing,
     * the result is null and the buildActivity that follows fails.
     */
    private fun fromDrawer(item: Int): Intent {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        return shadowOf(home).nextStartedActivity
    }

    /**
     * Collects text depth-first from every TextView, and buttons count since they extend TextView.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun termsPageLoadsUrlUnderTitleAndKeepsLinks() {
        val intent = fromDrawer(R.id.nav_terms)
        val act = Robolectric.buildActivity(TermsAndConditionsActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.terms_and_conditions), act.title.toString())
        val web = act.findViewById<WebView>(R.id.webview)
        assertEquals(app.getString(R.string.term_url), shadowOf(web).lastLoadedUrl)

        // Returning true means the client handled the link itself. lastLoadedUrl then shows the
        // link was loaded in the same WebView rather than passed to another app.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://shop.example/refunds"))
        assertEquals("https://shop.example/refunds", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun contactPageShowsShopDetails() {
        val intent = fromDrawer(R.id.nav_contacts)
        val act: Activity = Robolectric.buildActivity(ContactActivity::class.java, intent).setup().get()
        val shown = texts(act.findViewById(android.R.id.content)).joinToString("\n")
        // The joined page text is the failure message, so a failed check shows everything the page
        // displayed.
        assertTrue(shown, shown.contains("100 Sample Street") && shown.contains("+555-010-0199") && shown.contains("11:00 AM - 9:00 PM"))
    }
}
