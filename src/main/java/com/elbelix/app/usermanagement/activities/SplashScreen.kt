package com.elbelix.app.usermanagement.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.elbelix.app.R
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.setDisposable
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Leaves for HomeActivity only after the 3000 ms timer has run and an access token is stored or
 * the token request was answered, or 2000 ms after a failed token request.
 */
class SplashScreen : AppCompatActivity() {
    val tag = "Splash Screen"
    private var isTimeFinish = false
    private var isTokenAnswered = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_activity)
        try {
            Picasso.get().load(R.drawable.splash).fit().into(findViewById<ImageView>(R.id.img_bg))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // If a token is already stored, or the token request was already answered, this callback
        // navigates. If not, handleAccessToken navigates once the answer arrives.
        Handler().postDelayed({
            isTimeFinish = true
            if (Preference.readString(applicationContext, "access_token", "") != "" || isTokenAnswered) {
                navigate()
            }
        }, 3000)

        getToken()

    }

    private fun navigate() {
        // An answer that arrives before the 3000 ms timer is ignored here, and the timer callback
        // then finds it noted.
        if (isTimeFinish == true) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }
    }

    private fun errorNavigate() {
        Handler().postDelayed({
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }, 2000)
    }

    private fun getToken() {
        // A token is requested only when none is stored. Otherwise the timer alone leads on.
        if (Preference.readString(applicationContext, "access_token", "") == "") {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->


                if (!task.isSuccessful) {
                    Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                    errorNavigate()
                    return@addOnCompleteListener
                }

                // Get new FCM registration token
                val token = task.result

                Log.e("Complete Token", "token received")
                // The registration token is stored before the exchange, whether or not the
                // exchange succeeds.
                Preference.writeString(applicationContext, "firebase_token", token)

                setDisposable(

                    chilliApiService(this).getAccessToken(
                        "" + token,
                        "customer",
                        "" + DateUtilz.getCurrantDate()
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result -> handleAccessToken(result) },
                            { error ->
                                error.printStackTrace()
                                Log.e("Error", "" + error.message)
                                errorNavigate()

                            })
                )


            }
        }
    }

    /**
     * If data.access_token is missing, the stored value stays as it was. navigate still runs, and
     * the timer leads on if it has not run yet.
     */
    private fun handleAccessToken(result: JsonObject?) {
        val data = result?.getAsJsonObject("data")
        val access_token = data?.get("access_token")?.asString
        if (access_token != null) {
            Preference.writeString(applicationContext, "access_token", access_token)
        }
        isTokenAnswered = true
        navigate()
    }

}
