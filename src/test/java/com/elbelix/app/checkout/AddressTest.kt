/*
 * Runs the delivery-address flow on PickupOrDeliveryAct and AddAddressAct against the in-process
 * backend. It signs a guest in from the pickup screen and adds, edits, selects and deletes
 * addresses. It also reloads the list after going offline and checks the form's required fields in
 * order. The test feeds each child screen's result back by hand, because Robolectric does not
 * return it.
 */
package com.elbelix.app.checkout

import android.app.Activity
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.elbelix.app.R
import com.elbelix.app.pickup.act.AddAddressAct
import com.elbelix.app.pickup.act.PickupOrDeliveryAct
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Delivery addresses on the pickup-or-delivery screen. */
class AddressTest : CheckoutBase() {
    /** Fills the form from [intent] with [fields] and saves it. */
    private fun form(intent: Intent, vararg fields: Pair<Int, String>) = Robolectric.buildActivity(AddAddressAct::class.java, intent).setup().get().apply {
        // Each pair is a view id and its text. Fields not listed keep whatever the intent filled
        // in. Done is tapped at once, so the returned activity may still be saving.
        fields.forEach { findViewById<EditText>(it.first).setText(it.second) }
        click(this, R.id.btnDone)
    }

    private fun rowText(act: Activity, i: Int) = row(act, i).findViewById<TextView>(R.id.txt_address).text.toString()

    @Test
    fun job14_signInThenAddEditSelectAndRemove() {
        // a guest's cart: signed out, the product list sends the shop's guest customer id
        val order = add(102, 4.75, cust = "900")
        // The screen opens with the guest id "900", so the address section starts hidden.
        val act = pickupScreen(order, "900")
        assertFalse(act.findViewById<View>(R.id.lin_address).isShown)
        click(act, R.id.btn_login)
        val login = nextStarted(act)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The address is saved before the login result is delivered, so the list loaded on return
        // already holds it.
        custId = signIn()
        saveAddress()
        shadowOf(act).receiveResult(login, RESULT_OK, Intent())
        assertTrue(act.findViewById<View>(R.id.lin_address).isShown)
        // A row shows the address line, then city, state, country and pin, then a line break and
        // the delivery note.
        assertEquals("7 Elm St, Riverton XY USA 12345 \nRing twice", rowText(act, 0))
        // After sign-in the guest's order belongs to the signed-in customer.
        assertEquals(custId, backend.orders().single { "${it.id}" == order }.customerId)

        click(act, R.id.txt_add_address)
        val add = nextStarted(act)
        // The pickup screen passes truck id "1" on to the add form.
        assertEquals("1", add.getStringExtra(EXTRA_TRUCK_ID))
        val saved = form(add, R.id.et_name to "Sam", R.id.et_address_one to "9 Oak Ave", R.id.et_city to "Hilltown",
            R.id.et_state to "XY", R.id.et_pincode to "54321")
        waitUntil { saved.isFinishing }
        assertEquals(RESULT_OK, shadowOf(saved).resultCode)
        assertEquals("Hilltown", backend.addresses()[1].city)
        shadowOf(act).receiveResult(add, RESULT_OK, null)
        row(act, 1).findViewById<View>(R.id.txt_edit).performClick()
        val edit = nextStarted(act)
        // Only the city is typed. The next check shows that the edit form came filled with the
        // row's address.
        val edited = form(edit, R.id.et_city to "Lakeside")
        assertEquals("9 Oak Ave", edited.findViewById<EditText>(R.id.et_address_one).text.toString())
        waitUntil { edited.isFinishing }
        // Editing updates the same record, so there are still two addresses and only the city
        // changed.
        assertEquals(listOf("Riverton", "Lakeside"), backend.addresses().map { it.city })
        shadowOf(act).receiveResult(edit, RESULT_OK, null)
        // The list reloads after a reply, so the test waits for the edited row's text.
        waitUntil(stepMs = 20) { rowText(act, 1).startsWith("9 Oak Ave, Lakeside") }

        // Tapping a row fills the selected-address fields from it, and the bottom sheet stays
        // hidden.
        row(act, 0).performClick()
        assertEquals("Robin", text(act, R.id.txt_name))
        assertEquals("7 Elm St, Riverton XY USA 12345", text(act, R.id.txt_address))
        assertEquals("Mobile: 5550001111", text(act, R.id.txt_mobile))
        assertEquals("Ring twice", text(act, R.id.txt_del_inst))
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(act.findViewById<LinearLayout>(R.id.bottom_sheet)).state)

        row(act, 0).findViewById<View>(R.id.txt_remove).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure want to delete this address?", ask.findViewById<TextView>(android.R.id.message)!!.text)
        ask.getButton(BUTTON_POSITIVE).performClick()
        // The row is removed only after the confirmed delete reaches the backend and the list
        // reloads.
        waitUntil { backend.addresses().size == 1 }
        waitUntil(stepMs = 20) { rowText(act, 0).startsWith("9 Oak Ave") }
    }

    @Test
    fun offlineAddressListRetriesTheList() {
        custId = signIn()
        saveAddress()
        val intent = cartDone(add(102, 4.75), custId)
        val online = offline()
        // The screen is built offline, so its first address request fails and shows the network
        // snackbar.
        val act = Robolectric.buildActivity(PickupOrDeliveryAct::class.java, intent).setup().get()
        retryWhenOnline(act, online)
        waitUntil(stepMs = 20) { rowText(act, 0).startsWith("7 Elm St") }
    }

    @Test
    fun addressFormRequiresAddressCityStateAndPinCode() {
        custId = signIn()
        val form = form(Intent(app, AddAddressAct::class.java).putExtra(EXTRA_TRUCK_ID, "1"))
        // Before each fill, the form's message names the first required field still empty:
        // address, city, state, then pin code. With all four filled the save goes through, and the
        // name is not required.
        for ((id, msg) in listOf(R.id.et_address_one to R.string.err_enter_your_address, R.id.et_city to R.string.err_enter_city,
                R.id.et_state to R.string.err_enter_state, R.id.et_pincode to R.string.err_enter_pincode)) {
            assertEquals(app.getString(msg), snack(form))
            form.findViewById<EditText>(id).setText("x")
            click(form, R.id.btnDone)
        }
        waitUntil { form.isFinishing }
        // The pin code is stored as typed, under the backend's pin_code field.
        assertEquals("x", backend.addresses().single().pin_code)
    }
}
