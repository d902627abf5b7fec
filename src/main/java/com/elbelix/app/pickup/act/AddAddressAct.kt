/*
 * Form screen that creates a new delivery address or edits an existing one for the customer stored
 * in preferences and the truck passed in the launching intent. If the intent carries an address,
 * the fields are prefilled and submitting calls the update endpoint with that address's id;
 * otherwise it calls the add endpoint. The Done button runs isValidate and then addAddress, which
 * gathers every field into a string map and sends it off the main thread. A true status sets
 * RESULT_OK and closes the screen, while a false status or a failed call hides the loader and
 * shows a snackbar.
 */
package com.elbelix.app.pickup.act

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elbelix.app.R
import com.elbelix.app.pickup.model.DeliveryAddress
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.EXTRA_ADDRESS
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.setDisposable
import com.elbelix.app.utils.showErrorSnackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.act_add_address.*
import java.util.HashMap

class AddAddressAct : AppCompatActivity() {
    /**
     * Read from the preference key "id" in onCreate, with an empty string when nothing is stored.
     */
    private var custId: String = ""
    private var truckId: String = ""
    /**
     * Non-null only in edit mode; it decides both the prefill and which endpoint addAddress calls.
     */
    private var addressDelivery: DeliveryAddress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_address)
        // getStringExtra returns String?, so calling toString on a missing extra yields the text
        // "null" rather than throwing.
        truckId = intent.getStringExtra(EXTRA_TRUCK_ID).toString()
        Log.e("Address", "Truck: $truckId")
        custId = (Preference.readString(this, "id", ""))
        btnDone.setOnClickListener {
            if (isValidate())
                addAddress()
        }
        // The presence of this extra alone switches the screen into edit mode.
        if (intent.hasExtra(EXTRA_ADDRESS)) {
            addressDelivery = intent.getSerializableExtra(EXTRA_ADDRESS) as DeliveryAddress
            setAllData()
        }
    }

    private fun setAllData() {
        addressDelivery?.also {
            et_name.setText(it.full_name)
            et_mobile.setText(it.contact_no)
            et_address_one.setText(it.address_line1)
            et_address_two.setText(it.address_line2)
            et_city.setText(it.city)
            et_country.setText(it.country)
            et_state.setText(it.state)
            et_pincode.setText(it.pin_code)
            et_landmark.setText(it.landmark)
            et_delivery_inst.setText(it.delivery_instructions)
        }
    }

    private fun showLoader(isShow: Boolean) {
        if (isShow)
            progress.visibility = View.VISIBLE
        else
            progress.visibility = View.GONE
    }

    private fun addAddress() {
        showLoader(true)
        val input = HashMap<String, String>()
        // Sent only when editing, so the server knows which stored record to replace.
        if (addressDelivery != null)
            input["address_id"] = "${addressDelivery?.id}"

        input["truck_id"] = truckId
        input["customer_id"] =custId
        input["full_name"] = "${et_name.text}"
        input["contact_no"] = "${et_mobile.text}"
        input["pin_code"] = "${et_pincode.text}"
        input["city"] = "${et_city.text}"
        input["state"] = "${et_state.text}"
        // The request always sends USA; et_country is filled only from the loaded record and is
        // not read here.
        input["country"] = "USA"
        input["landmark"] = "${et_landmark.text}"
        input["address_line1"] = "${et_address_one.text}"
        input["address_line2"] = "${et_address_two.text}"
        input["delivery_instructions"] = "${et_delivery_inst.text}"
        input[DATETIME] = "${DateUtilz.getCurrantDate()}"

        // Both endpoints take the same map, and the only difference in the body is the address_id
        // entry.
        var obser = if (addressDelivery != null)
            chilliApiService(this).updateDeliveryAddress(input)
        else
            chilliApiService(this).addDeliveryAddress(input)

        // The request runs on the io scheduler, and the result is observed on the main thread
        // because both callbacks touch views.
        setDisposable(obser.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showLoader(false)
                    // Reads the boolean status member of the response; on false, the server's
                    // message member is shown and the screen stays open.
                    if (it.get("status").asBoolean) {

                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        var msg = it.get("message").asString
                        showSnack(msg)
                    }

                }, {
                    // showError also hides the loader, so a failed call never leaves the progress
                    // view spinning.
                    showError(it)
                }))
    }

    /**
     * Checks run in order and stop at the first empty field, so only one snackbar appears. For
     * example, with both city and state empty, only the city message is shown. Name, mobile,
     * landmark and instructions are not checked and may be sent empty.
     */
    private fun isValidate(): Boolean {
        if (et_address_one.text.isNullOrEmpty()) {
            val msg = getString(R.string.err_enter_your_address)
            showSnack(msg)
            return false
        } else if (et_city.text.isNullOrEmpty()) {
            val msg = getString(R.string.err_enter_city)
            showSnack(msg)
            return false
        } else if (et_state.text.isNullOrEmpty()) {
            val msg = getString(R.string.err_enter_state)
            showSnack(msg)
            return false
        } else if (et_pincode.text.isNullOrEmpty()) {
            val msg = getString(R.string.err_enter_pincode)
            showSnack(msg)
            return false

        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Treats the toolbar's home arrow like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        showLoader(false)
        showSnack("${error.message}")
    }

    fun showSnack(msg: String) {
        // Anchors every snackbar on the first address field's view.
        et_address_one.showErrorSnackbar(msg)
    }
}
