/*
 * Loads and lists the signed-in customer's past orders. onCreate reads the customer id from
 * Preference, then getOrders checks connectivity and the id, shows the progress dialog, and
 * fetches orders off the main thread. The result goes to displayList, or a failure goes to
 * showError, and each of them dismisses the dialog. Opening an order starts the detail screen for
 * a result, and a RESULT_OK reply reloads the list. The Retry snackbar action also reloads it.
 */
package com.elbelix.app.order.act

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.elbelix.app.R
import com.elbelix.app.api.response.UserOrdersResponse
import com.elbelix.app.order.adapter.PastOrdersListAdapter
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.MyProgressDialog
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.getActionSnackbar
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.setDisposable
import com.elbelix.app.utils.showErrorSnackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_past_orders.*

class PastOrdersActivity : AppCompatActivity() {
    // An empty value is treated as not logged in, and getOrders prompts for login instead of
    // fetching.
    var mCust_id: String = ""
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var dialog: MyProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_past_orders)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
         // Must be set before getOrders runs, because getOrders and its callbacks call show and
         // dismiss on this lateinit field.
         dialog = MyProgressDialog(this)

        mCust_id = Preference.readString(this, Preference.ID, "")

        getOrders()
        addFirebaseEvent()
    }

    private fun addFirebaseEvent() {
        val bundle = Bundle()
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            Preference.readString(this, Preference.ID, "")
        )
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_NAME,
            Preference.readString(this, "firstname", "")
        )
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE,
            "Past Order View"
        )
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    fun openLogin() {
        recPastOrders.getActionSnackbar(getString(R.string.err_add_to_cart_login)).setAction(
            "Login"
        ) { startActivity(Intent(this@PastOrdersActivity, LoginActivity::class.java)) }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the id here does not refetch by itself. It only makes a later getOrders call
        // (Retry or returning from details) use an id saved in the meantime, for example after
        // logging in.
        mCust_id = Preference.readString(this, Preference.ID, "")
    }

    private fun getOrders() {
        // The network check comes first, so a user who is offline and logged out sees the retry
        // prompt, not the login prompt.
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            return
        }
        if (TextUtils.isEmpty(mCust_id)) {
            openLogin()
            return
        }
        dialog.show()
        // The request runs on the IO scheduler and both callbacks run on the main thread, so they
        // can update views directly.
        setDisposable(chilliApiService(this)
            .getPastOrders(mCust_id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> displayList(result) },
                { error -> showError(error) }))
    }

    private fun displayList(result: UserOrdersResponse) {
        // Comparing to true treats both a null status and a false status as failure, which shows
        // txt_error.
        if (result.status == true) {
            val adapter = PastOrdersListAdapter(result.data, this)
            recPastOrders.setLayoutManager(LinearLayoutManager(this))
            recPastOrders.setAdapter(adapter)
            recPastOrders.setNestedScrollingEnabled(false)
            // The adapter is attached before this check. Three orders show the list, while an
            // empty list hides it and shows txt_error.
            if (result.data?.isNotEmpty()!!) {
                txt_error.visibility = View.GONE
                recPastOrders.visibility = View.VISIBLE
            } else {
                txt_error.visibility = View.VISIBLE
                recPastOrders.visibility = View.GONE
            }
        } else {
            txt_error.visibility = View.VISIBLE
            recPastOrders.visibility = View.GONE
        }
        dialog.dismiss()
    }

    // Logs the failure and shows its message in an error snackbar. The dialog is dismissed both in
    // showSnack and here.
    fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        showSnack("" + error.message)
        dialog.dismiss()
    }

    fun showRetrySnack(msg: String) {
        // Retry calls getOrders again, so the connectivity and login checks run again before any
        // request.
        recPastOrders.getActionSnackbar(msg).setAction(getString(R.string.btn_retry)) {
            getOrders()
        }
            .show()
    }

    fun showSnack(msg: String) {
        recPastOrders.showErrorSnackbar(msg)
        dialog.dismiss()
    }

    // The order id travels as the "order_id" extra, and the result comes back under
    // RQ_CODE_ORDER_DETAIL.
    fun openOrderDetail(orderId: String) {
        val i = Intent(this, OrderDetailsActivity::class.java)
        i.putExtra("order_id", orderId)
        startActivityForResult(i, RQ_CODE_ORDER_DETAIL)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e(
            "onActivityResult",
            "Req $requestCode Result $resultCode Data $data"
        )
        // Only a RESULT_OK from the detail screen reloads the list. A cancelled return leaves it
        // unchanged.
        if (resultCode == RESULT_OK && requestCode == RQ_CODE_ORDER_DETAIL) {
            getOrders()
        }
    }

    companion object {
        /**
         * The value only has to match between openOrderDetail and onActivityResult.
         */
        const val RQ_CODE_ORDER_DETAIL = 147
    }
}
