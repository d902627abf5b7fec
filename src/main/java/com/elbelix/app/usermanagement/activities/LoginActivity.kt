/*
 * Collects a nickname, mobile number and country code, sends them to the login-or-register
 * endpoint, and opens VerifyOtpActivity when the reply has a true status. onCreate starts the
 * country list download, sets up a hidden bottom sheet that holds that list, and attaches the
 * sign-in handler. The chosen country code is kept as the tag of the flag image. It is first set
 * to the entry named USA when the list arrives, and is replaced by countrySelection. The loader
 * and button are locked while a request runs and are unlocked by loadDetails or showError. A
 * RESULT_OK from the OTP screen (request 1001) is passed back and this screen closes.
 */
package com.elbelix.app.usermanagement.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.elbelix.app.R
import com.elbelix.app.api.response.Country
import com.elbelix.app.api.response.CountryCodeRes
import com.elbelix.app.api.response.LoginResponse
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.usermanagement.adapter.CountryListAdapter
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.COUNTRY_CODE
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.GetPicassoAuth
import com.elbelix.app.utils.MOBILE
import com.elbelix.app.utils.NAME
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.setDisposable
import com.elbelix.app.utils.showErrorSnackbar
import com.squareup.picasso.Callback

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class LoginActivity : BaseActivity() {
     /**
      * Assigned in bottomSheetListeners. The click handlers set before that assignment only read
      * it when tapped, and by then it is set.
      */
     lateinit var sheetBehavior: BottomSheetBehavior<LinearLayout>;

    /**
     * The same list instance is handed to CountryListAdapter, so the adapter shows whatever
     * displayCountryList appends here.
     */
    private var mListCountry: ArrayList<Country> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle(getString(R.string.sign_in_signup))

        // The reply comes back on the main thread after onCreate has returned, so the bottom sheet
        // and the flag view already exist when it is handled.
        getCountryCode()

        bottomSheetListeners()

        findViewById<TextView>(R.id.txtSkip).setOnClickListener {
            finish()
        }



        findViewById<Button>(R.id.btnSignIn).setOnClickListener {
            // hasValidInputs shows its own snackbar for the first field that fails, so nothing
            // more is needed here.
            if (hasValidInputs()) {
                if (!isConnectedOrConnecting(this)) {
                    showSnack(getString(R.string.err_network))
                } else {
                    // The button stays disabled until loadDetails or showError runs, which keeps a
                    // second tap from sending a second request.
                    findViewById<ProgressBar>(R.id.loader).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnSignIn).isEnabled = false
                    val params: HashMap<String, String> = HashMap<String, String>()
                    params[NAME] = findViewById<EditText>(R.id.etNickName).text.toString()
                    params[MOBILE] = findViewById<EditText>(R.id.etMobileNo).text.toString()
                    params[DATETIME] = DateUtilz.getCurrantDate().toString() + ""
                    // Reads the code stored by displayCountryList or countrySelection.
                    params[COUNTRY_CODE] = findViewById<AppCompatImageView>(R.id.img_flag).tag.toString() + ""


                    // The network call runs on the io scheduler, and both callbacks run on the
                    // main thread because they change views.
                    setDisposable(
                        chilliApiService(this).loginOrRegister(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { response -> loadDetails(response) },
                                { error -> showError(error) })
                    )
                }
            }

        }

        counterUserName()

    }

    /**
     * After each edit the counter shows the current length over 8, so "abc" shows "3/8". The
     * counter only reports the length and does not cut the input.
     */
    private fun counterUserName() {
        findViewById<EditText>(R.id.etNickName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<AppCompatTextView>(R.id.txt_counter).text =
                    "${findViewById<EditText>(R.id.etNickName).length()}/8"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * isHideable has to be true before STATE_HIDDEN is set, or the sheet will not take the hidden
     * state. That is why the sheet starts closed.
     */
    private fun bottomSheetListeners() {
        findViewById<LinearLayout>(R.id.lin_country).setOnClickListener {
            openCountryDialog()
        }
        findViewById<AppCompatImageView>(R.id.img_close).setOnClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
        sheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottom_sheet))
        sheetBehavior.isHideable = true

        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun openCountryDialog() {
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

    }

    /**
     * When offline, only the snackbar appears, and the country list stays empty for the life of
     * this screen.
     */
    private fun getCountryCode() {
        if (!isConnectedOrConnecting(this)) {
            showSnack(getString(R.string.err_network))
        } else {
            setDisposable(
                chilliApiService(this).getAllCountryCode()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { res -> displayCountryList(res) },
                        { error -> showError(error) })
            )
        }
    }

    /**
     * If the result, countryList or countries is null, nothing is shown and the flag tag is not
     * set. The default is the first entry whose uppercased name is exactly "USA": "usa" matches,
     * "United States" does not.
     */
    private fun displayCountryList(result: CountryCodeRes?) {
        if (result != null) {
            if (result.countryList != null) {
                if (result.countryList.countries != null) {
                    mListCountry.addAll(result.countryList.countries)
                    findViewById<RecyclerView>(R.id.rv_country).adapter = CountryListAdapter(mListCountry, this)
                    mListCountry.find { it.name.uppercase(Locale.getDefault()) == "USA" }.let {
                        if (it != null) {
                            findViewById<AppCompatImageView>(R.id.img_flag).tag = it.countryCode.toString() +""
                            // The callback only logs. A failed icon load leaves the tag set, so
                            // the code is still sent.
                            GetPicassoAuth.getPicasso(this)?.load(it.icon)?.fit()?.into(findViewById<AppCompatImageView>(R.id.img_flag),object :Callback{
                                override fun onSuccess() {
                                    Log.e("LoadImage","onSuccess: ")
                                }

                                override fun onError(e: Exception?) {
                                    Log.e("LoadImage","onError: ${e?.printStackTrace()}")
                                }
                            })

                        }
                    }

                }
            }
        }

    }


    /**
     * The loader and button are restored before the status is checked, so both outcomes leave the
     * form usable. On success, the server id and the entered mobile, name and country code go to
     * the OTP screen.
     */
    private fun loadDetails(loginResponse: LoginResponse) {

        findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
        findViewById<Button>(R.id.btnSignIn).isEnabled = true

        Log.d("DATA", "" + loginResponse.status?.toString())

        if ( loginResponse.status!!) {
            Log.e("DATA", "" + loginResponse.data?.toString())
            Log.e("MESSAGE", "" + loginResponse.message?.toString())
            val intent = Intent(this, VerifyOtpActivity::class.java)
            intent.putExtra("id", loginResponse.data?.id)
            intent.putExtra("mobile", findViewById<EditText>(R.id.etMobileNo).text.toString())
            intent.putExtra(NAME, findViewById<EditText>(R.id.etNickName).text.toString())
            intent.putExtra(COUNTRY_CODE, findViewById<AppCompatImageView>(R.id.img_flag).tag.toString())
            intent.putExtra("message", loginResponse.message?.toString())
            startActivityForResult(intent, 1001)
        } else {
            showSnack(getString(R.string.err_some))
        }

    }

    /**
     * Also receives country list failures, so it restores the loader and button even when no
     * sign-in was running. With no message, the snackbar text is empty.
     */
    fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")

        findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
        findViewById<Button>(R.id.btnSignIn).isEnabled = true

        showSnack(error.message ?: "")


    }


    /**
     * Checks stop at the first failure. The name is trimmed, so "   " fails. The mobile number is
     * not trimmed and only needs 10 or more characters: "12345" fails and "1234567890" passes.
     */
    private fun hasValidInputs(): Boolean {
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.etNickName).text.trim().toString())) {
            showSnack(getString(R.string.err_enter_your_name))
            return false
        } else if (TextUtils.isEmpty(findViewById<EditText>(R.id.etMobileNo).text.toString())) {
            showSnack(getString(R.string.err_enter_your_phone_number))
            return false
        } else if (findViewById<EditText>(R.id.etMobileNo).text.length < 10) {
            showSnack(getString(R.string.err_enter_valid_phone_number))
            return false
        } else {
            return true
        }
    }

    /**
     * The snackbar is anchored to the sign-in button.
     */
    private fun showSnack(msg: String) {
        findViewById<Button>(R.id.btnSignIn).showErrorSnackbar(msg)
    }

    /**
     * Only an OK from request 1001 closes this screen. Other results leave the form open for
     * another try.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Public and given a Country; the adapter is built with this activity. The code is stored as
     * text in the tag, the flag icon is replaced, and the sheet is closed.
     */
    fun countrySelection(item: Country) {
        findViewById<AppCompatImageView>(R.id.img_flag).tag = "${item.countryCode}"
        GetPicassoAuth.getPicasso(this)?.load(item.icon)?.fit()?.into(findViewById<AppCompatImageView>(R.id.img_flag))
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
