/*
 * Starts the app through the package's launch intent and waits for the launcher to start its next
 * activity. It then checks which activity that is and which access token was stored. One test
 * opens Home on that intent and waits for the shop's address. The other launches offline, and then
 * against a local server that refuses tokens.
 */
package com.elbelix.app

import android.app.Activity
import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.utils.Preference
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.net.InetSocketAddress

/** The host starts the manifest's launcher activity, which leads to Home. Also the README's start. */
class LaunchTest : AppTest() {
    /**
     * Takes the launcher class from the manifest's launch intent instead of naming it, so the test
     * follows whichever activity is marked as launcher.
     */
    private fun launch(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(launcher, launch).setup().get()
    }

    @Test
    fun launcherGetsTokensAndOpensHome() {
        val start = android.os.SystemClock.uptimeMillis()
        val splash = launch()

        val next = nextStarted(splash, stepMs = 100)
        // uptimeMillis is the main looper's clock, which moves only as waitUntil idles it by 100
        // ms a turn. This check means the launcher held back at least 3000 ms of that clock before
        // starting Home.
        assertTrue(android.os.SystemClock.uptimeMillis() - start >= 3000)
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        val deviceToken = Preference.readString(app, "firebase_token", "")
        // The stored access token must equal the one the backend issues for the device token kept
        // under "firebase_token".
        assertEquals(backend.accessToken(deviceToken), Preference.readString(app, "access_token", ""))

        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        assertNotNull(home.findViewById<DrawerLayout>(R.id.drawer_layout))
        assertNotNull(home.findViewById<Toolbar>(R.id.toolbar))
        val address = home.findViewById<TextView>(R.id.txt_desc)
        // The description text is filled only after a reply arrives, so the test waits until it
        // contains the shop's street.
        waitUntil { address.text.contains("Market Lane") }
        println("Home screen: " + texts(home.window.decorView).joinToString(" | "))
    }

    /** Without a push token (offline on first launch), or with no access token in the answer, Home still follows. */
    @Test
    fun launcherOpensHomeWithoutAToken() {
        // With no active network the launcher gets no push token, yet it must still start Home.
        val online = offline()
        assertEquals(HomeActivity::class.java.name, nextStarted(launch(), stepMs = 100).component!!.className)
        online()
        // Port 0 picks a free port. Every path answers 200 with status false, so the app gets a
        // well-formed reply that carries no token.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("{\"status\":false,\"message\":\"Try later\"}".toByteArray()) } }
            start()
        }
        // The URL ends in "/" as Retrofit requires. It is written before launch because the
        // setting is read when the service is built.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("api_base_url", "http://127.0.0.1:${refusing.address.port}/").commit()
        try {
            assertEquals(HomeActivity::class.java.name, nextStarted(launch(), stepMs = 100).component!!.className)
            assertEquals("", Preference.readString(app, "access_token", ""))
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0)
        }
    }

    /**
     * Collects non-blank texts in tree order. An invisible group returns nothing, so its whole
     * subtree is skipped.
     */
    private fun texts(v: android.view.View): List<String> = when {
        v.visibility != android.view.View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
