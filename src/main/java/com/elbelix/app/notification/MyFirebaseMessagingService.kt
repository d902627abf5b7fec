/*
 * Turns incoming push messages into system notifications that open HomeActivity, and keeps the
 * messaging token. onMessageReceived hands only the message's data map to generateNotification.
 * When that map holds an order status, the status and body are saved to Preference and broadcast
 * in-process under the action "notify.action" before the notification is posted. The
 * notification's title and text come from the data keys "title" and "body".
 */
package com.elbelix.app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.utils.EXTRA_ORDER_BODY
import com.elbelix.app.utils.EXTRA_ORDER_ID
import com.elbelix.app.utils.EXTRA_ORDER_STATUS
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.Preference

class MyFirebaseMessagingService : FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "Notification Message Body: " + "  data : " + remoteMessage.data)
        // Only the data payload is read; any notification payload on the message is not used here.
        generateNotification(applicationContext, remoteMessage.data)
    }

    /**
     * Called when the messaging token is refreshed; the new token is stored locally.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        sendRegistrationToServer(token)

    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    private fun sendRegistrationToServer(token: String) {
        Preference.writeString(applicationContext, "firebase_token", token)
    }

    /**
     * Synchronized on the service instance, so overlapping calls run one at a time and their
     * preference writes do not interleave.
     */
    @Synchronized
    private fun generateNotification(context: Context, data: Map<String, String>) {
        Log.e("Message", "" + data)
        // Order messages are both saved and announced through LocalBroadcastManager, which reaches
        // only receivers registered inside this app's process.
        if (data.containsKey("order_status")) {
            // Prefixing with an empty string turns a missing key into the text "null" rather than
            // a null value; for example, an order message without "body" stores "null".
            Preference.writeString(context, "order_status", "" + data["order_status"])
            Preference.writeString(context, "order_body", "" + data["body"])
            Preference.writeBoolean(context, "is_order_dialog_display", false)
            val intent = Intent("notify.action")
            intent.putExtra(EXTRA_ORDER_STATUS, "" + data["order_status"])
            intent.putExtra(EXTRA_ORDER_BODY, "" + data["body"])
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent)
        }
        val intent = Intent(context, HomeActivity::class.java)
        // An order id wins over a truck id; when both keys are present, only the order id is
        // attached.
        if (data.containsKey("order_id")) {
            intent.putExtra(EXTRA_ORDER_ID, "" + data["order_id"])
        } else if (data.containsKey("truck_id")) {
            intent.putExtra(EXTRA_TRUCK_ID, "" + data["truck_id"])
        }
        // If HomeActivity is already in the task, the activities above it are finished when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent: PendingIntent?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each message gets its own request code from the clock, as its notification id does, so
            // FLAG_CANCEL_CURRENT leaves the content intents of earlier notifications working.
            pendingIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            // Before Android M the immutability flag is not passed.
            pendingIntent = PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
        }

        // The same drawable serves as the small icon and, decoded here, as the large icon bitmap.
        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_badge)

        val bigTextStyle =
            NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(data["body"])
        bigTextStyle.setBigContentTitle(data["title"])
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel id "default" must match the channel created below, or on Android O and later
        // the notification is not shown.
        val notificationBuilder =
            NotificationCompat.Builder(context, "default").setCategory(
                NotificationCompat.CATEGORY_PROMO
            )
                .setContentTitle(data["title"])
                .setContentText(data["body"])
                .setSmallIcon(R.drawable.ic_notification_badge) // required
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setLargeIcon(bitmap)
                .setAutoCancel(true)

                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setDefaults(Notification.DEFAULT_SOUND)

        val notification = notificationBuilder.build()
        // On Android O and later the channel's importance, sound and vibration apply instead of
        // the builder's priority and sound; creating an existing channel id again keeps the
        // settings it first had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "default",
                "Channel human readable title",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            channel.enableLights(true)
            channel.enableVibration(true)
            // Milliseconds alternating off and on, starting with a 100 ms delay before the first
            // vibration.
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                audioAttributes
            )
            mNotificationManager.createNotificationChannel(channel)
        }


        // The clock is cut to its low 32 bits, so ids can be negative; two messages in the same
        // millisecond share an id, and the later notification replaces the earlier one.
        val notificationId = System.currentTimeMillis().toInt()


        mNotificationManager.notify(notificationId, notification)
    }

    companion object {

        private val TAG = "MyFirebaseMsgService"
    }

}
