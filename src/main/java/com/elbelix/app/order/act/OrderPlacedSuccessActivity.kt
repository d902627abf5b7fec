/*
 * Thanks the user once an order has been placed: it shows the message passed in the launching
 * intent, logs one analytics event on creation, and keeps the user on the screen until OK is
 * tapped. OK returns to HomeActivity with a flag marking the return as coming from order
 * placement, then finishes this screen.
 */
package com.elbelix.app.order.act

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.firebase.analytics.FirebaseAnalytics
import com.elbelix.app.R
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.utils.Preference

import kotlinx.android.synthetic.main.activity_orderplaced_success.*

class OrderPlacedSuccessActivity : BaseActivity() {
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orderplaced_success)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // A missing "message" extra gives null, which leaves the TextView empty.
        txt_thanks.text=intent.getStringExtra("message")
        addFirebaseEvent()

        btnOk.setOnClickListener(View.OnClickListener {
            val i = Intent(this, HomeActivity::class.java)
            i.putExtra("isFromPlaceOrder", true)
            // With CLEAR_TOP and SINGLE_TOP together, an existing HomeActivity in the task has the
            // screens above it removed and receives this intent through onNewIntent instead of
            // being recreated.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
            finish()
        })
    }

    // Because super is not called, the system back action does nothing, so OK is the only way to
    // leave.
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    // Logs a SELECT_CONTENT event tagged with the stored customer id and first name.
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
            "Order Place Successfully"
        )
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }
}
