// Stand-in for firebase-messaging's FirebaseMessaging: no Google servers here, so the token is made on the device.
package com.google.firebase.messaging

import android.content.Context
import android.net.ConnectivityManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * The registration token: a random UUID made on first use, kept in its own preferences file
     * so the same token comes back on every later call and launch. Like the real one, making the
     * first token needs the network: offline, the task fails.
     */
    val token: Task<String>
        get() {
            val prefs = application().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val online = application().getSystemService(ConnectivityManager::class.java).activeNetworkInfo?.isConnected == true
            if (!prefs.contains(KEY_TOKEN) && !online) return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
            val token = prefs.getString(KEY_TOKEN, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_TOKEN, it).apply() }
            return Tasks.forResult(token)
        }

    // Like the real library (which takes it from FirebaseApp), getInstance() has no context
    // argument, so the running application is asked for.
    private fun application(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    companion object {
        private const val PREFS_NAME = "com.google.firebase.messaging"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
