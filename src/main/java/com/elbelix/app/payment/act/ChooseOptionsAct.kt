/*
 * Runs the last checkout step for a food-truck order. It reads the cart total, tax settings,
 * tables, truck settings and pickup or delivery details from the launching intent, shows a price
 * breakdown, and lets the user choose a pickup time or a table. Both pay buttons go the same way:
 * sign-in check, validation, a server stock check, then either an immediate cash order or a trip
 * to CheckoutPaymentAct, whose result posts a card order. Prices are never stored; they are
 * recomputed from mTotalPrice, discountPercentage, taxPercentage and the selected tip view, so
 * setPrice must run after any of those change. Several asynchronous calls share two progress
 * views, and back navigation is blocked while either is visible.
 */
package com.elbelix.app.payment.act

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat

import com.google.gson.JsonObject
import com.elbelix.app.R
import com.elbelix.app.api.response.PlaceOrderResponse
import com.elbelix.app.api.response.TruckSettings
import com.elbelix.app.api.response.model.Tables
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.order.act.OrderDetailsActivity
import com.elbelix.app.pickup.model.DeliveryAddress
import com.elbelix.app.product.model.TipModel
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.*

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_choose_options.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * The chosen pickup option, table, tip and discount live partly in fields and partly in view state
 * (selection flags, tags, visibility). The order maps read that state when they are built.
 */
class ChooseOptionsAct : BaseActivity() {

    var mTotalPrice = 0.0 // total cart price
    /**
     * setTableData inserts a placeholder at index 0, so spinner position n maps straight to
     * tablelList[n] when the order map is built.
     */
    var tablelList: ArrayList<Tables>? = null // tablelist
    /**
     * getTaxPrice applies this percentage to the discounted subtotal, not to the raw cart total.
     */
    var taxPercentage = 0.0 // tax percentage

    /**
     * When this is null, both pay buttons stay visible, the delivery charge is 0, and the pickup
     * and table sections are hidden.
     */
    var truckSettings: TruckSettings? = null // truck settings
    var mOrderId = "" // order id
    /**
     * Null for self pickup or when the extra is absent; the order is then sent with address id
     * "0".
     */
    private var deliveryAddress: DeliveryAddress? = null
    var TAG = "CartConfirmActivity"
    /**
     * Holds the closing time in 24-hour "H:mm" form once onCreate has converted it;
     * enableDisableTime splits it on ':' into hour and minute.
     */
    var endTime = ""
    /**
     * Chooses between the pickup and delivery labels and decides whether a delivery charge is
     * added to the total.
     */
    private var isSelfPickup: Boolean = false
    var truck: Truck? = null
    /**
     * An empty string means no offer applies. Otherwise it is the percentage from the offers
     * response, and getDiscountPrice parses it as a Double.
     */
    var discountPercentage = ""
    /**
     * Holds the pickup or delivery date in the server's "yyyy-MM-dd HH:mm:ss" form. It is sent
     * with the order and passed on to the payment screen.
     */
    private var pickUpDate: String = ""


    /**
     * REQUEST_LOC_REQUEST_CODE serves both the location permission request and the login screen
     * result. ACTION_MOVE_TRUCK_SCREEN is the action of the result intent set when the user leaves
     * for the menu.
     */
    companion object {
        const val ACTION_MOVE_TRUCK_SCREEN = "action_truck"
        const val REQUEST_LOC_REQUEST_CODE = 1001
        const val REQ_CODE_PAYMENT = 1003
    }

