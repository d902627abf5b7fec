/*
 * Runs the OTP verification screen that follows login or registration, reading the customer id,
 * name, mobile number and country code passed in the launching intent. Pressing verify sends the
 * id and typed code through verifyCustomerOtp; on success the customer details are saved to
 * Preference, an analytics event is logged, and the FCM token is fetched and sent through
 * registerDeviceToken before the activity finishes with RESULT_OK. The resend link repeats
 * loginOrRegister with the intent's values instead. Every request shows the loader and disables
 * the verify button, and each result or error handler hides the loader and enables the button
 * again, apart from the successful token registration, which ends the activity.
 */
package com.elbelix.app.usermanagement.activities

import android.app.Activity
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.elbelix.app.R
import com.elbelix.app.api.response.LoginResponse
import com.elbelix.app.api.response.VerifyOtpResponse
import com.elbelix.app.api.response.model.PushTokenResponse
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.utils.ANDROID
import com.elbelix.app.utils.APP_TYPE
import com.elbelix.app.utils.COUNTRY_CODE
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.DEVICE_TOKEN
import com.elbelix.app.utils.DEVICE_TYPE
import com.elbelix.app.utils.ID
import com.elbelix.app.utils.MOBILE
import com.elbelix.app.utils.NAME
import com.elbelix.app.utils.OTP
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.disposable
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.showErrorSnackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VerifyOtpActivity : BaseActivity() {
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Filled from the intent's "id" extra, or empty when it is absent, and sent both as the OTP
     * request id and as the customer id when registering the push token.
     */
    var custId: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_otp)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val mobile = intent.getStringExtra("mobile")
        val name = intent.getStringExtra(NAME)
        val countryCode = intent.getStringExtra(COUNTRY_CODE)
        custId = intent.getStringExtra("id") ?: ""
        // On API 21 and later the number is formatted for the US region; older versions use the
        // single-argument formatNumber.
        val formattedNumber: String = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PhoneNumberUtils.formatNumber("" + mobile, "US")
        } else {
            PhoneNumberUtils.formatNumber(
                mobile + ""
            )
        }

        findViewById<TextView>(R.id.txtTitle).setText("Hello $name, an OTP has been sent to this mobile number\n(+$countryCode) $formattedNumber")

        findViewById<Button>(R.id.btnVerify).setOnClickListener {
            // Only null or zero-length input is refused here, so a code of spaces is still sent to
            // the server.
            if (findViewById<EditText>(R.id.etCode).text == null || findViewById<EditText>(R.id.etCode).text.isEmpty()) {
                showSnack(getString(R.string.plz_enter_otp))
            } else {
                hideKeyboard()
                findViewById<ProgressBar>(R.id.verify_loader).visibility =
                    View.VISIBLE
                findViewById<Button>(R.id.btnVerify).isEnabled = false
                val request = HashMap<String, String>()
                request[ID] = custId
                request[OTP] = findViewById<EditText>(R.id.etCode).text.toString()
                // Each new request replaces the reference held in the shared disposable, so only
                // the latest subscription is kept there.
                disposable =
                    chilliApiService(this).verifyCustomerOtp(request)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result -> loadDetails(result) },
                            { error -> showError(error) })
            }
        }

        findViewById<AppCompatTextView>(R.id.txt_opt).setOnClickListener {
            resendOpt()
        }

    }

    /**
     * Asks the server for a new code by repeating the login-or-register call with the name, mobile
     * and country code from the intent plus the current date-time, after checking that a network
     * connection exists.
     */
    private fun resendOpt() {
        if (!isConnectedOrConnecting(this)) {
            showSnack(getString(R.string.err_network))
        } else {
            findViewById<ProgressBar>(R.id.verify_loader).visibility =
                View.VISIBLE
            findViewById<Button>(R.id.btnVerify).isEnabled = false
            val request = HashMap<String, String>()
            request[NAME] = intent.getStringExtra(NAME) ?: ""
            request[MOBILE] = intent.getStringExtra("mobile") ?: ""
            request[DATETIME] = "" + DateUtilz.getCurrantDate()
            request[COUNTRY_CODE] = intent.getStringExtra(COUNTRY_CODE) ?: ""
            disposable =
                chilliApiService(this).loginOrRegister(request)
                    .subscribeOn(Schedulers.io()).observeOn(
                        AndroidSchedulers.mainThread()
                    ).subscribe(
                        { response -> resetResult(response) },
                        { error ->
                            showError(
                                error
                            )
                        })
        }
    }

    /**
     * Restores the loader and button, then rebuilds the server message around its first "(": for
     * example "Code sent (to " becomes "Code sent  ", a newline, then "(to " followed by the
     * mobile extra.
     */
    fun resetResult(loginResponse: LoginResponse) {
        findViewById<ProgressBar>(R.id.verify_loader).visibility = View.GONE
        findViewById<Button>(R.id.btnVerify).isEnabled = true
        loginResponse.message?.let {
            val message = it.split("(")
            showSnack(
                message[0] + " " +
                        "\n(" + message[1] + intent.getStringExtra("mobile")
            )
        }
    }


    /**
     * Shared error path for the verify, resend and token-registration calls and for a failed token
     * fetch; it logs the message and shows it, or an empty message when there is none.
     */
    private fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        findViewById<ProgressBar>(R.id.verify_loader).visibility =
            View.GONE
        findViewById<Button>(R.id.btnVerify).isEnabled = true
        showSnack(error.message ?: "")
    }

    /**
     * A status other than true, including null, falls to the else branch and shows the server
     * message; only a true status saves the customer fields and starts the analytics and
     * push-registration steps.
     */
    private fun loadDetails(result: VerifyOtpResponse) {
        findViewById<ProgressBar>(R.id.verify_loader).visibility =
            View.GONE
        findViewById<Button>(R.id.btnVerify).isEnabled = true
        if (result.status == true) {
            Log.d("DATA", "" + result.status.toString())
            if (!result.status!!) {
                showSnack(result.message!!)
                return
            }
            Log.d("DATA", "" + result.data.toString())
            Log.d("MESSAGE", result.message!!)
            // These keys are read back by addFirebaseEvent, so they are written before it is
            // called.
            Preference.writeString(this, "id", result.data?.customer?.id)
            Preference.writeString(this, "firstname", result.data?.customer?.firstname)
            Preference.writeString(this, "lastname", result.data?.customer?.lastname)
            Preference.writeString(this, "country_code", result.data?.customer?.country_code)
            Preference.writeString(this, "email", result.data?.customer?.email)
            Preference.writeString(this, "mobile", result.data?.customer?.mobile)
            addFirebaseEvent()
            registerForPush()
        } else {
            showSnack(result.message ?: "")
        }
    }

    private fun addFirebaseEvent() {
        val bundle = Bundle()
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            Preference.readString(this, "id", "")
        )
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_NAME,
            Preference.readString(this, "firstname", "")
        )
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE,
            "Login and Verify Successfully"
        )
        // Sends a SELECT_CONTENT event whose item id and name are the saved customer id and first
        // name, with an empty string when either was not saved.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    private fun registerForPush() {
        // The token request completes asynchronously; only a successful result goes on to be
        // stored and registered with the server.
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                    task.exception?.let { showError(it) }
                    return@addOnCompleteListener
                }
                val token = task.result
                Preference.writeString(applicationContext, "firebase_token", token)
                Log.e("Token", "" + token)
                // The loader is shown again while the token is registered, and it stays visible on
                // success because the activity then finishes.
                findViewById<ProgressBar>(R.id.verify_loader).visibility =
                    View.VISIBLE


                val request = HashMap<String, String>()
                request[CUSTOMER_ID] = custId

                request[DEVICE_TYPE] = ANDROID
                request[DEVICE_TOKEN] = token
                // The request marks the device as Android and the app type as customer.
                request[APP_TYPE] = "customer"
                request[DEVICE_TOKEN] = token
                request[DATETIME] = "" + DateUtilz.getCurrantDate()


                disposable =
                    chilliApiService(this).registerDeviceToken(request)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result -> onSuccessRegister(result) },
                            { error -> showError(error) })
            }
    }

    /**
     * Stores the hash from the response's device token, passing null when any part of that path is
     * missing, then returns RESULT_OK to the caller and closes the screen.
     */
    private fun onSuccessRegister(result: PushTokenResponse?) {
        val hash: String? = result?.data?.device_token?.hash
        Preference.writeString(this, "hash", hash)
        setResult(Activity.RESULT_OK)
        finish()
    }
    /**
     * Every message on this screen is shown as an error snackbar anchored to the verify button.
     */
    fun showSnack (msg:String){
        findViewById<Button>(R.id.btnVerify).showErrorSnackbar(msg)
    }
}
