/*
 * Push payloads are passed to the messaging service that the app's manifest registers. The service
 * is found by an intent query, built through Robolectric and called on a separate thread.
 * deliver() returns the one notification each message adds, and tap() reads the Intent behind that
 * notification's PendingIntent without sending it. The tests check the channel, title, text and
 * tap extras, the preferences and local broadcast an order status causes, and token storage. The
 * last test checks that a tap opens HomeActivity, which then forwards to order details, to the
 * store, or nowhere.
 */
package com.elbelix.app.orders

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.utils.EXTRA_ORDER_BODY
import com.elbelix.app.utils.EXTRA_ORDER_ID
import com.elbelix.app.utils.EXTRA_ORDER_STATUS
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.Preference
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Push messages, handed to the manifest's messaging service as the host hands them. */
class PushMessageTest : OrdersTest() {
    /**
     * A getter, so each use asks app for the manager again rather than keeping one reference.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)

    /** The service the host finds for MESSAGING_EVENT in the manifest, created as the host creates it. */
    private fun service(): FirebaseMessagingService {
        // setPackage limits the query to this app's own services, and single() fails the test if
        // no service or more than one service claims the action.
        val found = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single()
        // The class name is only known at run time, so the cast cannot be checked; the later cast
        // to FirebaseMessagingService throws if the registered class is not one.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(found.serviceInfo.name) as Class<out Service>
        // create() runs onCreate before any message arrives, in the same order the platform uses.
        return Robolectric.buildService(type).create().get() as FirebaseMessagingService
    }

    /** The host delivers on its own worker thread. */
    private fun deliver(data: Map<String, String>): Notification {
        // Snapshot of what is already posted, so a test that delivers several messages can pick
        // out only the new notification.
        val before = shadowOf(manager).allNotifications
        // Built on the test thread, before the worker thread starts, so only onMessageReceived
        // runs off the main thread.
        val s = service()
        // join() waits for the handler to return, so everything it did synchronously is finished
        // before the checks run.
        Thread { s.onMessageReceived(RemoteMessage(data)) }.apply { start(); join() }
        // Runs whatever the handler queued on the main looper, so posts or broadcasts deferred
        // there are included.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if a message posts no notification or more than one.
        return shadowOf(manager).allNotifications.filter { it !in before }.single()
    }

    /**
     * The Intent recorded in the PendingIntent is read here, so its component and extras can be
     * checked without starting anything.
     */
    private fun Notification.tap(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun orderStatusMessageNotifiesStoresAndBroadcasts() {
        // Registered before delivery so that the broadcast sent while the message is handled is
        // caught.
        val broadcasts = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent }
        }, IntentFilter("notify.action"))
        // Set to true first, so the later assertFalse proves the handler cleared the flag rather
        // than never setting it.
        Preference.writeBoolean(app, "is_order_dialog_display", true)

        val n = deliver(mapOf("title" to "Order update", "body" to "Your order #7 is ready", "order_status" to "Ready", "order_id" to "7"))
        assertEquals("default", n.channelId)
        assertEquals("default", manager.getNotificationChannel("default").id)
        assertEquals("Order update", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your order #7 is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The tap targets HomeActivity, not the order screen; the forwarding is checked in the
        // last test.
        assertEquals(HomeActivity::class.java.name, n.tap().component!!.className)
        assertEquals("7", n.tap().getStringExtra(EXTRA_ORDER_ID))

        assertEquals("Ready", Preference.readString(app, "order_status", ""))
        assertEquals("Your order #7 is ready", Preference.readString(app, "order_body", ""))
        assertFalse(Preference.readBoolean(app, "is_order_dialog_display", true))
        // single() also proves that exactly one broadcast went out on "notify.action".
        val b = broadcasts.single()
        assertEquals("Ready", b.getStringExtra(EXTRA_ORDER_STATUS))
        assertEquals("Your order #7 is ready", b.getStringExtra(EXTRA_ORDER_BODY))

        // A fresh service instance is used: the token must reach Preference, not just a field of
        // the earlier service.
        service().onNewToken("token-2")
        assertEquals("token-2", Preference.readString(app, "firebase_token", ""))
    }

    @Test
    fun notificationExtrasOrderIdWinsOverShopId() {
        // With both ids present the order id is kept and the truck id is dropped from the tap
        // intent.
        val both = deliver(mapOf("title" to "Hi", "body" to "b", "order_id" to "7", "truck_id" to "1")).tap()
        assertEquals("7", both.getStringExtra(EXTRA_ORDER_ID))
        assertFalse(both.hasExtra(EXTRA_TRUCK_ID))

        val shop = deliver(mapOf("title" to "New menu", "body" to "Try our soups", "truck_id" to "1")).tap()
        assertEquals("1", shop.getStringExtra(EXTRA_TRUCK_ID))
        assertFalse(shop.hasExtra(EXTRA_ORDER_ID))

        // A message with no ids may give null extras or an empty bundle; either counts as no
        // extras.
        val plain = deliver(mapOf("title" to "Hello", "body" to "Welcome")).tap()
        assertTrue(plain.extras == null || plain.extras!!.isEmpty)
        // Without order_status nothing is stored.
        assertEquals("", Preference.readString(app, "order_status", ""))
    }

    /**
     * The host starts Home with the tapped notification's intent, or hands it to the open Home.
     * A later message leaves the earlier notification's tap working.
     */
    @Test
    fun tappedNotificationOpensTheOrderOrTheStore() {
        val older = deliver(mapOf("title" to "Order update", "body" to "Your order #7 is ready", "order_id" to "7"))
        // The clock moves a second between the two messages; sending the older PendingIntent
        // afterwards checks that the newer message did not overwrite its order id.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        val newer = deliver(mapOf("title" to "New menu", "body" to "Try our soups", "truck_id" to "1"))
        // send() fires the PendingIntent; Robolectric records the started activity on the
        // application's shadow.
        older.contentIntent.send()
        // Home is built from that recorded intent and run through setup, as a cold start would be;
        // the forward to order details happens during this start-up.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val order = shadowOf(home.get()).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, order.component!!.className)
        assertEquals("7", order.getStringExtra("order_id"))

        // The second tap reaches the already open Home through newIntent, which must forward just
        // as a fresh start does.
        newer.contentIntent.send()
        home.newIntent(shadowOf(app).nextStartedActivity)
        val store = shadowOf(home.get()).nextStartedActivity
        assertEquals(ProductInfoActivity::class.java.name, store.component!!.className)
        assertEquals("1", store.getStringExtra(EXTRA_TRUCK_ID))

        deliver(mapOf("title" to "Hello", "body" to "Welcome")).contentIntent.send()
        home.newIntent(shadowOf(app).nextStartedActivity)
        // A tap with no order or truck id reaches Home but starts nothing further.
        assertNull(shadowOf(home.get()).nextStartedActivity)
    }
}