    /**
     * The extras are read first on purpose: checkPaymentButton needs truckSettings,
     * enableDisableTime needs endTime, and setAddresses needs isSelfPickup and the address.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_options)

        isSelfPickup = intent.getBooleanExtra(EXTRA_SELF_PICKUP, false)
        mOrderId = intent.getStringExtra("order_id") ?: ""
        mTruckId = intent.getStringExtra("truck_id") ?: ""
        if (intent.hasExtra(EXTRA_ADDRESS)) {
            deliveryAddress = intent.getSerializableExtra(EXTRA_ADDRESS) as DeliveryAddress
        }
        mTruckStripeId = intent.getStringExtra(EXTRA_TRUCK_STRIPE_ID) ?: ""
        taxStatus = intent?.getIntExtra(EXTRA_TAX_STATUS, 0) ?: 0
        taxPercentage = intent?.getDoubleExtra(EXTRA_TAX_PERCENTAGE, 0.0) ?: 0.0
        // The table list is kept as a mutable ArrayList because setTableData renames its entries
        // and inserts a placeholder.
        tablelList = intent?.getSerializableExtra(EXTRA_TABLE_LIST) as ArrayList<Tables>
        truckSettings = intent?.getSerializableExtra(EXTRA_TRUCK_SETTING) as TruckSettings?
        truck = intent?.getSerializableExtra(EXTRA_TRUCK_DATA) as Truck?
        endTime = intent.getStringExtra("operating_time")?.split("TO")?.get(1)?.trim() ?: ""
        // The text after "TO" is trimmed, parsed with "hh:mma" and reformatted as "H:mm". For
        // example, "10:00AM TO 09:30PM" yields "09:30PM", which becomes "21:30".
        var date = SimpleDateFormat("hh:mma", Locale.ENGLISH).parse(endTime)
        endTime = SimpleDateFormat("H:mm", Locale.ENGLISH).format(date)
        Log.e("End Time", "24 hours " + endTime)
        // Called before the total is read because it only depends on truckSettings, which is
        // already set.
        checkPaymentButton()

        mTotalPrice = intent.getStringExtra("total_price")?.toDouble() ?: 0.0
        // An empty customer id means the user is not signed in. Both pay buttons then show a
        // sign-in prompt instead of ordering.
        mCust_id = Preference.readString(this, Preference.ID, "")
        // For a signed-in user whose truck has favourite 0, the favourite box starts checked.
        // placeOrder then sends a favouriteTruck call ahead of the order.
        if (truck?.favourite == 0 && mCust_id.isNotEmpty())
            check_fav.isChecked = true
        // Runs before the radio listener is attached, so options past closing time are already
        // disabled when the user first sees them.
        enableDisableTime()
        onCheckedChange()

        // The cash path: the stock check runs with the default isForPay of 0, so a passing check
        // leads to placeOrder without payment data.
        btnSubmit.setOnClickListener {
            if (mCust_id.isEmpty()) {
                openLogin()
            } else {
                if (isValidForCheckStock()) {
                    checkInStockItem()
                }
            }
        }
        // The card path: isForPay 1 sends a passing stock check on to CheckoutPaymentAct instead
        // of placing the order here.
        btnPay.setOnClickListener {
            if (mCust_id.isEmpty()) {
                openLogin()
            } else {

                if (isValidForCheckStock()) {
                    checkInStockItem(1)
                }
            }
        }

        // getTipPrice reads these selection flags in order, so exactly one of the five views
        // should be selected. The third preset is the starting tip.
        txt_one.setSelected(false)
        txt_two.setSelected(false)
        txt_third.setSelected(true)
        txt_four.setSelected(false)
        txt_no.setSelected(false)
        // Each preset click selects itself, clears the other four and redraws the prices with the
        // new tip.
        txt_one.setOnClickListener {
            txt_one.setSelected(true)
            txt_two.setSelected(false)
            txt_third.setSelected(false)
            txt_four.setSelected(false)
            txt_no.setSelected(false)
            setPrice()
        }
        txt_two.setOnClickListener {
            txt_two.setSelected(true)
            txt_one.setSelected(false)
            txt_third.setSelected(false)
            txt_four.setSelected(false)
            txt_no.setSelected(false)
            setPrice()
        }
        txt_third.setOnClickListener {
            txt_third.setSelected(true)
            txt_two.setSelected(false)
            txt_one.setSelected(false)
            txt_four.setSelected(false)
            txt_no.setSelected(false)
            setPrice()
        }
        txt_four.setOnClickListener {
            txt_four.setSelected(true)
            txt_third.setSelected(false)
            txt_two.setSelected(false)
            txt_one.setSelected(false)
            txt_no.setSelected(false)
            txt_no.setSelected(false)
            setPrice()
        }
        // The custom tip view only becomes selected after a valid value is entered in the dialog;
        // cancelling keeps the previous tip.
        txt_no.setOnClickListener {
            openCustomTipDialog()
        }
        txt_future_date.setOnClickListener {
            showDateTimePicker()
        }
        // The stored latitude and longitude are later sent with the order; without permission, the
        // preference defaults of "0.0" are sent.
        locationPermission()
        setTableData()
        getOffers()
        getTipData()
        setAddresses()
    }

    /**
     * Fills the order-type, date, address and instruction labels. For self pickup, only the type
     * and date are shown.
     */
    private fun setAddresses() {
         // Rewrites "MM-dd-yyyy hh:mm a" into the "yyyy-MM-dd HH:mm:ss" form that is sent with the
         // order, so a time part of "02:15 PM" becomes "14:15:00". The labels below show the
         // original text.
         // A delivery date comes as "MM-dd-yyyy".
         pickUpDate = DateUtilz.changeDateFormat(if (isSelfPickup) "MM-dd-yyyy hh:mm a" else "MM-dd-yyyy","yyyy-MM-dd HH:mm:ss",intent.getStringExtra(EXTRA_PICK_UP_DATE).toString())

        // The date labels show the date extra exactly as received; only pickUpDate holds the
        // converted form.
        if (isSelfPickup) {
            txt_delivery_type.text = getString(R.string.order_type_param, "Self Pickup").getSpannedHtmlText()

            txt_delivery_date.text =
                getString(
                    R.string.pickup_date_param,
                    intent
                        .getStringExtra(EXTRA_PICK_UP_DATE).toString()
                ).getSpannedHtmlText()
        } else {
            txt_delivery_type.text = getString(R.string.order_type_param, "Home Delivery").getSpannedHtmlText()
            // When deliveryAddress is null, the delivery labels keep their layout text.
            deliveryAddress?.let {
                txt_delivery_address.text = getString(
                    R.string.delivery_address_param,
                    "" + it.full_name.getProperString() + "\n" +
                            it.address_line1 + " " + it.city + " " +
                            it.state + " " + it.address_line2.getProperString() + " " + it.country + " " +
                            it.pin_code + " " + it.landmark.getProperString() + "\n" +
                            it.contact_no.getProperString()

                ).getSpannedHtmlText()
                txt_delivery_date.text =
                    getString(
                        R.string.delivery_date_param,
                        intent
                            .getStringExtra(EXTRA_PICK_UP_DATE).toString()
                    ).getSpannedHtmlText()

                // The instruction label is only written when instructions exist.
                if (it.delivery_instructions != null)
                    txt_delivery_instruction.text = getString(
                        R.string.delivery_instruction_param,
                        it.delivery_instructions.toString()
                    ).getSpannedHtmlText()
            }
        }
    }

