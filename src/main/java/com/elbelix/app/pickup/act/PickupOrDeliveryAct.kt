/*
 * Lets a customer choose self pickup with a date and time, or delivery with a date and a saved
 * address, and then hands the order and truck data it was started with on to ChooseOptionsAct.
 * Intent extras are read once in onCreate into fields that feed both the delivery terms shown on
 * screen and the outgoing intent. For a logged-in customer id, saved addresses are fetched from
 * the API into a bottom sheet, whose adapter gets this activity and can call onSelectAddress,
 * onEditAddress and onDeleteAddress. Without a stored id the user logs in first; on return the
 * order is linked to that customer and the addresses load. When the next screen returns RESULT_OK,
 * this activity returns RESULT_OK too and finishes.
 */
package com.elbelix.app.pickup.act

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.elbelix.app.R
import com.elbelix.app.api.response.TruckSettings
import com.elbelix.app.api.response.model.Tables
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.payment.act.ChooseOptionsAct
import com.elbelix.app.pickup.adapter.AddressListAdapter
import com.elbelix.app.pickup.model.DeliveryAddress
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.DialogUtils
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.EXTRA_ADDRESS
import com.elbelix.app.utils.EXTRA_CART_LIST
import com.elbelix.app.utils.EXTRA_CUST_ID
import com.elbelix.app.utils.EXTRA_ORDER_ID
import com.elbelix.app.utils.EXTRA_PICK_UP_DATE
import com.elbelix.app.utils.EXTRA_SELF_PICKUP
import com.elbelix.app.utils.EXTRA_TABLE_LIST
import com.elbelix.app.utils.EXTRA_TAX_PERCENTAGE
import com.elbelix.app.utils.EXTRA_TAX_STATUS
import com.elbelix.app.utils.EXTRA_TRUCK_DATA
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.EXTRA_TRUCK_SETTING
import com.elbelix.app.utils.EXTRA_TRUCK_STRIPE_ID
import com.elbelix.app.utils.ORDER_ID
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.show
import com.elbelix.app.utils.hide
import com.elbelix.app.utils.showErrorSnackbar
import com.elbelix.app.utils.getActionSnackbar
import com.elbelix.app.utils.getProperString
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.setDisposable
import com.elbelix.app.utils.chilliApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.act_select_pickup_delivery.*

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

class PickupOrDeliveryAct : AppCompatActivity() {
    /**
     * Assigned in bottomSheetListeners during onCreate; it must be set before any code changes the
     * sheet state.
     */
    lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>
   /**
    * Set by onSelectAddress and cleared when the selected address is deleted; it is put on the
    * outgoing intent only while non-null.
    */
   private var deliveryAddress: DeliveryAddress? = null
    /**
     * An empty id means no logged-in customer; it is re-read from preferences in onResume and
     * after a successful login.
     */
    private var custId = ""
    private var orderId = ""
    /**
     * Cart item count from EXTRA_CART_LIST; it sets how long before closing a same-day pickup must
     * be.
     */
    private var countCartItem = 0
    var mTruckStripeId=""
    var operatingTime = ""
    var mTruckId = ""
    /**
     * Kept as text for passing on; setData parses it as a Double to decide whether delivery is
     * free.
     */
    var total_price = ""
    var truckSettings: TruckSettings? = null
    var truck: Truck? = null
    var TAG: String = "PickupOrDeliveryAct"
    var taxStatus: Int = 0
    var tablelList: ArrayList<Tables>? = null
    var taxPercentage: Double = 0.0

