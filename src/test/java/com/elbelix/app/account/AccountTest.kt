/*
 * Drives LoginActivity and VerifyOtpActivity as a user would, and checks the results against the
 * in-process backend. The checks cover the customers it registered, the OTPs it sent and the
 * values stored in Preference. Validation cases must end with no customer created and no screen
 * started.
 */
package com.elbelix.app.account

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.AppTest
import com.elbelix.app.R
import com.elbelix.app.home.seeSnack
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.usermanagement.activities.VerifyOtpActivity
import com.elbelix.app.utils.COUNTRY_CODE
import com.elbelix.app.utils.NAME
import com.elbelix.app.utils.Preference
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8: sign in / sign up, then the OTP. */
class AccountTest : AppTest() {
    /**
     * Waits until the country list holds three entries, so the country rows exist before a test
     * picks one.
     */
    private fun login(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().get()
        waitUntil { login.findViewById<RecyclerView>(R.id.rv_country).adapter?.itemCount == 3 }
        return login
    }

    /**
     * Fills both fields and taps sign in; any validation message or request follows from that tap.
     */
    private fun type(a: Activity, name: String, mobile: String) {
        a.findViewById<EditText>(R.id.etNickName).setText(name)
        a.findViewById<EditText>(R.id.etMobileNo).setText(mobile)
        a.findViewById<Button>(R.id.btnSignIn).performClick()
    }

    /**
     * Returns the login screen together with the intent it started. A test can then open the OTP
     * screen and later hand its result back to login.
     */
    private fun verifyIntent(mobile: String = "5550001111"): Pair<LoginActivity, Intent> {
        val login = login()
        type(login, "Robin", mobile)
        return login to nextStarted(login)
    }

    @Test
    fun signInPicksCountryCountsNameAndOpensOtp() {
        val login = login()
        val flag = login.findViewById<AppCompatImageView>(R.id.img_flag)
        // The flag view's tag holds the selected country code, "1" before any choice.
        assertEquals("1", flag.tag)

        login.findViewById<LinearLayout>(R.id.lin_country).performClick()
        val sheet = BottomSheetBehavior.from(login.findViewById<LinearLayout>(R.id.bottom_sheet))
        waitUntil(stepMs = 100) { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
        val list = login.findViewById<RecyclerView>(R.id.rv_country)
        // Lays the list out so findViewHolderForAdapterPosition can find a holder. Without layout,
        // position 1 would have none.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val uk = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("+44 United Kingdom", uk.findViewById<TextView>(R.id.txt_title).text)
        uk.performClick()
        // The tag changes as soon as the row is clicked, before the sheet has finished hiding.
        assertEquals("44", flag.tag)
        waitUntil(stepMs = 100) { sheet.state == BottomSheetBehavior.STATE_HIDDEN }

        type(login, "Robin", "7700900123")
        // "Robin" has 5 characters, so the counter reads 5 against 8.
        assertEquals("5/8", login.findViewById<TextView>(R.id.txt_counter).text)
        val next = nextStarted(login)
        assertEquals(VerifyOtpActivity::class.java.name, next.component!!.className)
        // Exactly one customer exists after one sign-in, and its id is what the OTP screen
        // receives.
        assertEquals(backend.customers().single().id, next.getStringExtra("id"))
        assertEquals("7700900123", next.getStringExtra("mobile"))
        assertEquals("Robin", next.getStringExtra(NAME))
        assertEquals("44", next.getStringExtra(COUNTRY_CODE))
        assertEquals("OTP has been sent to your mobile number (+44) ", next.getStringExtra("message"))
    }

    @Test
    fun signInChecksNamePhoneAndLengthBeforeSending() {
        val login = login()
        // The cases are an empty name, a whitespace-only name, an empty phone and a nine-digit
        // phone. Whitespace alone counts as no name. Each case must show its message without any
        // request.
        for ((name, mobile, message) in listOf(
            Triple("", "5550001111", R.string.err_enter_your_name),
            Triple("   ", "5550001111", R.string.err_enter_your_name),
            Triple("Robin", "", R.string.err_enter_your_phone_number),
            Triple("Robin", "555000111", R.string.err_enter_valid_phone_number))) {
            type(login, name, mobile)
            seeSnack(login, app.getString(message))
        }
        // No customer on the backend and no started activity show that validation stopped every
        // case before sending.
        assertTrue(backend.customers().isEmpty())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun otpChecksCodeResendsAndSignsIn() {
        val (login, intent) = verifyIntent()
        val verify = Robolectric.buildActivity(VerifyOtpActivity::class.java, intent).setup().get()
        val code = verify.findViewById<EditText>(R.id.etCode)
        val button = verify.findViewById<Button>(R.id.btnVerify)
        // Tapping verify with an empty code must warn without checking anything.
        button.performClick()
        seeSnack(verify, app.getString(R.string.plz_enter_otp))

        val first = backend.lastOtp("5550001111")!!
        // Picks a code that cannot equal the sent one: 4321 if the OTP was 1234, otherwise 1234.
        code.setText(if (first == "1234") "4321" else "1234")
        button.performClick()
        seeSnack(verify, "Invalid OTP, please try again")
        assertFalse(verify.isFinishing)

        // Resending issues a new OTP, so lastOtp is read again only after the resend.
        verify.findViewById<TextView>(R.id.txt_opt).performClick()
        seeSnack(verify, "OTP has been sent to your mobile number  \n(+1) 5550001111")
        code.setText(backend.lastOtp("5550001111"))
        button.performClick()
        waitUntil { verify.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        val customer = backend.customers().single()
        assertEquals(customer.id, Preference.readString(app, "id", ""))
        assertEquals("Robin", Preference.readString(app, "firstname", ""))
        assertEquals("1", Preference.readString(app, "country_code", ""))
        assertEquals("5550001111", Preference.readString(app, "mobile", ""))
        // The email key must exist even though this sign-up gave no email.
        assertTrue(Preference.containKey(app, "email"))
        // Signing in registers the device token exactly once. The hash the backend keeps for it is
        // stored locally.
        assertEquals(backend.deviceTokens().single().hash, Preference.readString(app, "hash", ""))
        assertEquals(Preference.readString(app, "firebase_token", ""), backend.deviceTokens().single().token)

        // Handing RESULT_OK back to the login screen makes it finish with RESULT_OK as well.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
    }
}
