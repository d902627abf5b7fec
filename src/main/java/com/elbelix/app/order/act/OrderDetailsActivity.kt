/*
 * Loads one order from the API using the id in the launching intent, fills the detail screen from
 * the response, and lets the customer cancel a placed order, dial the merchant, open the truck's
 * product page, share the app or share a PNG snapshot of the screen. onCreate calls getDetails,
 * whose result reaches displayList on the main thread; a cancel posts a request and, once the
 * server accepts it, calls getDetails again so displayList redraws the new status. displayList
 * also stores the truck id, phone and payment method in view tags, which the click handlers and
 * cancelThisOrder read later. The progress view is hidden by whichever of displayList,
 * handleCancelOrder or showError ends a request. Sharing a receipt needs storage permission; if it
 * is missing, the permission is requested and onRequestPermissionsResult runs the same capture
 * once it is granted.
 */
package com.elbelix.app.order.act

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.gson.JsonObject
import com.elbelix.app.R
import com.elbelix.app.api.response.OderDetailsResponse
import com.elbelix.app.api.response.model.Item
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.home.activities.HomeActivity
import com.elbelix.app.order.adapter.OrderItemListAdapter
import com.elbelix.app.product.act.ProductInfoActivity
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.ORDER_ID
import com.elbelix.app.utils.REMARK
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.disposable
import com.elbelix.app.utils.changeBgForOrderStatus
import com.elbelix.app.utils.getActionSnackbar
import com.elbelix.app.utils.hasPermissionsGranted
import com.elbelix.app.utils.hide
import com.elbelix.app.utils.show
import com.elbelix.app.utils.showErrorSnackbar
import com.elbelix.app.utils.shareText
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.Preference
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_order_details.*
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

class OrderDetailsActivity : BaseActivity() {

    /**
     * Set to true only in handleCancelOrder, after the server accepts a cancel.
     */
    private var isOrderChange: Boolean = false

