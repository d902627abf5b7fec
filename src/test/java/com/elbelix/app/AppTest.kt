package com.elbelix.app

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.elbelix.app.usermanagement.activities.VerifyOtpActivity
import com.elbelix.app.utils.COUNTRY_CODE
import com.elbelix.app.utils.MOBILE
import com.elbelix.app.utils.NAME
import com.elbelix.app.utils.chilliApiService
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import java.time.Duration

/**
 * Base of the job tests: the backend stand-in runs in-process with fresh state, the app's
 * "api_base_url" setting points at it, and the main looper is driven while replies arrive.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStub
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        // Robolectric keeps the library singletons across tests: drop earlier tests' broadcast
        // receivers and snackbar queue (an indefinite snackbar would hold back every later one).
        for ((type, field) in listOf(LocalBroadcastManager::class.java to "mInstance",
                Class.forName("com.google.android.material.snackbar.SnackbarManager") to "snackbarManager"))
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        backend = BackendStub()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("api_base_url", backend.start()).commit()
        // The host starts the manifest's Picasso provider with the app (Picasso.get() needs it);
        // Robolectric starts none by itself.
        val picasso = app.packageManager.resolveContentProvider("${app.packageName}.com.squareup.picasso", 0)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName(picasso.name) as Class<ContentProvider>, picasso.authority)
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs the main looper (and its clock, by [stepMs] a turn) until [done] holds. */
    fun waitUntil(timeoutMs: Long = 8000, stepMs: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Moves the clock past a long snackbar's time and its exit. A snackbar shown while another is
     * still up waits in SnackbarManager's queue behind a weak reference, which the collector can
     * clear, so tests let each one go before the next can come.
     */
    fun snackbarsGone() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))

    /** Waits for the next activity that [from] starts. */
    fun nextStarted(from: Activity, timeoutMs: Long = 8000, stepMs: Long = 0): Intent {
        var next: Intent? = null
        waitUntil(timeoutMs, stepMs) { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    /** Takes the device's network away (the shadow ConnectivityManager with no active network) and, with the result, gives it back. */
    fun offline(): () -> Unit {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        return { shadowOf(connectivity).setActiveNetworkInfo(network) }
    }

    /** Waits for [a]'s snackbar to show the network error with Retry; online again, taps Retry. */
    fun retryWhenOnline(a: Activity, online: () -> Unit) {
        var retry: TextView? = null
        waitUntil(stepMs = 50) {
            retry = a.window.decorView.findViewById(R.id.snackbar_action)
            retry?.text == a.getString(R.string.btn_retry) && a.window.decorView.findViewById<TextView>(R.id.snackbar_text)
                .text == a.getString(R.string.err_network)
        }
        online()
        retry!!.performClick()
    }

    /** Signs a customer in the way the app does: the stand-in sends an OTP, VerifyOtpActivity checks it. */
    fun signIn(name: String = "Robin", mobile: String = "5550001111"): String {
        val login = chilliApiService(app).loginOrRegister(
            hashMapOf(NAME to name, MOBILE to mobile, COUNTRY_CODE to "1", "datetime" to "2026-01-01 10:00:00")
        ).blockingFirst()
        val intent = Intent(app, VerifyOtpActivity::class.java).putExtra("id", login.data?.id)
            .putExtra("mobile", mobile).putExtra(NAME, name).putExtra(COUNTRY_CODE, "1")
            .putExtra("message", login.message)
        val verify = Robolectric.buildActivity(VerifyOtpActivity::class.java, intent).setup().get()
        verify.findViewById<EditText>(R.id.etCode).setText(backend.lastOtp(mobile))
        verify.findViewById<Button>(R.id.btnVerify).performClick()
        waitUntil { verify.isFinishing }
        return login.data!!.id!!
    }
}
