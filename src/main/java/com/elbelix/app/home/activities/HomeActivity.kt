/*
 * Runs the home screen: a navigation drawer, a store card with an address link, map, call and
 * favourite controls, and a bottom sheet that starts hidden. onCreate wires the views, logs an
 * analytics event, routes deep-link extras, and ends by fetching store details; displayData fills
 * storeId, storeName and the coordinates from the first truck. Shopping, dialing and favouriting
 * do nothing useful until storeId is non-empty. Each network call runs on the IO scheduler,
 * returns on the main thread and is assigned to disposable. Order-status dialogs come both from
 * onCreate and from a local broadcast, gated by two stored preference values.
 */
package com.elbelix.app.home.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonObject
import com.elbelix.app.R
import com.elbelix.app.api.response.FavouriteResponse
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.home.model.StoreDetail
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.order.act.PastOrdersActivity
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.usermanagement.activities.ContactActivity
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.usermanagement.activities.TermsAndConditionsActivity
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.DialogUtils
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.getActionSnackbar
import com.elbelix.app.utils.hide
import com.elbelix.app.utils.show
import com.elbelix.app.utils.showErrorSnackbar
import com.elbelix.app.utils.showSuccessSnackbar
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.disposable
import com.elbelix.app.utils.EXTRA_STORE_ID
import com.elbelix.app.utils.EXTRA_STORE_NAME
import com.elbelix.app.utils.EXTRA_URL
import com.elbelix.app.utils.EXTRA_TITLE
import com.elbelix.app.utils.EXTRA_ORDER_STATUS
import com.elbelix.app.utils.EXTRA_ORDER_BODY
import com.elbelix.app.utils.EXTRA_ORDER_ID
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.TRUCK_ID
import com.elbelix.app.utils.UN_FAVOURITE

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {
    // Assigned in onCreate before any other use; being lateinit, reading it earlier would throw.
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    // Created lazily in onStart so a stop/start cycle does not register a second receiver; it is
    // unregistered in onDestroy.
    private var mNotificationDialogReceiver: NotificationDialogReceiver? = null
    // Holds the dialog last opened by checkNotificationDialog, so a still-showing one can be
    // cancelled before another is stacked on top.
    private var orderStatusDialog: AlertDialog? = null
    // Assigned in bottomSheetListeners, which onCreate calls before anything can change the sheet
    // state.
    lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>
    // Empty until displayData copies the first truck's id; every store action checks isNotEmpty()
    // on it to tell whether details have loaded.
    private var storeId = ""
    private var storeName = ""
    private var storeLat = ""
    private var storeLong = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)

        // The stored user id, or "-1" when none is stored, becomes the analytics user id.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this@HomeActivity)
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true)
        mFirebaseAnalytics.setUserId(Preference.readString(this@HomeActivity, "id", "-1"))

        txt_version.text = getString(R.string.version, "1.0")
        // Without LinkMovementMethod the anchor built below would render but not respond to taps.
        txt_desc.movementMethod = LinkMovementMethod.getInstance()
        // The coordinates and name still hold their initial values here; displayData rebuilds this
        // link once the store details arrive.
        val url = "http://maps.google.com/maps?q=loc:" + storeLat + "," + storeLong + " (" + storeName + ")"
        // The two-argument fromHtml with a mode flag exists from API 24 (N); older releases only
        // have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txt_desc.text = Html.fromHtml("<a href='" + url + "'>" + "100 Sample Street <br/>Springfield XX 00000" + "</a>", Html.FROM_HTML_MODE_LEGACY)
        } else {
            txt_desc.text = Html.fromHtml("<a href='" + url + "'>" + "100 Sample Street <br/>Springfield XX 00000" + "</a>")
        }
        txt_mobile.text = "+555-010-0199"
        txt_time.text = getString(R.string.opening_time_from_to, "11:00 AM", "9:00 PM")
        // The event carries the stored id ("-1" if absent) and first name ("" if absent).
        val bundle = Bundle()
        bundle.putString("Id", Preference.readString(this@HomeActivity, "id", "-1"))
        bundle.putString("Name", Preference.readString(this@HomeActivity, "firstname", ""))
        mFirebaseAnalytics.logEvent("HomeScreen", bundle)

        // The toggle links the toolbar icon to the drawer; syncState sets the icon to match the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        //set Login Click
        nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtLoginRegister).setOnClickListener {
            // The header opens login only when no id is stored; once signed in, tapping it does
            // nothing.
            val token = Preference.readString(this@HomeActivity, "id", "")
            if (token.isBlank()) {
                startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
            }
        }
        nav_view.setNavigationItemSelectedListener(this)
        // Handles extras on the launch intent; onNewIntent repeats this for intents delivered to
        // the running activity.
        checkIncommingIntents(intent)
        checkAppUpdate()
        checkNotificationDialog()

        // init the bottom sheet behavior
        bottomSheetListeners()

        // Opens the product screen for the loaded store, passing its id and name.
        btn_start_shopping.setOnClickListener {
            if (storeId.isNotEmpty()) {
                val intent = Intent(this@HomeActivity, ProductInfoActivity::class.java)
                intent.putExtra(EXTRA_STORE_ID, storeId)
                intent.putExtra(EXTRA_STORE_NAME, storeName)
                startActivity(intent)
            } else
                btn_start_shopping.showErrorSnackbar("Store Detail Not Available!")
        }


        // The map URL is rebuilt at click time, so it uses whatever coordinates displayData stored
        // last.
        imgMap.setOnClickListener {
            val map = "http://maps.google.com/maps?q=loc:" + storeLat + "," + storeLong + " (" + storeName + ")"
            val gmmIntentUri = Uri.parse(map)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // resolveActivity returning null means no app can show the URL; the click is then
            // ignored instead of letting startActivity throw.
            if (mapIntent.resolveActivity(packageManager) != null) {
                startActivity(mapIntent)
            }
        }
        //phone
        img_phone.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            if (storeId.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + "555-010-0199")
                startActivity(intent)
            }
        }
        //favirote
        chkFavorite.setOnClickListener {
            // Like dialing, favouriting needs the store details loaded.
            if (storeId.isNotEmpty()) hitFavApi()

        }
        // Runs after all listeners exist, so the store-gated actions start disabled and unlock
        // once displayData sets storeId.
        getDetails()
    }

    // Updates the icon optimistically before the request. The tag holds "1" when favourited; any
    // other value, including the initial null, counts as not favourited. Example: tag "1" sends
    // UN_FAVOURITE "0" and turns the icon gray; tag null sends "1" and tints it colorPrimary.
    private fun hitFavApi() {
        // Offline: shows the shared retry snackbar, whose action reruns getDetails.
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            return
        }
        val ID = Preference.readString(this@HomeActivity, "id", "")
        // Favouriting needs a stored customer id; without one, a snackbar offers sign-in through
        // openLogin.
        if (ID.isEmpty()) {
            openLogin("Please sign in to add favourite your store")
            return
        }
        // Hidden again by favouriteTruckSuccess or showError, whichever the request ends in.
        progress.show()
        var unFav = if (chkFavorite.tag == "1") "0" else "1"
        if (chkFavorite.tag == "1") {
            chkFavorite.tag = "0"
            DrawableCompat.setTint(chkFavorite.drawable, ContextCompat.getColor(this@HomeActivity, R.color.gray))
        } else {
            chkFavorite.tag = "1"
            DrawableCompat.setTint(chkFavorite.drawable, ContextCompat.getColor(this@HomeActivity, R.color.colorPrimary))
        }
        val map = mutableMapOf<String, String>()
        map[CUSTOMER_ID] = Preference.readString(this@HomeActivity, "id", "")
        map[TRUCK_ID] = storeId
        map[UN_FAVOURITE] = unFav
        // The result is delivered on the main thread because favouriteTruckSuccess touches views.
        // Assigning disposable replaces the previous subscription reference. A failed request
        // puts the tag and tint back.
        disposable = chilliApiService(this).favouriteTruck(map).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { favouriteTruckSuccess(it) }, {
                // unFav "1" means the tap had set tag "1" and the primary tint, so the failure
                // sets tag "0" and gray; unFav "0" reverses the other way.
                showError(it)
                chkFavorite.tag = if (unFav == "1") "0" else "1"
                DrawableCompat.setTint(chkFavorite.drawable, ContextCompat.getColor(this@HomeActivity, if (unFav == "1") R.color.gray else R.color.colorPrimary))
            })
    }

    // Starts login with RQ_LOGIN_ONLY, so onActivityResult can tell this path apart from the
    // past-orders one.
    private fun openLogin(msg: String) {
        progress.getActionSnackbar(msg).setAction(getString(R.string.sign_in)) {
            startActivityForResult(Intent(this@HomeActivity, LoginActivity::class.java), RQ_LOGIN_ONLY)
        }.show()
    }

    // Any status other than true leaves the toggled icon as it is and shows no message.
    private fun favouriteTruckSuccess(result: FavouriteResponse) {
        progress.hide()
        if (result.status == true) {
            txt_desc.showSuccessSnackbar(result.message!!)
        }
    }

    // When offline it hides the progress bar that would otherwise keep spinning and offers a
    // retry. Both request arguments are passed through unchanged.
    private fun getDetails() {
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            progress.hide()
            return
        }
        disposable = chilliApiService(this).getStoreDetail("https://api.store-backend.example/uploads/logo/", "1").subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe({ displayData(it) }, { showError(it) })
    }

    // Only the first entry of trucks is read; a null result or null data leaves the fields and
    // views as they were.
    private fun displayData(result: StoreDetail?) {
        progress.hide()
        if (result != null) {
            val store = result.data
            if (store != null) {
                // Example: a first truck with id 12 gives storeId "12", which unlocks the
                // shopping, call and favourite actions.
                storeId = store.trucks.get(0).id.toString()
                storeName = store.trucks.get(0).name

                storeLat = store.trucks.get(0).latitude
                storeLong = store.trucks.get(0).longitude
                img_phone.tag = store.trucks.get(0).phone
                txt_desc.movementMethod = LinkMovementMethod.getInstance()
                var address = store.trucks.get(0).address
                // A null address falls back to the fixed two-line text, so the link always has
                // something to show.
                if (address == null)
                    address = "100 Sample Street <br/>Springfield XX 00000"
                val url = "http://maps.google.com/maps?q=loc:" + storeLat + "," + storeLong + " (" + storeName + ")"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txt_desc.text = Html.fromHtml("<a href='" + url + "'>" + address + "</a>", Html.FROM_HTML_MODE_LEGACY)
                } else {
                    txt_desc.text = Html.fromHtml("<a href='" + url + "'>" + address + "</a>")
                }
                txt_mobile.text = "+555-010-0199"

            }


        }
    }

    // Makes the sheet hideable and starts it hidden; openTruckBottomSheet is what expands it.
    private fun bottomSheetListeners() {
        // The lambda reads sheetBehavior only when tapped, after the lines below have assigned it.
        img_close.setOnClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        //addding the bottom sheet callback
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }
        })

    }

    private fun openTruckBottomSheet() {
        //opening the bottom sheet
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // Shows a dialog only when the "shown" flag is false and the stored status is not "Delivered".
    // With nothing stored, the status defaults to "Delivered", so no dialog appears. Pressing OK
    // writes the flag true, and later calls skip the dialog.
    private fun checkNotificationDialog() {
        val isDialogDisplayed = Preference.readBoolean(this@HomeActivity, "is_order_dialog_display", false)
        if (!isDialogDisplayed) {
            val orderStatus = Preference.readString(this@HomeActivity, "order_status", "Delivered")
            if (orderStatus != "Delivered") {
                if (orderStatusDialog != null) {
                    Log.e("Is Dialog Showing", "${orderStatusDialog?.isShowing}")
                    // Cancels an open dialog first, so at most one dialog from this method is on
                    // screen.
                    if (orderStatusDialog?.isShowing!!) orderStatusDialog?.cancel()
                }
                orderStatusDialog = DialogUtils.openDialog(this@HomeActivity, Preference.readString(this@HomeActivity, "order_body", ""), "" + getString(R.string.ok),
                    "", false, object : DialogUtils.OnDialogClickListener {
                        override fun onPositiveButtonClick() {
                            Preference.writeBoolean(this@HomeActivity.applicationContext, "is_order_dialog_display", true)
                        }

                        override fun onNegativeButtonClick() {

                        }
                    })
            }
        }
    }

    // An order id wins over a truck id. The order id is forwarded under the "order_id" key, while
    // the truck id keeps its EXTRA_TRUCK_ID key.
    private fun checkIncommingIntents(intentCheck: Intent) {
        if (intentCheck.hasExtra(EXTRA_ORDER_ID)) {
            startActivity(Intent(this, OrderDetailsActivity::class.java).putExtra("order_id", intentCheck.getStringExtra(EXTRA_ORDER_ID)))
        } else if (intentCheck.hasExtra(EXTRA_TRUCK_ID)) {
            startActivity(Intent(this, ProductInfoActivity::class.java).putExtra(EXTRA_TRUCK_ID, intentCheck.getStringExtra(EXTRA_TRUCK_ID)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("TAG", "onActivityResult  $requestCode   $resultCode")
        // Finishes the past-orders flow started from the drawer: after a successful login that
        // stored an id, the past-orders screen opens.
        if (requestCode == RQ_LOGIN && resultCode == Activity.RESULT_OK) {
            val token = Preference.readString(this@HomeActivity, "id", "")
            if (!token.isBlank()) {
                startActivity(Intent(this@HomeActivity, PastOrdersActivity::class.java))
            }
        } else if (requestCode == RQ_LOGIN_ONLY && resultCode == Activity.RESULT_OK) {
            val token = Preference.readString(this@HomeActivity, "id", "")
            if (!token.isBlank()) {
            }
        }

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        checkIncommingIntents(intent!!)
    }

    // Runs on every return to the screen, so the header reflects sign-in, sign-out or account
    // deletion. Names longer than 7 characters are cut to their first 6: a 9-character name shows
    // 6, while a 7-character name stays whole. Delete account is shown only when a first name is
    // stored.
    override fun onResume() {
        super.onResume()
        var name = Preference.readString(this@HomeActivity, "firstname", "")
        val login = Preference.readString(this@HomeActivity, "mobile", "")
        if (name.length > 7)
            name = name.substring(0, 6)
        if (!TextUtils.isEmpty(name)) {
            nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtWelcome).text = "WELCOME \n${name.toUpperCase()}"
            (nav_view.menu.findItem(R.id.nav_delete_account)).isVisible = true
        } else {
            nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtWelcome).text = "${getString(R.string.nav_header_title)}"
            (nav_view.menu.findItem(R.id.nav_delete_account)).isVisible = false
        }
        if (!TextUtils.isEmpty(login)) {
            nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtLoginRegister).text = login
        } else {
            nav_view.getHeaderView(0).findViewById<TextView>(R.id.txtLoginRegister).text = "${getString(R.string.sign_in_signup)}"
        }

    }

    // Back first closes an open drawer; only with the drawer closed does it leave the activity.
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {

            super.onBackPressed()

        }
    }

    // Returning true marks the item as handled. The drawer closes after every item, including ones
    // the when does not match.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_orders -> {
                // Signed out: the snackbar's sign-in action uses RQ_LOGIN, so a successful login
                // then opens past orders from onActivityResult.
                val token = Preference.readString(this@HomeActivity, "id", "")
                if (token.isBlank()) {
                    drawer_layout.getActionSnackbar(getString(R.string.err_login_past_order)).setAction(getString(R.string.sign_in)) {
                        startActivityForResult(Intent(this@HomeActivity, LoginActivity::class.java), RQ_LOGIN)
                    }.show()
                } else {
                    startActivity(Intent(this@HomeActivity, PastOrdersActivity::class.java))
                }

            }

            R.id.nav_rate -> {
                displayRatingDialog()

            }

            R.id.nav_contacts -> {
                startActivity(Intent(this@HomeActivity, ContactActivity::class.java))
            }
            // Terms and privacy share one screen and differ only in the URL and title extras.
            R.id.nav_terms -> {
                val intent = Intent(this@HomeActivity, TermsAndConditionsActivity::class.java)
                intent.putExtra(EXTRA_URL, getString(R.string.term_url))
                intent.putExtra(EXTRA_TITLE, getString(R.string.terms_and_conditions))
                startActivity(intent)
            }
            R.id.nav_privacy -> {
                val intent = Intent(this@HomeActivity, TermsAndConditionsActivity::class.java)
                intent.putExtra(EXTRA_URL, getString(R.string.privacy_policy_url))
                intent.putExtra(EXTRA_TITLE, getString(R.string.privacy_policy))
                startActivity(intent)
            }
            R.id.nav_delete_account -> {
                // Deletion runs only after the user confirms with "Yes".
                DialogUtils.openDialog(this@HomeActivity, "Are you sure want to Delete this account?", "Yes", "No", true,
                    object : DialogUtils.OnDialogClickListener {
                        override fun onPositiveButtonClick() {
                            deleteAccount()
                        }

                        override fun onNegativeButtonClick() {
                        }
                    })
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    // The server message is shown in every case. Only status true clears all stored preferences,
    // calls onResume to reset the header to its signed-out state, and calls getToken; the access
    // token has just been cleared, so getToken fetches a new one.
    private fun deleteAccount() {
        progress.show()
        disposable =
            chilliApiService(this).deleteAccount(Preference.readString(this@HomeActivity, "id", "")).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe({
                progress.hide()
                // A missing status or body yields null, which is handled the same as false.
                val status = it?.get("status")?.asBoolean
                toolbar.showErrorSnackbar(it?.get("message")?.asString ?: "")
                if (status == true) {
                    Preference.clearSharedPrefrenceData(this@HomeActivity)
                    onResume()
                    getToken()
                }

            }, {
                progress.hide()
                it.printStackTrace()
                Log.e("Error", "" + it.message)
                toolbar.showErrorSnackbar("" + it.message)
            })
    }

    // Does nothing while an access token is stored. Otherwise it gets the FCM registration token,
    // saves it as firebase_token, and exchanges it through getAccessToken together with "customer"
    // and the current date.
    private fun getToken() {
        val token = Preference.readString(applicationContext, "access_token", "")

        if (token == "") {
            FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("TAG", "Fetching FCM registration token failed", task.exception)
                    // On failure the chain stops here, and no access token is requested.
                    return@OnCompleteListener
                }
                var firebasetoken = task.result

                Preference.writeString(applicationContext, "firebase_token", firebasetoken)

                disposable = chilliApiService(this).getAccessToken("" + firebasetoken, "customer", "" + DateUtilz.getCurrantDate())
                    .subscribeOn(
                        Schedulers.io()
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        handleAccessToken(it)
                    }, {
                        it.printStackTrace()
                        Log.e("Error", "" + it.message)
                    })

            })
        }
    }

    // Reads data.access_token from the response; if any part is missing, the stored token stays
    // unchanged.
    private fun handleAccessToken(result: JsonObject?) {
        var acessToken = result?.getAsJsonObject("data")?.get("access_token")?.asString

        if (acessToken != null) {
            Preference.writeString(applicationContext, "access_token", acessToken)
        }
    }
    // The dialog cannot be dismissed by tapping outside it, so the user must choose rate now or
    // later.
    private fun displayRatingDialog() {
        AlertDialog.Builder(this)
                .setMessage("How is your experience with " + getString(R.string.app_name) +"?")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.rate_now)) { dialog, which ->
                    try {
                        // Tries the market: scheme first; if starting it throws, the catch opens
                        // the same listing over HTTP.
                        val uri = Uri.parse("market://details?id=${packageName}")
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                uri
                            )
                        )
                    } catch (e: java.lang.Exception) {
                        val uri =
                                Uri.parse("http://play.google.com/store/apps/details?id=${packageName}")
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                uri
                            )
                        )
                    }
                    dialog!!.cancel()
                }
                .setNegativeButton(getString(R.string.rate_later)) { dialog, which ->
                    dialog!!.cancel()
                }
                .create()
                .show()
    }

    // Opens the manufacturer's auto-start settings screen, if the device has one
    private fun addAutoStartup() {
        // Picks a settings component by exact, case-sensitive comparison with Build.MANUFACTURER.
        // It starts it only if queryIntentActivities finds a match and records isAutoStart first.
        // Any exception is swallowed, so unsupported devices see nothing.
        try {
            val intent = Intent()
            val manufacturer = Build.MANUFACTURER
            when (manufacturer) {
                "xiaomi" -> intent.component =
                        ComponentName(
                            "com.miui.securitycenter",
                            "com.miui.permcenter.autostart.AutoStartManagementActivity"
                        )
                "oppo" -> intent.component =
                        ComponentName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                        )
                "vivo" -> intent.component =
                        ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )

                "Letv" -> intent.component =
                        ComponentName(
                            "com.letv.android.letvsafe",
                            "com.letv.android.letvsafe.AutobootManageActivity"
                        )
                "Honor" -> intent.component =
                        ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.optimize.process.ProtectActivity"
                        )
            }

            val list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (list.size > 0) {
                Preference.writeBoolean(this@HomeActivity, "isAutoStart", true)
                startActivity(intent)
            }
        } catch (e: Exception) {

        }
    }

    // The null check makes registration happen once per activity instance, even though onStart
    // runs again after each stop.
    override fun onStart() {
        super.onStart()

        if (mNotificationDialogReceiver == null) {
            mNotificationDialogReceiver = NotificationDialogReceiver(this@HomeActivity)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                mNotificationDialogReceiver!!,
                IntentFilter(NotificationDialogReceiver.NOTIFY_ACTION)
            )
        }
    }

    // Unregisters the receiver registered in onStart so the broadcast manager no longer references
    // this activity.
    override fun onDestroy() {
        super.onDestroy()
        mNotificationDialogReceiver?.let { notificationDialogReceiver ->
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                notificationDialogReceiver
            )
        }
    }

    // Shows a one-button dialog whose button opens the store listing, falling back from market: to
    // HTTPS only on ActivityNotFoundException.
    private fun showUpgradeDialog(message: String) {
        DialogUtils.openDialog(this@HomeActivity, "" + message, "" + getString(R.string.download), "", false,
            object : DialogUtils.OnDialogClickListener {
                override fun onPositiveButtonClick() {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                    }
                }

                override fun onNegativeButtonClick() {
                }
            })
    }

    // Listens for NOTIFY_ACTION local broadcasts and shows the order dialog on the given activity.
    // Its orderStatusDialog is separate from the activity's own, so it cancels only dialogs it
    // opened itself.
    class NotificationDialogReceiver(val homeActivity: HomeActivity) : BroadcastReceiver() {
        private var orderStatusDialog: AlertDialog? = null
        companion object {
            const val NOTIFY_ACTION = "notify.action"
        }

        /**
         * Whether to show depends on the stored flag and the stored status, read at receive time.
         * The dialog text comes from the broadcast's body extra, or "" when that extra is absent.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == NOTIFY_ACTION) {
                val orderStatus = intent.getStringExtra(EXTRA_ORDER_STATUS)
                val orderBody = intent.getStringExtra(EXTRA_ORDER_BODY)
                val isDialogShowing = Preference.readBoolean(context, "is_order_dialog_display", false)
                val storedOrderStatus = Preference.readString(context, "order_status", "Delivered")
                if (!isDialogShowing && storedOrderStatus != "Delivered") {
                    if (orderStatusDialog != null) {
                        Log.e("In Broadcast", "${orderStatusDialog?.isShowing}")
                        if (orderStatusDialog?.isShowing!!) orderStatusDialog?.cancel()
                    }
                    orderStatusDialog = DialogUtils.openDialog(homeActivity, orderBody ?: "", "" + context.getString(R.string.ok), "", false,
                        object : DialogUtils.OnDialogClickListener {
                            override fun onPositiveButtonClick() {
                                // Sets the same flag that checkNotificationDialog reads, so OK
                                // here also suppresses the dialog on a later onCreate.
                                Preference.writeBoolean(context, "is_order_dialog_display", true)
                            }

                            override fun onNegativeButtonClick() {
                            }
                        })
                }
            }
        }
    }

    /**
     * handle error response
     * @param error
     */
    fun showError(error: Throwable) {
        // Logs the message and stops the progress bar; the user sees no message.
        Log.e("ERROR", error.message ?: "")
        progress.hide()
    }

    private fun showRetrySnack(msg: String) {
        // The retry action always reruns getDetails, whichever call showed the snackbar.
        progress.getActionSnackbar(msg).setAction(getString(R.string.btn_retry)) { getDetails() }.show()
    }

    companion object {
        /**
         * Request codes for startActivityForResult; RQ_LOGIN and RQ_LOGIN_ONLY differ, so
         * onActivityResult can route the two login flows separately.
         */
        const val RQ_LOGIN = 1001
        const val RQ_LOGIN_ONLY = 1002
        const val REQ_REFESH = 1002
    }
}
