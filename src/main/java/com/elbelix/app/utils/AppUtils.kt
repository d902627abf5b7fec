/*
 * Shared UI helpers: colour-coded Snackbars (warning, error, success and a configurable action
 * bar), a runtime-permission check, a text share chooser, visibility toggles and HTML-to-Spanned
 * parsing chosen by API level. Each Snackbar helper builds a bar on the receiver View, sets its
 * background from a colour resource and makes the message text black. All helpers except
 * getActionSnackbar also show the bar.
 */
package com.elbelix.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.elbelix.app.R

object AppUtils {

    /**
     * Resolves a colour resource id to a packed ARGB int for the given context.
     */
    fun getColor(context: Context, color: Int): Int {
        return ContextCompat.getColor(context, color)
    }

}

fun View.showWarningSnackbar(msg: String) {
    Snackbar.make(this, msg, Snackbar.LENGTH_LONG).apply {
        // Inside apply, the label picks the anchor View's context rather than the Snackbar's own.
        view.setBackgroundColor(AppUtils.getColor(this@showWarningSnackbar.context, R.color.colorOrange))
        // snackbar_text is the Material library's id for the message TextView.
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.BLACK)
        show()
    }
}

fun View.showErrorSnackbar(msg: String, dismissCallback: (() -> Unit)? = null) {
    Snackbar.make(this, msg, Snackbar.LENGTH_LONG).apply {
        view.setBackgroundColor(AppUtils.getColor(this@showErrorSnackbar.context, R.color.colorReady))
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.BLACK)
        addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // This runs on every kind of dismissal, including timeout, swipe and replacement,
                // and before the base class handler.
                dismissCallback?.invoke()
                super.onDismissed(transientBottomBar, event)
            }
        })
        show()
    }
}

fun View.showErrorSnackbarLong(msg: String) {
    // LENGTH_INDEFINITE keeps the bar on screen until it is dismissed or replaced.
    Snackbar.make(this, msg, Snackbar.LENGTH_INDEFINITE).apply {
        view.setBackgroundColor(AppUtils.getColor(this@showErrorSnackbarLong.context, R.color.colorReady))
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.BLACK)
        show()
    }
}

/**
 * Not shown here. The caller is expected to attach an action and call show() on the result.
 */
fun View.getActionSnackbar(msg: String): Snackbar {
    val snack = Snackbar.make(this, msg, Snackbar.LENGTH_LONG)
    snack.setActionTextColor(AppUtils.getColor(context, R.color.colorPrimary))
    snack.view.setBackgroundColor(AppUtils.getColor(context, R.color.colorReady))
    snack.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.BLACK)
    return snack
}

fun View.showSuccessSnackbar(msg: String) {
    Snackbar.make(this, msg, Snackbar.LENGTH_SHORT).apply {
        view.setBackgroundColor(AppUtils.getColor(this@showSuccessSnackbar.context, R.color.colorGreen))
        view.findViewById<TextView>(R.id.snackbar_text).setTextColor(Color.BLACK)
        show()
    }
}

/**
 * Stops at the first permission that is not granted. An empty array returns true.
 */
fun Array<String>.hasPermissionsGranted(mMyActivity: Activity): Boolean {
    for (mPermission in this) {
        val mPermissionCheck = ActivityCompat.checkSelfPermission(mMyActivity, mPermission)
        if (mPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}

fun String.shareText(context: Context) {
    val share = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, this@shareText)
        type = "text/plain"
    }
    context.startActivity(Intent.createChooser(share, "Share"))
}

fun View.show(){
    this.visibility = View.VISIBLE
}

fun View.hide(){
    // GONE also removes the view's space from the layout, unlike invisible().
    this.visibility = View.GONE
}

fun View.invisible(){
    this.visibility = View.INVISIBLE
}

fun String.getSpannedHtmlText(): Spanned {
    // API 24+ takes the two-argument form with compact mode. Older devices use the single-argument
    // overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
    } else {
        Html.fromHtml(this)
    }
}