    /**
     * Loads the truck's four preset tip percentages. On error only the progress frame is hidden,
     * and the tip views keep whatever text and tags they had.
     */
    private fun getTipData() {
        frame_progress.show()
        setDisposable(
            chilliApiService(this).getTipData("" + mTruckId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    updateTipData(it)
                }, {
                    frame_progress.hide()
                })
        )
    }

    /**
     * The text gets a percent sign, while the tag keeps the bare number that getTipPrice parses
     * with toInt. For example, tip_one 10 gives text "10%" and tag "10". setPrice then redraws the
     * breakdown with the new percentages.
     */
    private fun updateTipData(tipModel: TipModel?) {
        frame_progress.hide()
        if (tipModel != null) {
            txt_one.text = "" + tipModel.data.tip_one + "%"
            txt_one.tag = "" + tipModel.data.tip_one
            txt_two.text = "" + tipModel.data.tip_two + "%"
            txt_two.tag = "" + tipModel.data.tip_two
            txt_third.text = "" + tipModel.data.tip_three + "%"
            txt_third.tag = "" + tipModel.data.tip_three
            txt_four.text = "" + tipModel.data.tip_four + "%"
            txt_four.tag = "" + tipModel.data.tip_four
            setPrice()

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // The toolbar up button goes through onBackPressed, so the block while an order is
            // processing also applies here.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Resets the cash button label, which a table selection may have changed to pay later. Each
     * button is shown unless its setting is exactly 0, so missing settings show both.
     */
    private fun checkPaymentButton() {
        btnSubmit.text = getString(R.string.pay_by_cash_at_foodtruck)
        if (truckSettings?.accept_card_at_customer_app == 0) {
            btnPay.hide()
        } else {
            btnPay.show()
        }

        if (truckSettings?.accept_cash_at_customer_app == 0) {
            btnSubmit.hide()
        } else {
            btnSubmit.show()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setPrice() {
        txt_total_price_pay.text = "$" + String.format("%.2f", mTotalPrice)
        // The discount row is shown once an offer arrives and is never hidden again here.
        if (discountPercentage != "") {
            frame_disc.show()
            txt_discount.text = "$discountPercentage" + "%"

        }
        if (!isSelfPickup) {
            frame_delivery_charges.show()
            var charge = truckSettings?.min_delivery_charge ?: 0.0
            // Matches getDeliveryCharges: a total of 100.00 shows the minimum charge, while 100.01
            // shows free.
            if (mTotalPrice>100) {
                txt_delivery_charge.text = "" +getString(R.string.free)
            } else {
                txt_delivery_charge.text = "$" + "${String.format("%.2f", charge)}"

            }
        }


        val tipPrice = getTipPrice()
        // The tip row is hidden when the tip works out to 0, for example a custom tip of "0".
        if (tipPrice > 0) {
            frame_tip.visibility = View.VISIBLE
            txt_tip.text = "$" + "${String.format("%.2f", tipPrice)}"
        } else {
            frame_tip.visibility = View.GONE
        }

        txt_amount.text = "$" + "${String.format("%.2f", getTotalPrice())}"
        // The tax row only appears when taxStatus is 1. getTaxPrice already returns a two-decimal
        // string, so no further formatting is needed.
        if (taxStatus == 1) {
            frame_tax.visibility = View.VISIBLE
            txt_tax.text = "$" + "${getTaxPrice()}"
        }
    }

    /**
     * Chains a date dialog into a time dialog. Only the time callback writes txt_future_date, and
     * cancelling either dialog resets the pickup radios through clearAfterCancelFromDatePicker.
     */
    private fun showDateTimePicker() {
        val currentDate = Calendar.getInstance()
        val date = Calendar.getInstance()
        DatePickerDialog(
            this, { _, year, monthOfYear, dayOfMonth ->
                date.set(year, monthOfYear, dayOfMonth)


                // The time dialog is created inside the date callback, so it only opens once a
                // date is chosen. It starts at the current time in 12-hour mode.
                val timePicker = TimePickerDialog(this, { _, hourOfDay, minute ->
                    date.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    date.set(Calendar.MINUTE, minute)
                    // Making the label visible is what tells the order maps to send
                    // ORDER_WANTED_TIME. The "MM-dd-yyyy hh:mm a" text is what changeDateFormat
                    // later converts back to server form.
                    txt_future_date.visibility = View.VISIBLE
                    txt_future_date.text = DateUtilz.dateFormat(date.time, "MM-dd-yyyy hh:mm a")
                    Log.e(
                        "ConvertDate", "" + DateUtilz.changeDateFormat(
                            "MM-dd-yyyy hh:mm a",
                            "yyyy-MM-dd HH:mm:ss",
                            txt_future_date.text.toString()
                        )
                    )

                    // A future order may narrow the payment methods. These lines only hide
                    // buttons; checkPaymentButton restores them when another option is chosen or
                    // the picker is cancelled.
                    if (truckSettings?.accept_card_future_order == 0) {
                        btnPay.hide()
                    }
                    if (truckSettings?.accept_cash_future_order == 0) {
                        btnSubmit.hide()
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false)

                timePicker.setOnCancelListener {
                    clearAfterCancelFromDatePicker()
                }
                timePicker.show()
            }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)).apply {
            // Setting minDate one second before now keeps today selectable while blocking earlier
            // days. Past times on today are rejected later by isValidForCheckStock.
            datePicker.minDate = System.currentTimeMillis() - 1000
            setOnCancelListener {
                clearAfterCancelFromDatePicker()
            }
            show()
        }
    }

    /**
     * The listener is detached before clearCheck, so clearing does not fire the radio callback
     * that resets the table spinner. It is reattached afterwards, and the pickup minutes return to
     * "0".
     */
    private fun clearAfterCancelFromDatePicker() {
        mPickupOption = "0"
        radioGroup.setOnCheckedChangeListener(null)
        radioGroup.clearCheck()
        onCheckedChange()
        checkPaymentButton()
    }

    /**
     * Any error is swallowed, so the order simply proceeds without a discount.
     */
    private fun getOffers() {
        val map = HashMap<String, String>()
        map[TRUCK_ID] = mTruckId
        map[CUSTOMER_ID] = mCust_id
        map[DATE] = DateUtilz.getCurrantDate()
        setDisposable(
            chilliApiService(this).getOffers(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleOffers(it)
                }, {
                })
        )
    }

    /**
     * Takes the discount percentage and keeps the offer id in txt_discount.tag, where both order
     * maps read it. For example, discount "10" on a 50.00 cart later gives a 5.00 discount.
     */
    private fun handleOffers(result: JsonObject?) {
        Log.e("offer", "" + result)

        if (result != null) {
            var data = result.get("data").asJsonObject
            if (data.get("discount").asString != null) {
                discountPercentage = data.get("discount").asString
                txt_discount.tag = "" + data.get("offer_id").asInt
                setPrice()

            }
        }
    }

    /**
     * The snackbar action opens LoginActivity with REQUEST_LOC_REQUEST_CODE. onActivityResult then
     * reads the new customer id and calls updateOrder.
     */
    private fun openLogin() {
        btnSubmit.getActionSnackbar(
            getString(R.string.err_plz_sign_in_place_order)
        )
            .setAction(getString(R.string.sign_in)) {
                startActivityForResult(Intent(this, LoginActivity::class.java), REQUEST_LOC_REQUEST_CODE)
            }
            .show()
    }


    /**
     * Input is limited to digits and at most two characters, so accepted values run from 0 to 99.
     */
    private fun openCustomTipDialog() {
        val editText = AppCompatEditText(this).apply {
            hint = "Enter Tip 0 to 100 Percent"
            filters = arrayOf(InputFilter.LengthFilter(2))
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutParams =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
                    rightMargin = resources.getDimensionPixelSize(R.dimen.activity_vertical_margin)
                }
        }
        val alertDialog = AlertDialog.Builder(this).apply {
            val frameLayout = FrameLayout(context).apply {
                addView(editText)
            }
            // The positive button is built with a null listener and gets its real listener after
            // show(). This lets an invalid entry show a toast without dismissing the dialog.
            setView(frameLayout)


            // Because the dialog cannot be cancelled, it only closes through its two buttons.
            setCancelable(false)
            setMessage("Please enter Tip Amount Percentage")
                .setPositiveButton(getString(R.string.yes), null)
                .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.apply {
                        hideSoftInputFromWindow(editText.windowToken, 0)
                    }
                    dialog.cancel()
                }
        }.create()
        alertDialog.show()
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (editText.text.isNullOrEmpty() || editText.text.toString().toDouble() > 100) {
                Toast.makeText(this, "Please enter valid percentage amount", Toast.LENGTH_SHORT).show()
            } else {
                val inputManager: InputMethodManager? =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

                inputManager?.apply {
                    hideSoftInputFromWindow(editText.windowToken, 0)
                }
                alertDialog.cancel()
                txt_no.tag = editText.text.toString()
                txt_no.text = "${editText.text.toString()}%"
                txt_one.setSelected(false)
                txt_two.setSelected(false)
                txt_third.setSelected(false)
                txt_four.setSelected(false)
                txt_no.setSelected(true)
                setPrice()
            }
        }
    }

    /**
     * The pickup section is hidden when pickup_options is 0 or missing. The table section is
     * hidden when there are no tables or service_tables is 0 or missing.
     */
    private fun setTableData() {

        if ((truckSettings?.pickup_options ?: 0) == 0) {
            lin_pick_order.visibility = View.GONE
        }
        if (tablelList.isNullOrEmpty() || (truckSettings?.service_tables ?: 0) == 0) {
            lin_table_options.visibility = View.GONE
        } else {
            tablelList?.forEach {
                // Prefixes each table name with the tables string. The same prefixed name is later
                // sent as servicetable_name.
                it.name = getString(R.string.tables) + " " + it.name
            }
            // The placeholder has id -1 and sits at index 0, so position 0 means no table is
            // chosen.
            tablelList?.add(0, Tables(-1, "Select Your Table No"))
            table_spinner.adapter = SpinAdapter(this, R.layout.spinner, tablelList!!)
            table_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Choosing a table clears the pickup radios, detaching the listener first so
                    // the clear does not reset the spinner back to 0. The cash button then reads
                    // pay later, which keeps table and pickup choices mutually exclusive.
                    if (position != 0) {
                        mPickupOption = "0"
                        radioGroup.setOnCheckedChangeListener(null)
                        radioGroup.clearCheck()
                        onCheckedChange()
                        btnSubmit.text = getString(R.string.pay_later)
                    } else {
                        // Going back to the placeholder restores the cash label.
                        btnSubmit.text = getString(R.string.pay_by_cash_at_foodtruck)
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }

        }
    }

    var mPickupOption = "0" // minutes until pickup: "0", "30" or "45"
    /**
     * A value of 1 adds tax to the total and sends it with the order; it comes from
     * EXTRA_TAX_STATUS.
     */
    var taxStatus: Int = 0


    /**
     * Any radio choice first resets the table spinner to its placeholder. The 30, 45 and now
     * options set the minutes, hide the future date and restore the payment buttons. The date
     * option opens the picker and leaves mPickupOption unchanged.
     */
    fun onCheckedChange() {
        radioGroup?.setOnCheckedChangeListener { _, checkedId ->
            table_spinner.setSelection(0, true)

            when (checkedId) {
                R.id.radio_30 -> {
                    txt_future_date.hide()
                    mPickupOption = "30"
                    checkPaymentButton()

                }
                R.id.radio_45 -> {
                    mPickupOption = "45"
                    txt_future_date.hide()
                    checkPaymentButton()

                }
                R.id.radio_now -> {
                    mPickupOption = "0"
                    txt_future_date.hide()
                    checkPaymentButton()

                }
                R.id.radio_select_date_time -> {
                    showDateTimePicker()
                }
            }
        }
    }

    /**
     * An empty value means a guest; mTruckId and mTruckStripeId come from the extras and are
     * passed on to the server and the payment screen.
     */
    var mCust_id = ""
    var mTruckId = ""
    var mTruckStripeId = ""

    /**
     * Builds today's closing time from endTime and compares it with now plus 30 minutes, now plus
     * 45 minutes, and now. With endTime "21:30" and now 20:50: 21:20 is fine, but 21:35 disables
     * only the 45 option. At 21:40, all three options are disabled.
     */
    private fun enableDisableTime() {
        val cal = Calendar.getInstance()
        cal.set(
            Calendar.HOUR_OF_DAY,
            endTime.split(":").get(0).toInt()
        )  // set hour to last hour
        cal.set(Calendar.MINUTE, endTime.split(":").get(1).toInt())
        var mcurrentTime = Calendar.getInstance()
        mcurrentTime.add(Calendar.MINUTE, 30)
        Log.e("End Time", "" + cal.time + "  Time " + cal.timeInMillis)
        Log.e("Add 30 Time", "" + mcurrentTime.time + "  Time " + mcurrentTime.timeInMillis)
        if (mcurrentTime.timeInMillis > cal.timeInMillis) {
            radio_30.isEnabled = false
            radio_45.isEnabled = false
        }
        // Adding 15 to the already shifted time gives now plus 45 minutes.
        mcurrentTime.add(Calendar.MINUTE, 15)
        Log.e("Add 45 Time", "" + mcurrentTime.time + "  Time " + mcurrentTime.timeInMillis)
        if (mcurrentTime.timeInMillis > cal.timeInMillis) {
            radio_45.isEnabled = false
        }
        // A fresh instance is needed here because the earlier one was moved forward by 45 minutes.
        mcurrentTime = Calendar.getInstance()
        if (mcurrentTime.timeInMillis > cal.timeInMillis) {
            radio_now.isEnabled = false
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a denied result for the location request code is handled here.
        if (requestCode == REQUEST_LOC_REQUEST_CODE && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // When neither permission may show a rationale, the user is sent to system settings.
            // Otherwise a snackbar offers to request the permissions again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {

                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    btnSubmit.showErrorSnackbarLong(
                        "Goto Settings > Apps > TruckBites > Permissions and allow Location permission."
                    )
                } else showSnack("Sorry! Location not found.")
            } else
                btnSubmit.getActionSnackbar(
                    getString(R.string.turn_on_service_place_order)
                )
                    .setAction(getString(R.string.allow)) {
                        locationPermission()
                    }
                    .show()
        }


    }

    @SuppressLint("MissingPermission")
    private fun locationPermission() {
        val permissions = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        if (permissions.any { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_LOC_REQUEST_CODE)
            return
        }
        val location = locationManager?.getProviders(true)?.mapNotNull { locationManager?.getLastKnownLocation(it) }?.firstOrNull() ?: return
        Preference.writeString(this, "lat", "" + location.latitude)
        Preference.writeString(this, "lng", "" + location.longitude)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("TAG", "onActivityResult  $requestCode   $resultCode data $data")
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_LOC_REQUEST_CODE -> {
                    // After sign-in, the stored customer id replaces the empty one, and
                    // updateOrder links the existing order to that customer.
                    val custid = Preference.readString(this, Preference.ID, "")
                    if (custid.isNotEmpty()) {
                        mCust_id = custid
                        if (truck?.favourite == 0)
                            check_fav.isChecked = true
                        updateOrder()
                    }
                }
                REQ_CODE_PAYMENT -> {
                    // A successful payment places the order with the returned payment data, which
                    // makes placeOrder mark it as paid by card.
                    if (data != null) {
                        val msg = getString(R.string.payment_succ)
                        showSnack(msg)
                        placeOrder(data.getStringExtra(EXTRA_PAYMENT_DATA) ?: "")
                    }
                }
            }
        }
    }

    /**
     * Sends the order id with the now-known customer id. On success the loader is just hidden;
     * without a network a retry snackbar is shown.
     */
    private fun updateOrder() {
        if (isConnectedOrConnecting(this)) {
            showLoader(true)
            val map = HashMap<String, String>()
            map[ORDER_ID] = mOrderId
            map[CUSTOMER_ID] = mCust_id
            setDisposable(
                chilliApiService(this).updateOrder(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        showLoader(false)

                    },
                        { showError(it) }
                    )
            )

        } else {
            showRetrySnack(getString(R.string.err_network))
        }
    }

    /**
     * Builds the order fields for the payment screen, passed as EXTRA_PLACE_DATA. It carries the
     * same fields as placeOrder except tax and payment details, so the two must be changed
     * together.
     */
    private fun getPlaceOrderMap(): HashMap<String, String> {

        val map = HashMap<String, String>()
        map[CUSTOMER_ID] = mCust_id
        map[TRUCK_ID] = mTruckId
        map[ORDER_ID] = mOrderId
        map[PICKUP_DATE] = pickUpDate
        if (deliveryAddress != null) {
            map[ADDRESS_ID] = deliveryAddress!!.id.toString()
        } else {
            map[ADDRESS_ID] = "0"
        }

        // With a table chosen, its id and name come from the list at the spinner position, and the
        // pickup option is forced to "0". Position -1 is the spinner's no-selection value.
        if (table_spinner.selectedItemPosition != 0 && table_spinner.selectedItemPosition != -1) {
            map["servicetable_id"] = "" + tablelList!![table_spinner.selectedItemPosition].id
            map["servicetable_name"] = "" + tablelList!![table_spinner.selectedItemPosition].name
            map[PICKUP_OPTION] = "0"
        } else {
            map["servicetable_id"] = "0"
            map["servicetable_name"] = "Pickup Order"
            map[PICKUP_OPTION] = mPickupOption
            // The wanted time is only sent while the future-date label is visible; it is converted
            // from the label's format to the server format.
            if (txt_future_date.isShown) {
                map[ORDER_WANTED_TIME] =
                    DateUtilz.changeDateFormat(
                        "MM-dd-yyyy hh:mm a",
                        "yyyy-MM-dd HH:mm:ss",
                        txt_future_date.text.toString()
                    )

            }
        }
        // Offer fields are sent only when an offer was loaded.
        if (discountPercentage != "") {
            map[DISCOUNT] = discountPercentage
            map[OFFER_ID] = txt_discount.tag.toString()
            map[APPLY_OFFER_STATUS] = "1"
        }
        if (!isSelfPickup)
            map[DELIVERY_CHARGE] = "" + getDeliveryCharges()


        map[NOTE] = etRequest.text.toString()
        map[TIP] = String.format("%.2f", getTipPrice())
        // The subtotal sent is the raw cart total before discount; a 50.00 cart is sent as "50.0".
        map[SUB_TOTAL] = "" + mTotalPrice
        map[DATETIME] = "" + DateUtilz.getCurrantDate()

        map[TOTAL] = "${String.format("%.2f", getTotalPrice())}"
        // Falls back to "0.0" when locationPermission never stored a location.
        map["lat"] = Preference.readString(this, "lat", "0.0")
        map["long"] = Preference.readString(this, "lng", "0.0")
        return map
    }

    /**
     * An empty paymentData means a cash order. A non-empty value, from CheckoutPaymentAct, marks
     * the order paid by card.
     */
    private fun placeOrder(paymentData: String = "") {
        if (!isConnectedOrConnecting(this)) {
            showLoader(false)
            showRetrySnack(getString(R.string.err_network))
        } else {

            frame_progress.show()
            showLoader(true)

            val map = HashMap<String, String>()
            map[CUSTOMER_ID] = mCust_id
            map[TRUCK_ID] = mTruckId
            map[ORDER_ID] = mOrderId
            map[PICKUP_DATE] = pickUpDate
            if (deliveryAddress != null) {
                map[ADDRESS_ID] = deliveryAddress!!.id.toString()
            } else {
                map[ADDRESS_ID] = "0"
            }

            if (table_spinner.selectedItemPosition != 0 && table_spinner.selectedItemPosition != -1) {
                map["servicetable_id"] = "" + tablelList!![table_spinner.selectedItemPosition].id
                map["servicetable_name"] = "" + tablelList!![table_spinner.selectedItemPosition].name
                map[PICKUP_OPTION] = "0"
            } else {
                map["servicetable_id"] = "0"
                map["servicetable_name"] = "Pickup Order"
                map[PICKUP_OPTION] = mPickupOption
                if (txt_future_date.isShown) {
                    map[ORDER_WANTED_TIME] =
                        DateUtilz.changeDateFormat(
                            "MM-dd-yyyy hh:mm a",
                            "yyyy-MM-dd HH:mm:ss",
                            txt_future_date.text.toString()
                        )

                }
            }
            if ("" == "") {
                map[NOTE] = etRequest.text.toString()

            } else {
                if (etRequest.text.isNullOrBlank()) {
                    map[NOTE] = ""
                } else {
                    map[NOTE] = "-" + etRequest.text
                }
            }
            map[TIP] = String.format("%.2f", getTipPrice())
            // The tax amount is only sent when taxStatus is 1, matching what setPrice shows.
            if (taxStatus == 1) {
                map[TAX] = "${getTaxPrice()}"
            }
            if (discountPercentage != "") {
                map[DISCOUNT] = discountPercentage
                map[OFFER_ID] = txt_discount.tag.toString()
                map[APPLY_OFFER_STATUS] = "1"
            }
            if (!isSelfPickup) {
                map[DELIVERY_CHARGE] = "" + getDeliveryCharges()
            }
            map[SUB_TOTAL] = "" + mTotalPrice
            map[DATETIME] = "" + DateUtilz.getCurrantDate()
            map[TOTAL] = "${String.format("%.2f", getTotalPrice())}"
            map["lat"] = Preference.readString(this, "lat", "0.0")
            map["long"] = Preference.readString(this, "lng", "0.0")
            if (paymentData.isNotEmpty()) {
                map[PAYMENT_SUCC] = "$paymentData"
                map[ORDER_PAID] = "1"
                map[PAYMENT_METHOD] = "CARD"

            } else {
                map[PAYMENT_METHOD] = "CASH"
                map[ORDER_PAID] = "0"
            }
            Log.e("PLace Order", "" + map)

            // With favourite checked, favouriteTruck runs first and flatMap posts the order only
            // after it emits. An error in either call goes to showError, and placeOrderSuccess
            // runs on the main thread inside map.
            if (check_fav.isChecked) {
                val fav = HashMap<String, String>().apply {
                    put(CUSTOMER_ID, mCust_id)
                    put(TRUCK_ID, truck!!.id)
                    put(UN_FAVOURITE, "1")
                }

                setDisposable(
                    chilliApiService(this).favouriteTruck(fav)
                        .subscribeOn(Schedulers.io())
                        .flatMap {
                            chilliApiService(this).placeOrder(map)
                        }.observeOn(AndroidSchedulers.mainThread())
                        .map {
                            placeOrderSuccess(it)
                        }.subscribe({

                        },
                            { showError(it) }
                        )

                )

            } else {
                setDisposable(
                    chilliApiService(this).placeOrder(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            placeOrderSuccess(it)
                        },
                            { showError(it) }
                        )
                )
            }

        }
    }

    /**
     * Only controls the inner progress view; frame_progress is shown and hidden separately.
     */
    private fun showLoader(isShow: Boolean) {
        if (isShow) {
            progress.visibility = View.VISIBLE
        } else {
            progress.visibility = View.GONE
        }
    }


    /**
     * When both sections are visible, either a pickup radio or a table must be chosen. Each
     * section shown alone is checked by itself, and when neither is shown the check passes.
     */
    private fun isValidForCheckStock(): Boolean {
        if (lin_pick_order.isShown && lin_table_options.isShown) {
            if (radioGroup.checkedRadioButtonId == -1 && (table_spinner.selectedItemPosition == 0 || table_spinner.selectedItemPosition == -1
                        )
            ) {
                showSnack("Please choose Pickup option")
                return false
            } else if (radio_select_date_time.isChecked) {
                // Rejects a chosen time that is already past, for example an earlier hour today or
                // a time that elapsed while the screen was open.
                if (Date().after(DateUtilz.dateParse(txt_future_date.text.toString()))) {
                    showSnack("Please select future date")
                    return false
                }
            }
        } else {
            if (lin_pick_order.isShown && radioGroup.checkedRadioButtonId == -1) {
                showSnack("Please choose Pickup option")
                return false
            } else if (lin_pick_order.isShown && radio_select_date_time.isChecked) {
                if (Date().after(DateUtilz.dateParse(txt_future_date.text.toString()))) {
                    showSnack("Please select future date")
                    return false
                }
            } else if (lin_table_options.isShown && (table_spinner.selectedItemPosition == 0 || table_spinner.selectedItemPosition == -1)
            ) {
                showSnack("Please select table no")
                return false
            }
        }

        return true
    }

    /**
     * Asks the server about stock for the whole order. isForPay, 0 for cash and 1 for card, is
     * carried into stockItemSuccess.
     */
    private fun checkInStockItem(isForPay: Int = 0) {
        showLoader(true)
        val map = HashMap<String, String>()
        map[ORDER_ID] = mOrderId
        Log.e("Order", "" + map)
        setDisposable(
            chilliApiService(this).getItemStock(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { stockItemSuccess(it, isForPay) }
                ) { showError(it) }
        )

    }

    /**
     * A true status goes straight on to validateAndPlaceOrder. A false status with item_count 0
     * forces a return to the menu; a positive count still lets the user continue. Without
     * item_count, only the message is shown.
     */
    private fun stockItemSuccess(result: JsonObject, isForPay: Int) {

        Log.e("Status", "" + result)
        var status = result.get("status")?.asBoolean!!
        if (!status) {
            showLoader(false)
            if (result.get("data").asJsonObject.has("item_count")) {
                if (result.get("data").asJsonObject.get("item_count")?.asInt == 0)
                    showMinStockDialog(result.get("message")?.asString ?: "", true, isForPay)

                if (result.get("data").asJsonObject.get("item_count")?.asInt!! > 0)
                    showMinStockDialog(result.get("message")?.asString ?: "", false, isForPay)

            } else {
                showSnack("" + result.get("message")?.asString)
            }

        } else {
            validateAndPlaceOrder(isForPay)
        }
    }

    /**
     * For cash, deliveries whose discounted subtotal exceeds the maximum cash amount are stopped:
     * a maximum of 50 with a subtotal of 60 shows the limit. For card, subtotals below the minimum
     * card amount are stopped. Otherwise the order goes to CheckoutPaymentAct, which reports back
     * under REQ_CODE_PAYMENT.
     */
    private fun validateAndPlaceOrder(isForPay: Int) {
        if (isForPay == 0) {
            if (truckSettings?.max_cash_amount_at_customer_app != null && truckSettings?.max_cash_amount_at_customer_app!! < getSubTotalAmount() && !isSelfPickup) {
                showLoader(false)
                showSnack("${getString(
                    R.string.pay_at_merchant_orders_are_limit_val,
                    "${String.format("%.2f", truckSettings?.max_cash_amount_at_customer_app!!.toDouble())}"
                ) }")
                return
            }
            placeOrder()
        } else {
            showLoader(false)
            if (truckSettings?.min_card_amount_at_customer_app != null && truckSettings?.min_card_amount_at_customer_app!! > getSubTotalAmount()) {
                showSnack("${getString(
                    R.string.pay_by_card_orders_are_limit_val,
                    "${String.format("%.2f", truckSettings?.min_card_amount_at_customer_app!!.toDouble())}"
                ) }")
                return
            }
            if (check_fav.isChecked)
                // The truck passed to the payment screen carries the favourite choice as flag 1.
                truck?.favourite = 1
            Intent(this, CheckoutPaymentAct::class.java).apply {
                putExtra(EXTRA_ORDER_ID, "" + mOrderId)
                putExtra(EXTRA_TRUCK_ID, "" + mTruckId)
                putExtra(EXTRA_PICK_UP_DATE, pickUpDate)
                deliveryAddress?.apply {
                    putExtra(EXTRA_ADDRESS_ID, deliveryAddress?.id.toString())
                } ?: run {
                    putExtra(EXTRA_ADDRESS_ID, "0")

                }
                putExtra(EXTRA_TRUCK_DATA, truck)
                putExtra(EXTRA_TRUCK_STRIPE_ID, "" + mTruckStripeId)
                putExtra(EXTRA_PLACE_DATA, getPlaceOrderMap())
                putExtra(EXTRA_SUB_TOTAL, "" + getSubTotalAmount())
                putExtra(EXTRA_TIP, String.format("%.2f", getTipPrice()))
                if (taxStatus == 1)
                    putExtra(EXTRA_TAX_PRICE, getTaxPrice())
                putExtra(EXTRA_TAX_STATUS, taxStatus)

                // "this" is the Intent inside apply, so the activity's startActivityForResult
                // receives it with REQ_CODE_PAYMENT.
                startActivityForResult(this, REQ_CODE_PAYMENT)
            }

        }
    }

    private fun getTotalPrice(): Double {
        return getOriginalTotalPrice()
    }

    /**
     * The discount is a percentage of the raw cart total: 50.00 × 10 / 100 = 5.00.
     */
    private fun getDiscountPrice(): Double {
        if (discountPercentage != "") {
            return mTotalPrice * discountPercentage.toDouble() / 100
        }
        return 0.0
    }

    private fun getSubTotalAmount(): Double {
        if (discountPercentage != "") {
            return mTotalPrice - getDiscountPrice()
        }
        return mTotalPrice
    }

    /**
     * The total is tip plus discounted subtotal plus delivery charge plus tax. For a 50.00 cart
     * with a 10% discount, subtotal 45.00, 8% tax of "3.60", a 15% tip of 7.29 and a 5.00 charge,
     * the total is 60.89.
     */
    private fun getOriginalTotalPrice(): Double {
        return getTipPrice() + getSubTotalAmount() + getDeliveryCharges() + if (taxStatus == 1)
            getTaxPrice().toDouble()
        else
            0.0
    }

    private fun getDeliveryCharges(): Double {
        var deliveryCharges = 0.0

        if (!isSelfPickup) {
                // Up to 100 the minimum delivery charge applies, as the screen shows; missing
                // settings give 0.
                if (mTotalPrice <= 100) {
                    deliveryCharges = truckSettings?.min_delivery_charge ?: 0.0
                } else {

                    deliveryCharges = 0.0
                }

        }
        return deliveryCharges
    }

    /**
     * Returns the tax rounded to two decimals as a string, and callers parse it back. For example,
     * 8% of 45.00 gives "3.60".
     */
    private fun getTaxPrice(): String {
        val taxAmount = taxPercentage / 100 * getSubTotalAmount()
        return String.format("%.2f", taxAmount)
    }

    /**
     * The tip is a percentage of the discounted subtotal plus tax, taken from the first selected
     * preset or else from txt_no's tag. For example, 15% of 48.60 gives 7.29. Preset tags are
     * parsed as Int, the custom tag as Double.
     */
    private fun getTipPrice(): Double {
        val totalPrice = getSubTotalAmount() + getTaxPrice().toDouble()
        return (totalPrice / 100) * if (txt_one.isSelected) {
            txt_one.tag.toString().toInt().toDouble()
        } else if (txt_two.isSelected) {
            txt_two.tag.toString().toInt().toDouble()

        } else if (txt_third.isSelected) {
            txt_third.tag.toString().toInt().toDouble()

        } else if (txt_four.isSelected) {
            txt_four.tag.toString().toInt().toDouble()

        } else {
            txt_no.tag.toString().toDouble()
        }
    }

    /**
     * On success, increments the stored "order_count" and opens OrderDetailsActivity with the
     * message and order id. Any other result shows the message.
     */
    private fun placeOrderSuccess(result: PlaceOrderResponse?) {
        frame_progress.hide()
        hideKeyboard()
        showLoader(false)
        if (result?.status == true) {
            Log.e("ERROR", "${result.status} / ${result.message}")
            if (result.status!!) {
                Preference.writeInt(
                    this, "order_count",
                    Preference.readInt(this, "order_count", 0) + 1
                )
                startActivity(Intent(this, OrderDetailsActivity::class.java)
                    .apply {
                        putExtra("is_from_finish", true)
                        putExtra("message", "" + result.message!!)
                        putExtra("order_id", "" + mOrderId)
                    })
            } else {
                showSnack(result.message!!)
            }
        } else {
            showSnack("${result?.message!!}")
        }
    }

    /**
     * Clears both loaders so back navigation is allowed again, then shows the error text.
     */
    private fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        showLoader(false)
        frame_progress.hide()
        btnSubmit.showErrorSnackbar(
            error.message.toString()
        )
    }

    /**
     * "Go To Menu" returns RESULT_OK with the move-to-truck action and finishes. When forceGoback
     * is set, the negative label is empty. Continue re-enters validateAndPlaceOrder without
     * another stock check.
     */
    private fun showMinStockDialog(message: String, forceGoback: Boolean, isForPay: Int) {
        DialogUtils.openDialog(
            this, message, "Go To Menu",
            if (forceGoback) "" else "Continue", false,
            object : DialogUtils.OnDialogClickListener {
                override fun onPositiveButtonClick() {
                    setResult(Activity.RESULT_OK, Intent(ACTION_MOVE_TRUCK_SCREEN))
                    finish()
                }

                override fun onNegativeButtonClick() {
                    validateAndPlaceOrder(isForPay)
                }

            }
        )

    }

    private fun showRetrySnack(msg: String) {
        btnSubmit.getActionSnackbar(msg)
            .setAction(getString(R.string.btn_retry)) {
            }
            .show()
    }

    private fun showSnack(msg: String) {
        btnSubmit.showErrorSnackbar(msg)
    }

    /**
     * True while either indicator is visible; used to block back navigation during requests.
     */
    private fun isLoaderVisible(): Boolean {
        return (progress.visibility == View.VISIBLE) || (frame_progress.visibility == View.VISIBLE)
    }

    /**
     * Leaving is blocked while a request is in flight, so a placed order's result is not lost.
     */
    override fun onBackPressed() {
        if (isLoaderVisible())
            btnSubmit.showWarningSnackbar(
                "Please Wait, while your order is processing"
            )
        else
            super.onBackPressed()
    }


}