    /**
     * Replaced in onCreate before getDetails runs. A missing extra leaves it empty, and getDetails
     * then reports an invalid id instead of calling the API.
     */
    var mOrderId = "100"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_details)

        mOrderId = intent.getStringExtra("order_id") ?: ""
        showMessageProdSucc()

        toolbar.setNavigationOnClickListener { onBackPressed() }

        getDetails()


        // The tag holds the truck id that displayList writes, and it is passed to
        // ProductInfoActivity as EXTRA_TRUCK_ID.
        txtName.setOnClickListener {
            if (!TextUtils.isEmpty("" + it.tag)) {
                val intent = Intent(this, ProductInfoActivity::class.java)
                val bundle = Bundle()
                bundle.putString(EXTRA_TRUCK_ID, "" + it.tag)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }


        // ACTION_DIAL only opens the dialer with the number filled in from the phone tag, so the
        // user still places the call.
        txtPhone.setOnClickListener {
            if (!TextUtils.isEmpty("" + it.tag)) {
                val dialogIntent = Intent(Intent.ACTION_DIAL)
                val data = Uri.parse("tel:" + it.tag)
                dialogIntent.data = data
                startActivity(dialogIntent)
            }
        }

        // The in-app review prompt appears only when the stored order count is above 2 and no
        // feedback has been recorded. For example, a count of 3 with the flag false shows it,
        // while a count of 2 does not.
        val orderCount = Preference.readInt(this, "order_count", 0)
        val addFeedback = Preference.readBoolean(this, "is_add_feedback", false)

        if (orderCount > 2 && !addFeedback) displayRatingDialog()

    }

    private lateinit var reviewManager: ReviewManager

    /**
     * Asks Play for a ReviewInfo asynchronously, then launches the review flow with it.
     * is_add_feedback is written only when the launch succeeds, so the next visit skips the
     * prompt. A failed request does nothing, and a failed launch only shows a toast, so the prompt
     * is tried again on a later visit.
     */
    private fun displayRatingDialog() {

        reviewManager = ReviewManagerFactory.create(this)
        val task = reviewManager.requestReviewFlow()
        task.addOnCompleteListener { request: Task<ReviewInfo> ->
            if (request.isSuccessful) {
                val result = request.result
                if (result != null) {
                    val launchTask = reviewManager.launchReviewFlow(this, result)
                    launchTask.addOnSuccessListener {
                        Preference.writeBoolean(this, "is_add_feedback", true)
                    }
                    launchTask.addOnFailureListener { error ->
                        Toast.makeText(
                            this,
                            error.message.toString(),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    launchTask.addOnCompleteListener {}
                }
            }
        }
    }


    /**
     * Shown only when the caller passes a "message" extra. Because the dialog cannot be cancelled,
     * the user must press OK, which just dismisses it.
     */
    private fun showMessageProdSucc() {

        if (intent.hasExtra("message")) {

            val builder = AlertDialog.Builder(this)
            with(builder)
            {
                setTitle(getString(R.string.order_succ))
                setMessage(intent.getStringExtra("message"))
                setCancelable(false)
                setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
                    dialog.cancel()
                })
                show()
            }
        }

    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing HomeActivity and removes the activities above
     * it. finish then drops this screen as well.
     */
    private fun moveHomeScreen() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("isFromPlaceOrder", true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Connectivity is checked before the id. The request runs on the io scheduler and is observed
     * on the main thread, because displayList touches views.
     */
    private fun getDetails() {
        if (isConnectedOrConnecting(this)) {
            if (!TextUtils.isEmpty(mOrderId)) {
                disposable = chilliApiService(this)
                    .getOrderDetails(mOrderId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response -> displayList(response) }, { error -> showError(error) })
            } else {
                showSnack("Invalid Order Id.")
            }
        } else {
            // The retry action calls getDetails again, so the connectivity check is repeated.
            showRetrySnack(getString(R.string.err_network))
        }
    }

    /**
     * Views are filled only when status is true. In that case data.order must be present, because
     * the fields below read it with !!. A false or null status leaves only the progress view
     * hidden.
     */
    private fun displayList(response: OderDetailsResponse?) {
        progress.visibility = View.GONE

        if (response?.status == true) {
            lin_main_containt.visibility = View.VISIBLE

            val itemListAdapter = OrderItemListAdapter(response.data?.items, this)
            val layoutManager = LinearLayoutManager(this)
            recOrderItems.layoutManager = layoutManager
            recOrderItems.adapter = itemListAdapter
            recOrderItems.isNestedScrollingEnabled = false
            recOrderItems.setHasFixedSize(false)

            txtOrderId.text = "Order #" + response.data?.order!!.id
            // Money values are formatted to two decimals in the default locale. For example, a
            // total of 12.5 becomes "$12.50".
            txt_totalPrice.text =
                "$" + String.format("%.2f", response.data?.order!!.total.toDouble())
            txt_subtotal.text =
                "$" + String.format("%.2f", response.data?.order!!.sub_total.toDouble())
            txt_tip.text = "$" + String.format("%.2f", response.data?.order!!.tip.toDouble())

            txtName.text = response.data?.order!!.truck_name
            txtName.tag = "" + response.data?.order!!.truck_id

            txtPhone.tag = response.data?.order!!.phone

            txtPhone.text = "" + response.data?.order!!.phone


            // A non-null discount is shown as a percentage of its Double text. For example, 10.0
            // becomes "10.0%".
            val discount: Double? = response.data?.order?.discount
            if (discount != null) {
                txt_offer.show()
                txt_discount.show()
                txt_discount.text = "$discount" + "%"
            }

            // "cancelled" in any letter case is shown as "Canceled". Any other status is shown as
            // sent, and a null status shows as "null".
            if (response.data?.order?.order_status?.lowercase() == "cancelled") {
                btn_status.text = "Canceled"
            } else {
                btn_status.text = "" + response.data?.order?.order_status
            }


            // The tax row is made visible only for a positive value. For zero or null, the views
            // keep whatever visibility the layout gives them.
            val tax = response.data?.order?.tax
            if (tax != null) {
                if (tax > 0) {
                    txt_tax.visibility = View.VISIBLE
                    txt_tax_value.visibility = View.VISIBLE
                    txt_tax_value.text = "$" + String.format("%.2f", tax)
                }
            }

            // Follows the same rule as tax: only a positive charge reveals the row.
            val delivery_charges = response.data?.order?.delivery_charges
            if (delivery_charges != null) {
                if (delivery_charges > 0) {
                    txt_delivery_charges.visibility = View.VISIBLE
                    txt_delivery_charge_value.visibility = View.VISIBLE
                    txt_delivery_charge_value.text =
                        "$" + String.format("%.2f", delivery_charges)
                }
            }

            // A null or empty note hides the chef note view entirely.
            if (!TextUtils.isEmpty(response.data?.order?.note)) {
                txt_chef.text = "Note: " + response.data?.order?.note
            } else {
                txt_chef.visibility = View.GONE
            }

            // A non-empty address_line1 marks an order that has an address. Only then are the
            // address block and the delivery window (from-to times from truck_setting) shown.
            if (response.data?.order?.address_line1 != null && response.data?.order?.address_line1!!.isNotEmpty()) {
                lin_address.show()
                txt_delivery_windows.text = getString(
                    R.string.delivery_window,
                    response.data?.truck_setting?.from_deliverytime + "-" + response.data?.truck_setting?.to_deliverytime
                )

                // The parts are joined as line1, city, state, line2, country, then pin code on a
                // new line. A null line2 adds an empty string, which leaves two spaces in a row.
                txt_address.text = response.data?.order!!.address_line1 + " " +
                        response.data?.order!!.city + " " +
                        response.data?.order!!.state + " " +
                        (response.data?.order!!.address_line2 ?: "") + " " +
                        response.data?.order!!.country + "" +
                        "\n" +
                        response.data?.order!!.pin_code

                if (!response.data?.order?.delivery_instructions.isNullOrEmpty()) {
                    txt_del_instruction.text =
                        response.data?.order?.delivery_instructions
                } else {
                    txt_del_instruction.hide()
                }
            } else {
                lin_address.hide()
            }

            // Server timestamps are parsed as "yyyy-MM-dd HH:mm:ss" in the default locale and
            // reformatted by toSimpleString.
            if (response.data?.order?.order_placed_time != null) {
                val sd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(
                    response.data?.order?.order_placed_time
                )
                txtOrderDateTime.text = "Order placed time: " + sd.toSimpleString()

            }
            // The wanted time prefers pickup_date and falls back to order_wanted_time only when
            // pickup_date is null.
            if (response.data?.order?.pickup_date != null) {
                val sd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(
                    response.data?.order?.pickup_date
                )

                txtOrderWantedTime.text = "Order wanted time: " + sd.toSimpleString()

            } else if (response.data?.order?.order_wanted_time != null) {
                val sd = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(
                    response.data?.order?.order_wanted_time
                )

                txtOrderWantedTime.text = "Order wanted time: " + sd.toSimpleString()
            }

            // order_paid "0" shows "Not Paid", and any other non-null value shows the payment
            // method. The tag is set either way, because cancelThisOrder checks it for "CARD".
            if (response.data?.order!!.order_paid != null) {
                txt_paid_by.visibility = View.VISIBLE
                txt_paid_by.tag = "" + response.data?.order?.payment_method
                if (response.data?.order?.order_paid == "0") {
                    txt_paid_by.text = "Not Paid"
                } else {
                    txt_paid_by.text = "Paid By : " + response.data?.order!!.payment_method

                }
            }

            if (response.data?.order?.order_rejected_remark != null && response.data?.order?.order_rejected_remark!!.isNotEmpty()) {
                txt_reject_reason.visibility = View.VISIBLE
                txt_reject_reason.text = response.data?.order?.order_rejected_remark
            }

            // When both remarks are present, the cancelled remark overwrites the rejected one,
            // because both share the same view.
            if (response.data?.order?.order_cancelled_remark != null && response.data?.order?.order_cancelled_remark!!.isNotEmpty()) {
                txt_reject_reason.visibility = View.VISIBLE
                txt_reject_reason.text = response.data?.order?.order_cancelled_remark
            }

            // Opens the receipt URL with a text/html VIEW intent. NEW_TASK starts the target in
            // its own task.
            txt_stripe_click.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.setDataAndType(
                    Uri.parse(response.data?.order?.receipt_url),
                    "text/html"
                )
                startActivity(intent)
            }

            // A status of "null" is treated like a missing one. Cancel is offered only while the
            // status is "placed" in any letter case; otherwise the cancel link is hidden.
            if (response.data?.order?.order_status != null && response.data?.order?.order_status != "null") {
                btn_status.changeBgForOrderStatus(response.data?.order?.order_status ?: "")

                if (response.data?.order?.order_status?.lowercase() == "placed") {
                    txt_cancel_order.visibility = View.VISIBLE
                    txt_cancel_order.setOnClickListener {
                        cancelThisOrder()
                    }
                } else {
                    txt_cancel_order.visibility = View.GONE
                }
            }
        }
    }

    private fun cancelThisOrder() {

        // Card payments have to be cancelled by the merchant, who arranges the refund
        if (txt_paid_by.tag != null && txt_paid_by.tag.toString() == "CARD") {
            val helpDialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
            helpDialogBuilder.setMessage("Please call the merchant to cancel the order and arrange the refund")
            helpDialogBuilder.setPositiveButton(
                "Ok",
                null
            )
            val helpDialog = helpDialogBuilder.create()
            helpDialog.show()
            return

        }

        // The confirmation dialog carries a remark field. The EditText sits inside a FrameLayout
        // so it can have left and right margins taken from activity_vertical_margin.
        val builder = AlertDialog.Builder(this)

        val et = AppCompatEditText(this)
        et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        et.hint = "Enter Remark"

        val flFrame = FrameLayout(this)
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        params.leftMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)

        et.layoutParams = params
        flFrame.addView(et)

        builder.setView(flFrame)

            .setMessage(getString(R.string.are_you_sure_you_want__))
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.cancel()
                // Hidden again by displayList after the reload, by handleCancelOrder if the cancel
                // is refused, or by showError if the request fails.
                progress.visibility = View.VISIBLE

                // The request body holds the order id, the current date from DateUtilz and the
                // typed remark. The remark is an empty string when nothing is entered.
                val map = HashMap<String, String>()
                map[ORDER_ID] = "" + mOrderId
                map[DATETIME] = "" + DateUtilz.getCurrantDate()
                map[REMARK] = "" + et.text

                disposable = chilliApiService(this)
                    .cancelOrder(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result -> handleCancelOrder(result) }, { error -> showError(error) })


            }
            .setNegativeButton(getString(R.string.no)) { dialog, _ -> dialog.cancel() }
            .create().show()
    }

    /**
     * On a true status the screen reloads through getDetails, which hides the progress in
     * displayList. On a false status the progress is hidden here and the server's message is
     * shown.
     */
    private fun handleCancelOrder(result: JsonObject?) {
        if (result != null) {
            if (result.get("status").asBoolean) {
                isOrderChange = true
                getDetails()
            } else {
                progress.visibility = View.GONE
                showSnack(result.get("message").asString)
            }
        }
    }


    /**
     * Sums item quantities and picks singular or plural. For example, quantities 1 and 2 give "3
     * Items", a single 1 gives "1 Item", and an empty list gives "0 Item".
     */
    private fun getAllItem(items: ArrayList<Item>): String {
        var count: Int = 0

        for (item in items) {
            count += item.quantity.toInt()
        }
        return if (count > 1) {
            "" + count + " Items"
        } else {
            "" + count + " Item"
        }

    }

    /**
     * A null receiver falls back to the current time. The output uses a 12-hour clock with an
     * AM/PM marker in the default locale.
     */
    private fun Date?.toSimpleString() = let {

        val date = it ?: Date()
        val format = SimpleDateFormat("MMM. dd, yyyy. hh:mm a", Locale.getDefault())
        format.format(date)
    }


    /**
     * Only logs the error and stops the progress view; the user sees no message here.
     */
    fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        progress.visibility = View.GONE
    }

    fun showRetrySnack(msg: String) {
        recPastOrders.getActionSnackbar(msg)
            .setAction(getString(R.string.btn_retry)) {
                getDetails()
            }.show()
    }

    fun showSnack(msg: String) {
        btn_status.showErrorSnackbar(msg)
    }

    /**
     * When launched with is_from_finish, back goes to HomeActivity with the stack cleared.
     * Otherwise RESULT_OK is returned to the caller.
     */
    override fun onBackPressed() {
        if (intent.hasExtra("is_from_finish")) {
            moveHomeScreen()
        } else {
            setResult(Activity.RESULT_OK)
            super.onBackPressed()
        }
    }

    /**
     * The share text is built from the stored first name (defaulting to "Guest") and the truck
     * name currently shown in txtName.
     */
    fun onShareApp(view: View) {
        getString(R.string.share_app_text, Preference.readString(this, "firstname", "Guest"), "" + txtName.text).shareText(this)

    }

    /**
     * With permission, the scroll content is captured, saved as a PNG and shared. Without it,
     * permission is requested only on API 23 and above, where requestPermissions exists.
     */
    fun onSendReceipt(view: View) {
        if (STORAGE_PERMISSIONS.hasPermissionsGranted(this)) {
            getBitmapFromView(nested, this) { bitmap: Bitmap ->
                saveImageExternal(bitmap)?.let { uri -> shareImageUri(uri) }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(STORAGE_PERMISSIONS, REQ_PERMISSION_STORAGE)
            }
        }
    }

    /**
     * Only the first permission and its result are checked. A denial does nothing, and a grant
     * runs the same capture-and-share path as onSendReceipt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISSION_STORAGE) {
            if (permissions[0] == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getBitmapFromView(nested, this) { bitmap: Bitmap ->
                        saveImageExternal(bitmap)?.let { uri -> shareImageUri(uri) }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the reply to the storage request.
         */
        const val REQ_PERMISSION_STORAGE = 1522
        val STORAGE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }


    /**
     * Shows the send button again after the capture hid it. FLAG_GRANT_READ_URI_PERMISSION lets
     * the receiving app read the FileProvider content URI.
     */
    private fun shareImageUri(uri: Uri?) {
        btn_send_receipt.visibility = View.VISIBLE

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.type = "image/png"
        startActivity(intent)
    }


    /**
     * Writes to the app-specific Pictures directory under a fixed name, so each share overwrites
     * the previous file. For PNG, the quality value is ignored because the format is lossless. The
     * authority packageName + ".provider" must match a FileProvider declared for the app. On any
     * exception the function returns null, so no share is started, and the send button is
     * restored.
     */
    private fun saveImageExternal(image: Bitmap): Uri? {
        var uri: Uri? = null
        try {
            val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "order_detail.png")
            val stream = FileOutputStream(file)
            image.compress(Bitmap.CompressFormat.PNG, 90, stream)
            stream.close()
            uri = FileProvider.getUriForFile(this, packageName + ".provider", file)
        } catch (e: Exception) {
            Log.e("Ex", "IOException while trying to write file for sharing: " + e.message)
            btn_send_receipt.visibility = View.VISIBLE

        }

        return uri
    }

    /**
     * The send button is hidden before drawing so it does not appear in the image. The size comes
     * from the scroll view's first child, so the bitmap covers the whole content height and not
     * just the visible part.
     */
    private fun getBitmapFromView(view: NestedScrollView, activity: Activity, callback: (Bitmap) -> Unit) {

        btn_send_receipt.visibility = View.GONE
        callback(getBitmapFromView(view, view.getChildAt(0).height, view.getChildAt(0).width))
    }

    /**
     * The background drawable is drawn first, or plain white when there is none, so the PNG has no
     * transparent areas behind the content. The view is then drawn on top.
     */
    private fun getBitmapFromView(view: View, totalHeight: Int, totalWidth: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background

        if (bgDrawable != null) bgDrawable.draw(canvas)
        else canvas.drawColor(Color.WHITE)

        view.draw(canvas)

        return bitmap
    }
}
