/*
 * Base activity that adds keyboard hiding, a location manager and an app-update check to the
 * permissions activity. checkAppUpdate registers the saved push token with the backend, and the
 * version data it returns drives handleAppUpdateDialog, whose Update button calls openPlayStore.
 * Prompt state is kept in Preference under is_update_dialog and app_version.
 */
package com.elbelix.app.base

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.inputmethod.InputMethodManager

import com.elbelix.app.R
import com.elbelix.app.api.response.model.PushTokenResponse
import com.elbelix.app.utils.ANDROID
import com.elbelix.app.utils.APP_TYPE
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.DEVICE_TOKEN
import com.elbelix.app.utils.DEVICE_TYPE
import com.elbelix.app.utils.HASH
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.disposable
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.DialogUtils
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.permission.PermissionsActivity

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Subclasses must call super.onCreate for locationManager to be set.
 */
abstract class BaseActivity : PermissionsActivity() {

    private var locationListener: LocationListener? = null
    /**
     * Null before onCreate runs, and also null if the system returns no location service.
     */
    protected var locationManager: LocationManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationManager = (getSystemService(LOCATION_SERVICE) as LocationManager?)
    }
    fun hideKeyboard() {
        val view = currentFocus
        // Without a focused view there is no window token to pass, so nothing happens.
        if (view != null) {
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

     /**
      * Sends the request only when a saved hash and a non-empty push token both exist.
      */
     fun checkAppUpdate() {
         val token: String = Preference.readString(this, "firebase_token", "")
         Log.e("Token", "$token")
         // Screens opened with the isFromPlaceOrder extra skip the check.
         if(this.intent.hasExtra("isFromPlaceOrder")){

         }else{
             if (Preference.containKey(applicationContext, "hash") && !TextUtils.isEmpty(token)) {
                 // Request body: saved customer id and hash, device type, push token, app type
                 // customer and the current date.
                 val hashMap = HashMap<String, String>()
                 hashMap[CUSTOMER_ID] = "" + Preference.readString(applicationContext, "id", "")
                 hashMap[DEVICE_TYPE] = ANDROID
                 hashMap[DEVICE_TOKEN] = token
                 hashMap[APP_TYPE] = "customer"
                 hashMap[HASH] = "" + Preference.readString(applicationContext, "hash", "")
                 hashMap[DATETIME] = "" + DateUtilz.getCurrantDate()
                 // The request runs on the IO scheduler and the result comes back on the main
                 // thread, where the dialog is shown.
                 disposable = chilliApiService(this).registerDeviceToken(hashMap).subscribeOn(Schedulers.io())
                     .observeOn(AndroidSchedulers.mainThread())
                     .subscribe({ result ->
                         handleAppUpdateDialog(result)
                     }, { error -> })
             }
         }

    }

     /**
      * Nothing is shown unless the server version exceeds 1.0. Mandatory 1 shows an Update-only
      * dialog on every call. Mandatory 0 shows an optional dialog the first time, and after that
      * only for a version newer than the stored app_version.
      */
     private fun handleAppUpdateDialog(result: PushTokenResponse?) {
        if ("1.0".toFloat() < result?.data?.version?.version!!) {
            val mandatory = result.data?.version?.mandatory
            // A null mandatory value, or any value other than 0 and 1, shows nothing.
            if (mandatory == null || mandatory != 0) {
                if (mandatory != null && mandatory == 1) {
                    DialogUtils.openDialog(this, getString(R.string.app_name) + "'s" + " update available press Update to download.", "Update", "", false, object : DialogUtils.OnDialogClickListener {
                        override fun onPositiveButtonClick() {
                           openPlayStore()
                       }

                        override fun onNegativeButtonClick() {}
                    })
                }
            } else {
                // Example: version 1.2 with mandatory 0 first sets the flag, stores 1.2 and
                // prompts; another 1.2 response then shows nothing, while 1.3 prompts and stores
                // 1.3.
                if (!Preference.readBoolean(applicationContext, "is_update_dialog", false)) {
                    Preference.writeBoolean(applicationContext, "is_update_dialog", true)
                    Preference.writeString(applicationContext, "app_version", "" + result.data?.version?.version!!)
                    DialogUtils.openDialog(this, getString(R.string.app_name) + "'s" + " update available press Update to download.", "Update", "Remind me later", true, object : DialogUtils.OnDialogClickListener {
                        override fun onPositiveButtonClick() {
                            openPlayStore()
                        }

                        override fun onNegativeButtonClick() {}
                    })
                } else {
                    val oldAppVersion: String = Preference.readString(applicationContext, "app_version", "1.0")
                    if (oldAppVersion.toFloat() < result.data?.version?.version!!) {
                        // Saving the newer version first stops that same version from prompting
                        // again.
                        Preference.writeString(applicationContext, "app_version", "" + result.data?.version?.version!!)
                        DialogUtils.openDialog(this, getString(R.string.app_name) + "'s" + " update available press Update to download.", "Update", "Remind me later", true, object : DialogUtils.OnDialogClickListener {
                            override fun onPositiveButtonClick() {
                                openPlayStore()
                            }

                            override fun onNegativeButtonClick() {}
                        })
                    }
                }
            }
        }
    }
    /**
     * Tries the market URI first and falls back to the web listing when no activity can handle it.
     */
    private fun openPlayStore() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

}
