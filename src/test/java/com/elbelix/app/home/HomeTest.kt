/*
 * Starts HomeActivity under Robolectric against the test backend and checks what Home shows and
 * what it starts: the store details and their action intents, the favourite heart, the app-version
 * dialogs and the order-status dialog. Each test builds one or more fresh Home instances with
 * home(). loaded() blocks until the store-details reply is bound. Shared preferences, the backend
 * and ShadowDialog's record of dialogs all carry state from one Home to the next within a test, so
 * the order of calls in each test matters. The top-level helpers find snackbar and dialog text by
 * walking views after idling the main looper.
 */
package com.elbelix.app.home

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elbelix.app.AppTest
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.notification.MyFirebaseMessagingService
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.utils.EXTRA_STORE_ID
import com.elbelix.app.utils.EXTRA_STORE_NAME
import com.elbelix.app.utils.Preference
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 2, 3, 5 and 6: Home, the favourite, the app-update check and the order-status dialog. */
class HomeTest : AppTest() {
    /**
     * setup() takes the activity through create, start and resume and returns without waiting for
     * any reply. Earlier instances are not destroyed, so their dialogs still count in
     * ShadowDialog.
     */
    private fun home(): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java)).setup().get()

    /**
     * Polls until the description holds the store's street text, which appears only after the
     * store-details reply has been bound.
     */
    private fun loaded(home: HomeActivity): HomeActivity {
        waitUntil { home.findViewById<TextView>(R.id.txt_desc).text.contains("Market Lane") }
        return home
    }

    /**
     * This is the most recent dialog from any activity in the test, or null if none has been
     * created. The cast throws if that dialog is not an appcompat AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun homeShowsTheStoreAndItsActions() {
        // With the backend down, the store-details request fails, so Home has no store. Both
        // buttons then show the snackbar instead of starting a screen.
        backend.stop()
        val offline = home()
        offline.findViewById<Button>(R.id.btn_start_shopping).performClick()
        offline.findViewById<ImageView>(R.id.img_phone).performClick()
        seeSnack(offline, "Store Detail Not Available!")
        // nextStartedActivity removes and returns the oldest started intent. Null here proves that
        // neither click launched anything.
        assertNull(shadowOf(offline).nextStartedActivity)

        // backend.start() returns the base URL. It is committed to the settings preferences before
        // the second Home is built, so that Home's requests reach the running backend.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("api_base_url", backend.start()).commit()
        val home = loaded(home())
        assertTrue(home.findViewById<TextView>(R.id.txt_desc).text.contains("Riverton XY 12345"))
        home.findViewById<Button>(R.id.btn_start_shopping).performClick()
        // Each nextStartedActivity call pops one intent, so the shop, dial and map intents are
        // read in click order.
        val shop = shadowOf(home).nextStartedActivity
        assertEquals(ProductInfoActivity::class.java.name, shop.component!!.className)
        assertEquals("1", shop.getStringExtra(EXTRA_STORE_ID))
        assertEquals("Elbelix Market", shop.getStringExtra(EXTRA_STORE_NAME))

        home.findViewById<ImageView>(R.id.img_phone).performClick()
        val dial = shadowOf(home).nextStartedActivity
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:555-010-0199", dial.dataString)

        // A maps app on the device handles the view intent.
        val maps = ComponentName("maps.app", "maps.app.Maps")
        // Robolectric's package manager starts with no apps. The map click needs an activity that
        // takes VIEW with the http scheme, which is the scheme the map URI uses.
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        home.findViewById<ImageView>(R.id.imgMap).performClick()
        val map = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The URI carries the store's latitude and longitude after "loc:" and the store name in
        // parentheses.
        assertEquals("http://maps.google.com/maps?q=loc:40.7128,-74.006 (Elbelix Market)", map.dataString)
    }

    @Test
    fun offlineHomeRetriesTheStoreDetails() {
        // Home is built while offline() is in effect. retryWhenOnline then gets the value that
        // offline() returned, and loaded() confirms that the retried request filled the store
        // details.
        val online = offline()
        val home = home()
        retryWhenOnline(home, online)
        loaded(home)
    }

    @Test
    fun favouriteIsAddedAndRemovedWhenSignedIn() {
        // No signIn has happened yet, so the heart click only shows the sign-in snackbar and sends
        // nothing.
        val signedOut = loaded(home())
        signedOut.findViewById<ImageView>(R.id.chkFavorite).performClick()
        seeSnack(signedOut, "Please sign in to add favourite your store")

        // signIn returns the customer id, which the favourite record on the backend must carry. A
        // new Home is built afterwards so that it starts signed in.
        val id = signIn()
        val home = loaded(home())
        val heart = home.findViewById<ImageView>(R.id.chkFavorite)
        heart.performClick()
        // The tag "1" together with the primary tint marks the favourite state. The backend then
        // holds exactly one favourite, pairing this customer with store "1".
        assertEquals("1", heart.tag)
        assertEquals(app.getColor(R.color.colorPrimary), tint(heart))
        seeSnack(home, "Store added to your favourites")
        assertEquals(listOf(id to "1"), backend.favourites().map { it.customerId to it.truckId })

        // A second click reverses the state: the tag goes to "0", the tint turns gray and the
        // backend list is empty.
        heart.performClick()
        assertEquals("0", heart.tag)
        assertEquals(app.getColor(R.color.gray), tint(heart))
        seeSnack(home, "Store removed from your favourites")
        assertTrue(backend.favourites().isEmpty())

        // A failed request hides the spinner and puts the heart back.
        backend.stop()
        heart.performClick()
        // isShown is false once the spinner is hidden. Waiting on it means the failure callback
        // has run before the heart is checked.
        waitUntil { !home.findViewById<View>(R.id.progress).isShown }
        assertEquals("0", heart.tag)
        assertEquals(app.getColor(R.color.gray), tint(heart))
    }

    @Test
    fun mandatoryUpdateShowsOnHome() {
        signIn()
        // Version 1.1 is above the installed version. The second argument 1 gives the mandatory
        // form checked here; 0 gives the optional form in the next test.
        backend.setAppVersion(1.1f, 1)
        home()
        waitUntil { latestDialog()?.isShowing == true }
        val dialog = latestDialog()!!
        assertTrue(message(dialog).contains("update available press Update to download."))
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // The mandatory dialog has no negative button, so it cannot be put off.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun optionalUpdateShowsOncePerServerVersionAndNoneForTheSameVersion() {
        signIn()
        loaded(home()) // server 1.0: nothing
        backend.setAppVersion(1.1f, 0)
        home()
        waitUntil { latestDialog()?.isShowing == true }
        assertEquals("Remind me later", latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // The 1.1 dialog was shown once already, so a repeat of the same server version shows
        // nothing.
        loaded(home()) // 1.1 again: nothing
        backend.setAppVersion(1.2f, 0)
        home()
        // The 1.2 dialog is not awaited. Instead the test waits for "app_version" to become "1.2",
        // which marks that reply as handled before the dialogs are counted.
        waitUntil { Preference.readString(app, "app_version", "") == "1.2" }
        // Replies come back in order, so only the 1.1 and the 1.2 dialogs were shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun orderStatusDialogFromStoredStatusAndFromTheBroadcast() {
        // The status and body are stored before Home is built. latestDialog() is read straight
        // after setup, so Home shows this dialog while it starts up.
        Preference.writeString(app, "order_status", "Accepted")
        Preference.writeString(app, "order_body", "Your order #1001 is accepted")
        home()
        val stored = latestDialog()!!
        assertEquals("Your order #1001 is accepted", message(stored))
        stored.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work queued by the OK click, after which the "is_order_dialog_display"
        // flag is set.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Preference.readBoolean(app, "is_order_dialog_display", false))

        // A push arriving while Home is open stores the new status and broadcasts "notify.action".
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(
            RemoteMessage(mapOf("order_status" to "Ready", "body" to "Your order #1001 is ready", "title" to "Elbelix")))
        // The service posts the local broadcast. Idling the main looper delivers it to Home's
        // receiver, which shows the new body.
        shadowOf(Looper.getMainLooper()).idle()
        val pushed = latestDialog()!!
        assertTrue(pushed.isShowing)
        assertEquals("Your order #1001 is ready", message(pushed))
    }

    @Test
    fun orderStatusDialogIsSuppressedAfterOkAndForDelivered() {
        Preference.writeString(app, "order_status", "Delivered")
        Preference.writeString(app, "order_body", "Your order is delivered")
        val home = home()
        // A "Delivered" status shows no dialog at start, even though a body is stored.
        assertNull(latestDialog())

        Preference.writeString(app, "order_status", "Ready")
        // The flag that OK sets suppresses a "Ready" status both when Home starts and when
        // NOTIFY_ACTION arrives.
        Preference.writeBoolean(app, "is_order_dialog_display", true)
        home()
        // LocalBroadcastManager keeps one instance per application, so sending through the first
        // Home's context reaches the second Home's receiver.
        LocalBroadcastManager.getInstance(home)
            .sendBroadcast(Intent(HomeActivity.NotificationDialogReceiver.NOTIFY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(latestDialog())
    }

    /**
     * Reads the heart's tint through reflection on GradientDrawable's private
     * mGradientState.mTint. This works only when the heart's drawable is a GradientDrawable with a
     * tint set.
     */
    private fun tint(v: ImageView): Int {
        val state = GradientDrawable::class.java.getDeclaredField("mGradientState").apply { isAccessible = true }.get(v.drawable)
        val tint = state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state) as ColorStateList
        return tint.defaultColor
    }
}

/** The text of the snackbar last added to [a]'s window, if any. */
fun snack(a: Activity): String? {
    // Idling first runs any queued show of the snackbar, so its view is in the window before the
    // tree is searched.
    shadowOf(Looper.getMainLooper()).idle()
    // A depth-first walk of the view tree that collects the text of every TextView with the
    // snackbar_text id.
    fun find(v: View): List<String> = when {
        v.id == R.id.snackbar_text && v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }
    // lastOrNull picks the snackbar that comes last in child order, and gives null if none is
    // attached.
    return find(a.window.decorView).lastOrNull()
}

/** Waits (moving the clock past snackbar animations) until [a]'s snackbar shows [text]; then lets it go. */
fun AppTest.seeSnack(a: Activity, text: String) {
    // The check repeats in 50 ms steps until the text matches.
    waitUntil(stepMs = 50) { snack(a) == text }
    // Clearing the snackbar afterwards keeps a later seeSnack with the same text from matching
    // this one.
    snackbarsGone()
}

/** The message of a shown dialog. */
fun message(d: AlertDialog): String = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