    /**
     * On RESULT_OK from the confirmation screen, RESULT_OK is passed back with an "action_truck"
     * intent and this screen closes; any other result leaves the user here to change their
     * choices.
     */
    private val launchCartConfirmActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.e("Result", "Code " + result.resultCode)
            if (result.resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, Intent("action_truck"))
                finish()
            }
        }
    /**
     * Used for both adding and editing an address, so either one ending with RESULT_OK reloads the
     * list.
     */
    private val launchAddressActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.e("Result", "Code " + result.resultCode)
            if (result.resultCode == Activity.RESULT_OK) {
                getAddress()
            }
        }

    /**
     * getAllIntentData must run before setData, which reads truckSettings and total_price, and
     * before the click handlers use mTruckId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_select_pickup_delivery)
        custId = Preference.readString(this, Preference.ID, "")
        getAllIntentData()
        // A stored customer id shows the address section and starts the fetch; with no id, the
        // login prompt is shown in its place.
        if (custId.isNotEmpty()) {
            lin_address.show()
            lin_no_address.hide()
            getAddress()
        } else {
            lin_address.hide()
            lin_no_address.show()
        }
        // No date is recognised by the field text still equalling its placeholder string. For
        // example, delivery with a date set while the add-address button is still visible means no
        // address was picked, so the sheet opens.
        btnDone.setOnClickListener {
            if (chk_self_pickup.isChecked) {
                if (rd_self_pickup_time.text.toString() == getString(R.string.select_pickup_date_and_time)) {
                    showSnack("Please select date and time")
                } else {
                    openCartConfirmScreen()
                }

            } else if (chk_home_pickup.isChecked) {
                if (rd_select_del_date.text.toString() == getString(R.string.select_delivery_date)) {
                    showSnack("Please select delivery date")
                } else if (btn_add_address.isShown) {
                    showSnack("Please select address")
                    selectAddressSheet()
                } else {
                    openCartConfirmScreen()
                }
            } else {
                showSnack("Please select pickup or delivery")
            }
        }
        btn_add_address.setOnClickListener {
            selectAddressSheet()
        }
        txt_add_address.setOnClickListener {
            launchAddressActivity.launch(
                Intent(
                    this,
                    AddAddressAct::class.java
                ).putExtra(EXTRA_TRUCK_ID, mTruckId)
            )
        }
        // Login starts only when there is no customer id; its result arrives in onActivityResult
        // under request code 1001.
        btn_login.setOnClickListener {
            if (custId.isEmpty())
                openLogin()
        }
        lin_address_display.setOnClickListener {
            selectAddressSheet()
        }

        bottomSheetListeners()
        setListeners()
        setData()
    }

    /**
     * Fills the delivery terms from truckSettings and total_price. Amounts are formatted to two
     * decimals with a leading dollar sign.
     */
    private fun setData() {
        // setting min. order value
        txt_min_order_value.text = getString(
            R.string.min_value_for_delivery,
            "$" + String.format("%.2f", truckSettings?.min_order_value_for_delivery)
        )
        // setting delivery charges
        if (total_price.toDouble() > 100) {
            // Only totals strictly above 100 get free delivery: "100.01" is free, while "100"
            // shows min_delivery_charge and the info line.
            txt_del_charges.text = getString(R.string.delivery_charges, getString(R.string.free))
            txt_del_charges_info.hide()
        } else {
            txt_del_charges_info.show()
            txt_del_charges.text = getString(
                R.string.delivery_charges,
                "$" + String.format("%.2f", truckSettings?.min_delivery_charge)
            )
        }
        // setting delivery window time
        txt_del_window.text = getString(
            R.string.delivery_window_from_to,
            truckSettings?.from_deliverytime, truckSettings?.to_deliverytime
        )
    }

    /**
     * open cart confirmation screen
     */
    private fun openCartConfirmScreen() {
        // Collects every value the next screen needs, most of them passed on unchanged from the
        // intent this activity received.
        val intent = Intent(this, ChooseOptionsAct::class.java)
        intent.putExtra(EXTRA_ORDER_ID, orderId)
        intent.putExtra(EXTRA_CUST_ID, custId)
        intent.putExtra(EXTRA_TRUCK_ID, mTruckId)
        intent.putExtra("operating_time", operatingTime)
        intent.putExtra(EXTRA_TRUCK_STRIPE_ID, mTruckStripeId)
        intent.putExtra("total_price", "" + total_price)

        intent.putExtra(EXTRA_TAX_PERCENTAGE,taxPercentage)
        intent.putExtra(EXTRA_TAX_STATUS,taxStatus)
        intent.putExtra(EXTRA_TABLE_LIST,tablelList)
        intent.putExtra(EXTRA_TRUCK_SETTING,truckSettings)
        intent.putExtra(EXTRA_TRUCK_DATA,truck)

        // EXTRA_PICK_UP_DATE holds whichever field matches the checked option, either "MM-dd-yyyy
        // hh:mm a" for pickup or "MM-dd-yyyy" for delivery.
        intent.putExtra(EXTRA_SELF_PICKUP, chk_self_pickup.isChecked)
        if (chk_self_pickup.isChecked)
            intent.putExtra(EXTRA_PICK_UP_DATE, rd_self_pickup_time.text.toString())
        else
            intent.putExtra(EXTRA_PICK_UP_DATE, rd_select_del_date.text.toString())
        // An address picked earlier is also sent when self pickup is checked, because only its
        // presence is tested here.
        if (deliveryAddress != null)
            intent.putExtra(EXTRA_ADDRESS, deliveryAddress)
        launchCartConfirmActivity.launch(intent)
    }

    /**
     * The two checkboxes are kept mutually exclusive. Checking self pickup sets home to false, and
     * home's listener then sets self to true, which is unchanged, so no further event fires. It
     * also enables the pickup-time field, while the delivery-date field is disabled.
     */
    private fun setListeners() {
        chk_self_pickup.setOnCheckedChangeListener { _, isChecked ->
            chk_home_pickup.isChecked = !isChecked
            rd_select_del_date.isEnabled = !isChecked
        }
        chk_home_pickup.setOnCheckedChangeListener { _, isChecked ->
            chk_self_pickup.isChecked = !isChecked
            rd_self_pickup_time.isEnabled = !isChecked
        }
        // Pickup needs a date and a time, whereas delivery needs only a date.
        rd_self_pickup_time.setOnClickListener {
            showDateTimePicker()
        }
        rd_select_del_date.setOnClickListener {
            showDatePicker()
        }
    }

    /**
     * Absent string extras read through toString() become the text "null" for orderId,
     * operatingTime and total_price; the truck id and Stripe id fall back to empty strings.
     */
    private fun getAllIntentData() {
        orderId = intent.getStringExtra(EXTRA_ORDER_ID).toString()
        mTruckId = intent.getStringExtra("truck_id") ?: ""
        mTruckStripeId = intent.getStringExtra(EXTRA_TRUCK_STRIPE_ID) ?: ""
        taxStatus = intent?.getIntExtra(EXTRA_TAX_STATUS, 0) ?: 0
        taxPercentage = intent?.getDoubleExtra(EXTRA_TAX_PERCENTAGE, 0.0) ?: 0.0
        tablelList = intent?.getSerializableExtra(EXTRA_TABLE_LIST) as ArrayList<Tables>
        truckSettings = intent?.getSerializableExtra(EXTRA_TRUCK_SETTING) as TruckSettings?
        truck = intent?.getSerializableExtra(EXTRA_TRUCK_DATA) as Truck?

        operatingTime = intent.getStringExtra("operating_time").toString()
        total_price = intent.getStringExtra("total_price").toString()
        countCartItem = intent.getIntExtra(EXTRA_CART_LIST, 0)
    }

    /**
     * set address adapter for adding new address and update it
     */
    private fun setAddressAdapter(deliveryAddress: List<DeliveryAddress>) {
        // The saved-address label is shown only when the list has entries.
        if (deliveryAddress.isEmpty())
            txt_save_address.hide()
        else
            txt_save_address.show()

        // A new adapter is built on every reload and replaces the previous one.
        val adapter = AddressListAdapter(deliveryAddress, this)
        rv_address.adapter = adapter
    }

    /** To update selected address */
    fun onEditAddress(address: DeliveryAddress) {
        // The existing address goes in EXTRA_ADDRESS so AddAddressAct opens for editing; a
        // RESULT_OK reloads the list through launchAddressActivity.
        val intent = Intent(this, AddAddressAct::class.java)
        intent.putExtra(EXTRA_ADDRESS, address)
        intent.putExtra(EXTRA_TRUCK_ID, mTruckId)
        launchAddressActivity.launch(intent)
    }

    /** To select dialog address and display it*/
    fun onSelectAddress(address: DeliveryAddress) {
        // Stores the choice, swaps the add button for the address panel and hides the sheet. For
        // example, the address line reads "12 Main St, Springfield IL USA 62701".
        deliveryAddress = address
        btn_add_address.hide()
        lin_address_display.show()

        txt_name.text = address.full_name.getProperString()
        txt_address.text = address.address_line1 + ", " + address.city + " " + address.state + " " + address.country + " " + address.pin_code
        // A missing contact number (null, "null" or empty) hides the line; the next address with one
        // shows it again.
        if (address.contact_no.getProperString().isNotEmpty()) {
            txt_mobile.show()
            txt_mobile.text = "Mobile: " + address.contact_no
        } else
            txt_mobile.hide()
        // A null delivery instruction is shown as "-".
        txt_del_inst.text = address.delivery_instructions ?: "-"
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /** On delete address */
    fun onDeleteAddress(id: String) {
        // Deletion runs only on the positive button; the negative button does nothing.
        DialogUtils.openDialog(
            this,
            "Are you sure want to delete this address?",
            "Delete",
            "No",
            true,
            object : DialogUtils.OnDialogClickListener {
                override fun onPositiveButtonClick() {
                    deleteAddress(id)
                }

                override fun onNegativeButtonClick() {

                }

            })
    }

    /** Deleting selected address by the user*/
    private fun deleteAddress(id: String) {
        // Offline, only a message is shown and no retry action is offered.
        if (!isConnectedOrConnecting(this)) {
            showSnack(getString(R.string.err_network))
            return
        }
        showLoader(true)
        // The subscription is registered through setDisposable. Its request runs on the io
        // scheduler, and its result is handled on the main thread.
        setDisposable(chilliApiService(this).deleteDeliveryAddress(id).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                showLoader(false)
                // A deleted selected address is no longer offered for the order.
                if (deliveryAddress?.id.toString() == id) {
                    // Resetting the panel makes btnDone ask for an address again when delivery is
                    // chosen.
                    deliveryAddress = null
                    btn_add_address.show()
                    lin_address_display.hide()
                }
                // The list is refetched whether or not the deleted address was the selected one.
                getAddress()
            }, { e ->
                showError(e)
            })
        )
    }

    /** setting bottom sheet when open and close*/
    private fun bottomSheetListeners() {
        img_close.setOnClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        // isHideable must be true for STATE_HIDDEN to be allowed; the sheet starts hidden until an
        // address action opens it.
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)
        sheetBehavior.isHideable = true
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /** at time of user select address */
    private fun selectAddressSheet() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun openLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // Request code 1001 is the one onActivityResult checks to recognise a finished login.
        startActivityForResult(intent, 1001)
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the id here picks up a login that completed while another screen was in
        // front.
        custId = Preference.readString(this, Preference.ID, "")
    }

    fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        showLoader(false)
        showSnack("" + error.message)
    }

    /**
     * The retry action calls updateOrder, unless the caller gives the call to repeat.
     */
    fun showRetrySnack(msg: String, retry: () -> Unit = { updateOrder() }) {
        root.getActionSnackbar(msg).setAction(getString(R.string.btn_retry)) {
            retry()
        }.show()
    }

    fun showSnack(msg: String) {
        root.showErrorSnackbar(msg)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("TAG", "onActivityResult  " + requestCode + "   " + resultCode + " data " + data)

        // Acts only on the login request with RESULT_OK, and only if an id was really stored. It
        // then shows the address section, links the order to the customer and loads that
        // customer's addresses.
        if (resultCode == Activity.RESULT_OK && requestCode == 1001) {

            val uid = Preference.readString(this, Preference.ID, "")

            if (uid.isNotEmpty()) {
                custId = uid
                lin_address.show()
                lin_no_address.hide()
                updateOrder()
                // getting address list of logged in user
                getAddress()
            }
        }
    }

    /**API CALL for updating order*/

    private fun updateOrder() {
        // Offline, the retry snackbar repeats updateOrder, which is the default retry.
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            return
        }
        showLoader(true)
        // The request body pairs the current order with the now logged-in customer; the response
        // is not read beyond hiding the loader.
        val map = HashMap<String, String>()
        map[ORDER_ID] = orderId
        map[CUSTOMER_ID] = custId
        setDisposable(chilliApiService(this).updateOrder(map).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                showLoader(false)
            }, { e ->
                showError(e)
            })
        )
    }

    /**API CALL for getting address*/
    private fun getAddress() {
        // Offline, the retry action repeats this same fetch.
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network)) { getAddress() }
            return
        }
        showLoader(true)
        setDisposable(
            chilliApiService(this).getAddressList(custId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ model ->
                    showLoader(false)
                    // address list
                    val list = model.data.DeliveryAddress
                    // The API's DeliveryAddress list from the response data goes straight to the
                    // adapter.
                    setAddressAdapter(list)
                }, { e ->
                    showError(e)
                })
        )
    }
    // method for showing progress
    private fun showLoader(isShow: Boolean) {
        if (isShow)
            progress.visibility = View.VISIBLE
        else
            progress.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun showDateTimePicker() {
        // The current hour and minute taken here become the starting values of the time picker
        // opened after the date.
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DATE)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        val dpd =
            DatePickerDialog(this, { view, mYear, mMonth, mDay ->
                // Handle the selected date here
                val selectedCalendar = Calendar.getInstance()
                // set(year, month, day) keeps the time of day from getInstance, and the time
                // picker overwrites the hour and minute later; the picker's month is zero-based,
                // like Calendar's.
                selectedCalendar.set(mYear, mMonth, mDay)
                showTimePickerDialog(selectedCalendar, hour, minute)
            }, year, month, day)
        // One second before now lets today be picked while earlier days are blocked.
        dpd.datePicker.minDate = System.currentTimeMillis() - 1000
        dpd.show()
    }

    private fun showTimePickerDialog(selectedCalendar: Calendar, hour: Int, minute: Int) {
        // The given calendar is changed in place. The false flag opens a 12-hour clock. A rejected
        // choice reopens this picker starting at the time that was rejected.
        val tpd = TimePickerDialog(
            this, { view, hourOfDay, minute ->
                selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
                selectedCalendar.set(Calendar.MINUTE, minute)

                // Handle the selected date and time
                handleDateTimeSelected(selectedCalendar)
            }, hour, minute, false
        )
        tpd.show()
    }

    private fun handleDateTimeSelected(selectedCalendar: Calendar) {
        // Checks a chosen pickup time against now and against the truck's operating_to_time, which
        // is parsed as "yyyy-MM-dd HH:mm:ss". Any exception inside is caught and only printed, so
        // the pickup text stays unchanged.
        val currentDateTime = Calendar.getInstance()

        try {
            val date = DateUtilz.dateParse(truck?.operating_to_time ?: "", "yyyy-MM-dd HH:mm:ss")
            val calendar = Calendar.getInstance()
            calendar.time = date
            // Check if the selected date is the day of the closing time
            val isSameDay = selectedCalendar[Calendar.DAY_OF_YEAR] ==
                    calendar[Calendar.DAY_OF_YEAR] &&
                    selectedCalendar[Calendar.YEAR] == calendar[Calendar.YEAR]

            Log.e(TAG, "IsSame Day: $isSameDay")
            // Check if the selected date or time is in the future
            if (selectedCalendar.before(currentDateTime)) {
                Toast.makeText(
                    this,
                    "Please select a future date and time",
                    Toast.LENGTH_SHORT
                ).show()
                showTimePickerDialog(
                    selectedCalendar,
                    selectedCalendar.get(Calendar.HOUR_OF_DAY),
                    selectedCalendar.get(Calendar.MINUTE)
                )
            } else {
                if (isSameDay) {
                    // A negative result means the chosen time is after closing, so it fails every
                    // band below.
                    val differenceInMillis = (date?.time ?:0) - selectedCalendar.timeInMillis
                    // Conversion truncates: 14 minutes 59 seconds counts as 14 and fails the
                    // 15-minute rule.
                    val differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(differenceInMillis)
                    Log.e(TAG, "Diff Min: $differenceInMinutes")
                    // required lead time before closing depends on the number of cart items
                    if (countCartItem <= 5 && differenceInMinutes < 15) {
                        Toast.makeText(
                            this,
                            "Please place your order in 15 min before closing time",
                            Toast.LENGTH_SHORT
                        ).show()

                        showTimePickerDialog(
                            selectedCalendar,
                            selectedCalendar.get(Calendar.HOUR_OF_DAY),
                            selectedCalendar.get(Calendar.MINUTE)
                        )
                    } else if (countCartItem in 6..10 && differenceInMinutes < 30) {
                        Toast.makeText(
                            this,
                            "Please place your order in 30 min before closing time",
                            Toast.LENGTH_SHORT
                        ).show()

                        showTimePickerDialog(
                            selectedCalendar,
                            selectedCalendar.get(Calendar.HOUR_OF_DAY),
                            selectedCalendar.get(Calendar.MINUTE)
                        )
                    } else if (countCartItem > 10 && differenceInMinutes < 60) {
                        Toast.makeText(
                            this,
                            "Please place your order in 1 hour before closing time",
                            Toast.LENGTH_SHORT
                        ).show()
                        showTimePickerDialog(
                            selectedCalendar,
                            selectedCalendar.get(Calendar.HOUR_OF_DAY),
                            selectedCalendar.get(Calendar.MINUTE)
                        )
                    } else {
                        // Checking self pickup here fires the checkbox listeners, making pickup
                        // the active option before the text is shown.
                        chk_self_pickup.isChecked = true
                        rd_self_pickup_time.text = DateUtilz.dateFormat(
                            selectedCalendar.time,
                            "MM-dd-yyyy hh:mm a"
                        )
                    }
                } else {
                    // A pickup on any day other than the closing date skips the lead-time rules.
                    chk_self_pickup.isChecked = true
                    rd_self_pickup_time.text =
                        DateUtilz.dateFormat(selectedCalendar.time, "MM-dd-yyyy hh:mm a")

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showDatePicker() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DATE)

        val dpd =
            DatePickerDialog(this, { view, yearm, monthm, dayOfMonth ->
                val selectedCalendar = Calendar.getInstance()
                selectedCalendar.set(yearm, monthm, dayOfMonth)

                // Choosing a date also switches the option to home delivery through the checkbox
                // listeners.
                chk_home_pickup.isChecked = true
                rd_select_del_date.text =
                    DateUtilz.dateFormat(selectedCalendar.time, "MM-dd-yyyy")

            }, year, month, day)
        dpd.datePicker.minDate = System.currentTimeMillis() - 1000
        dpd.show()
    }

}
