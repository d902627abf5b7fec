/*
 * Shows the cart for one order and lets the user change quantities, add notes, edit options,
 * delete lines and go on to checkout. onCreate reads customer, order, truck, table and tax data
 * from the launching intent, then loads the cart lines and item count from the API. It builds a
 * new CartListAdapter from each non-empty result. The adapter and ProductOptionFrag call back
 * through the two implemented interfaces, and each callback sends a request whose result either
 * reloads the whole cart or recomputes the total locally. custId is refreshed from Preference in
 * onResume, and an OK result from the checkout screen makes back navigation return RESULT_OK to
 * the caller.
 */
package com.elbelix.app.cart.act

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import com.elbelix.app.R
import com.elbelix.app.api.response.AddToCartResponse
import com.elbelix.app.api.response.ShowCartResponse
import com.elbelix.app.api.response.TruckSettings
import com.elbelix.app.api.response.model.Item
import com.elbelix.app.api.response.model.Tables
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.cart.adapter.CartListAdapter
import com.elbelix.app.pickup.act.PickupOrDeliveryAct
import com.elbelix.app.product.frag.ProductOptionFrag
import com.elbelix.app.product.model.ProductOption
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.DialogUtils
import com.elbelix.app.utils.MyProgressDialog
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.EXTRA_CUST_ID
import com.elbelix.app.utils.EXTRA_TABLE_LIST
import com.elbelix.app.utils.EXTRA_TRUCK_SETTING
import com.elbelix.app.utils.EXTRA_TRUCK_DATA
import com.elbelix.app.utils.EXTRA_TRUCK_STRIPE_ID
import com.elbelix.app.utils.EXTRA_TAX_STATUS
import com.elbelix.app.utils.EXTRA_TAX_PERCENTAGE
import com.elbelix.app.utils.EXTRA_ORDER_ID
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.EXTRA_CART_LIST
import com.elbelix.app.utils.ID
import com.elbelix.app.utils.QUANTITY
import com.elbelix.app.utils.TRUCK_ID
import com.elbelix.app.utils.ITEM_ID
import com.elbelix.app.utils.PRICE
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.CUSTOMIZATION
import com.elbelix.app.utils.CUSTOMIZATION_ID
import com.elbelix.app.utils.NOTE
import com.elbelix.app.utils.WEIGHT
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.ORDER_ID
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.disposable
import com.elbelix.app.utils.shouldUpdateOrder
import com.elbelix.app.utils.currOrderId
import com.elbelix.app.utils.getActionSnackbar
import com.elbelix.app.utils.showSuccessSnackbar
import com.elbelix.app.utils.showWarningSnackbar
import com.elbelix.app.utils.showErrorSnackbar
import com.elbelix.app.utils.isConnectedOrConnecting

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : AppCompatActivity(), CartListAdapter.CartUpdate,
    ProductOptionFrag.OnAddToCartCallback {
    // An empty value means no logged-in customer: checkout then shows the login snackbar, and
    // quantity changes show an error instead of calling the API.
    private var custId: String = ""
    private var orderId: String = ""
    private var truckId: String = ""
    private var mOperatingTime: String = ""
    private var mTruckStripeId: String = ""
    // Rebuilt from zero in showCartItems and deleteSuccess, then handed to checkout as a string.
    private var tot_price: Double = 0.0
    // Set only when checkout returns RESULT_OK; it makes onBackPressed finish with RESULT_OK
    // instead of the default back behaviour.
    private var shouldUpdateTruckDetails: Boolean = false
    private var tablelList: ArrayList<Tables>? = null
    private var truckSettings: TruckSettings? = null
    var truck: Truck? = null
    private var taxPercentage: Double = 0.0
    private var taxStatus: Int = 0
    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var dialog: MyProgressDialog
    // Assigned only in showCartItems once a non-empty cart arrives, and replaced by a new instance
    // on every reload.
    lateinit var adapter: CartListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        dialog = MyProgressDialog(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        custId = intent.getStringExtra(EXTRA_CUST_ID) ?: ""
        // Missing extras become empty strings, which are then sent unchanged in every request map.
        orderId = intent.getStringExtra("order_id") ?: ""
        truckId = intent.getStringExtra("truck_id") ?: ""
        Log.e("Cust Id", "$custId TruckId $truckId")
        // The table list, truck settings and truck are read only here and are forwarded unchanged
        // to checkout.
        intent?.apply {
            tablelList = getSerializableExtra(EXTRA_TABLE_LIST) as ArrayList<Tables>
            truckSettings = getSerializableExtra(EXTRA_TRUCK_SETTING) as TruckSettings?
            truck = getSerializableExtra(EXTRA_TRUCK_DATA) as Truck?
        }
        mTruckStripeId = intent?.extras?.getString(EXTRA_TRUCK_STRIPE_ID, "") ?: ""
        mOperatingTime = intent.getStringExtra("operating_time") ?: ""
        taxStatus = intent?.getIntExtra(EXTRA_TAX_STATUS, 0) ?: 0
        taxPercentage = intent?.getDoubleExtra(EXTRA_TAX_PERCENTAGE, 0.0) ?: 0.0
        // Without a customer id this offers login; otherwise it forwards the order, truck and tax
        // data together with the current total to the pickup or delivery screen.
        btnDone.setOnClickListener {
            if (TextUtils.isEmpty(custId))
                openLogin()
            else if (isAddedNote()) {
                val intent = Intent(this, PickupOrDeliveryAct::class.java)
                intent.apply {
                    putExtra(EXTRA_ORDER_ID, orderId)
                    putExtra(EXTRA_CUST_ID, custId)
                    putExtra(EXTRA_TRUCK_ID, truckId)
                    putExtra("operating_time", mOperatingTime)
                    putExtra(EXTRA_TRUCK_STRIPE_ID, mTruckStripeId)
                    putExtra("total_price", tot_price.toString() + "")
                    putExtra(EXTRA_TAX_PERCENTAGE, taxPercentage)
                    putExtra(EXTRA_TAX_STATUS, taxStatus)
                    putExtra(EXTRA_TABLE_LIST, tablelList)
                    putExtra(EXTRA_TRUCK_SETTING, truckSettings)
                    putExtra(EXTRA_TRUCK_DATA, truck)
                    // This extra carries the number of cart lines as an Int, not the lines
                    // themselves.
                    putExtra(EXTRA_CART_LIST, adapter.itemCount)
                }
                // Goes through the registered launcher so that an OK result can also close this
                // screen.
                launchCartConfirmActivity.launch(intent)
            } else {
                Toast.makeText(this, "Please Add Special Instruction", Toast.LENGTH_LONG).show()
            }
        }
        // Loads the cart lines and also requests the item count badge.
        getCartItems(orderId)
        // The badge background in the layout must be a GradientDrawable, or this cast throws.
        val background = txtItemCount.background as GradientDrawable
        background.setColor(ContextCompat.getColor(this, R.color.colorReject))
    }

    override fun noDataFound() {

    }

    // shouldUpdateOrder and currOrderId are set on every call, after the request has started, so
    // that other screens treat this order as changed.
    override fun updateAddToCart(item: Item, quantity: Int) {

        if (custId.isNotEmpty()) {
            updateCart(item, quantity)
        } else {
            showSnack(getString(R.string.err_add_to_cart_login))
        }
        shouldUpdateOrder = true
        currOrderId = orderId
    }

    // Only the text-returning positive callback acts. It finds the line by id in the adapter's
    // current items, writes the note into that Item and sends the update with the given quantity;
    // if no line matches, nothing is sent.
    override fun openSpecialPriceDailog(
        id: String,
        quantity: Int,
        price: Double,
        note: String,
        customization: String
    ) {
        DialogUtils.openEditTextDialog(
            this, getString(R.string.enter_special_inst),
            getString(R.string.save),
            getString(R.string.discard),
            note,
            object : DialogUtils.OnEditDialogClickListener {
                override fun onPositiveButtonClick(edtMessage: String) {
                    adapter.items?.find { it.id == id }?.let { it.note = edtMessage; updateCart(it, quantity) }
                }

                override fun onPositiveButtonClick() {

                }

                override fun onNegativeButtonClick() {


                }

            })
    }


    // When offline, this shows a retry snackbar whose action reloads the cart rather than
    // resending the change. Every map value is a string, and null fields become empty strings.
    private fun updateCart(item: Item, quantity: Int) {
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
        } else {

            dialog.show()
            val map = HashMap<String, String>()
            map[ID] = item.id
            // Turns a count such as 3 into "3".
            map[QUANTITY] = "" + quantity
            map[TRUCK_ID] = "" + truckId
            map[ITEM_ID] = "" + item.item_id
            map[EXTRA_ORDER_ID] = "" + orderId
            map[PRICE] = "" + item.price
            map[DATETIME] = "" + DateUtilz.getCurrantDate()
            map[CUSTOMIZATION] = item.customizations ?: ""
            map[CUSTOMIZATION_ID] = item.customizations_id ?: ""
            map[NOTE] = item.note ?: ""
            map[WEIGHT] = ""


            // disposable is shared, so each new request replaces the previous reference. Success
            // dismisses the progress dialog in addToCartSuccess, and failure dismisses it in
            // showError.
            disposable = chilliApiService(this).updateCart(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response -> addToCartSuccess(response, item.id) },
                    { error -> showError(error) }
                )
        }
    }


    // After the option sheet saves a line, the whole cart is fetched again instead of patching the
    // adapter.
    override fun onAddedToCartSuccess(addToCartRes: AddToCartResponse) {
        shouldUpdateOrder = true
        getCartItems(orderId)
    }

    // Only the positive button removes the line; declining does nothing.
    override fun openDeleteCart(itemId: String, position: Int) {
        DialogUtils.openDialog(
            this,
            "Are you sure want to delete this order?",
            "Delete",
            "No",
            true,
            object : DialogUtils.OnDialogClickListener {
                override fun onPositiveButtonClick() {
                    removeProduct(itemId, position)
                }

                override fun onNegativeButtonClick() {

                }
            }
        )
    }

    // Only the line id is sent. The position is passed on to deleteSuccess so that the same row
    // can be dropped locally without a refetch.
    private fun removeProduct(itemId: String, position: Int) {
        dialog.show()
        val map = HashMap<String, String>()
        map[ID] = itemId
        disposable = chilliApiService(this).removeProduct(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> deleteSuccess(result, position) },
                { error -> showError(error) }
            )
    }

    private fun deleteSuccess(
        result: JsonObject,
        position: Int
    ) {
        dialog.dismiss()
        // If status is false, the dialog is closed but the list and totals stay as they were.
        if (result["status"].asBoolean) {
            shouldUpdateOrder = true
            adapter.removeItem(position)
            // The count and total are recomputed from the lines that remain after removal.
            tot_price = 0.0
            var count = 0
            adapter.items?.forEach {
                count += it.quantity.toInt()
                tot_price +=
                    if (it.weight >= 0.1) it.weight * (it.price / it.item_weight) else it.price * it.quantity
                        .toInt()
            }
            // This sums quantities rather than lines: two lines with quantities 2 and 3 show "5".
            txtItemCount.text = "" + count
            txt_totalPrice.text = "$" + String.format("%.2f", tot_price)
            // Removing the last line switches to the empty-cart layout.
            if (adapter.items?.size == 0) {
                showEmptyCart()
            }
        }
    }

    // Fetches the product's options, then opens the option sheet prefilled with this line's
    // customizations, id, quantity, note and weight, plus the stock value from the response.
    override fun openEditCart(item: Item) {
        dialog.show()
        disposable = chilliApiService(this).getOrderOptions(item.item_id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    moveToEditProductOpt(
                        response,
                        item.item_id,
                        item.customizations + "",
                        item.customizations_id + "",
                        item.id,
                        item.quantity,
                        item.note ?: "",
                        response.data.detail.instock,
                        item.weight)
                },
                { error -> showError(error) }
            )
    }

    // Closes the progress dialog and shows the sheet, which reports a save back through
    // onAddedToCartSuccess.
    private fun moveToEditProductOpt(
        productOption: ProductOption,
        itemId: String,
        customization: String,
        customizationIds: String,
        id: String,
        qty: String,
        note: String,
        inStock: Int,
        weight: Double) {
        dialog.dismiss()
        val productOptionFrag = ProductOptionFrag(
            itemId,
            custId,
            truckId,
            orderId,
            productOption,
            customization,
            customizationIds,
            id,
            qty,
            note,
            inStock,
            weight)
        productOptionFrag.show(supportFragmentManager, "d")
    }

    // Puts the server's data string straight into the badge; a failure only goes to showError.
    private fun getCartSize(orderId: String) {
        val map = HashMap<String, String>()
        map[CUSTOMER_ID] = custId
        map[ORDER_ID] = orderId
        disposable = chilliApiService(this).getCartSize(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { model -> txtItemCount.text = model.data },
                { error -> showError(error) }
            )
    }

    private fun startLoginAct() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    // The snackbar's Login action opens LoginActivity; nothing else changes here.
    override fun openLogin() {
        btnDone.getActionSnackbar("You are not login, Please click login")
            .setAction("Login", View.OnClickListener { startLoginAct() }).show()
    }

    // Returning from login picks up the stored id, so checkout and updates work without
    // restarting. An empty stored id leaves custId unchanged.
    override fun onResume() {
        super.onResume()
        var id = Preference.readString(this, "id", "")
        if (id.isNotEmpty()) {
            custId = id
        }
    }

    // When offline, this shows the retry snackbar and returns with the views untouched. Otherwise
    // it hides the empty layout, shows the spinner and starts two requests, one for the lines and
    // one for the count. Both assign disposable, so it ends up holding the count request.
    private fun getCartItems(orderId: String) {

        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            return
        }
        layoutEmptyCart.visibility = View.GONE
        progress.visibility = View.VISIBLE

        val map = HashMap<String, String>()
        map[CUSTOMER_ID] = custId
        map[ORDER_ID] = orderId
        Log.e("Map", "" + map)
        disposable = chilliApiService(this).showCartItems(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: ShowCartResponse? -> showCartItems(response) },
                { error -> showError(error) }
            )
        getCartSize(orderId)
    }

    // A null response or a status other than true only hides the spinner. A true status requires
    // data to be non-null.
    private fun showCartItems(result: ShowCartResponse?) {
        progress.visibility = View.GONE
        result?.run {
            if (status == true) {
                Log.d("DATA", message ?: "")
                val data = data!!
                if (data.isNotEmpty()) {
                    tot_price = 0.0
                    for (item in data) {
                        tot_price +=
                            if (item.weight >= 0.1) item.weight * (item.price / item.item_weight) else item.price * item.quantity
                                .toInt()
                        // Each line's name overwrites the same user property, so the last line's
                        // name is the one that remains.
                        addFavCardFirebaseEvent(item.name)
                    }
                    txt_totalPrice.text = "$" + String.format("%.2f", tot_price)
                    adapter = CartListAdapter(result.data, this@CartActivity, this@CartActivity)
                    recCartItems.layoutManager = LinearLayoutManager(this@CartActivity)
                    recCartItems.adapter = adapter
                    // The cache size equals the line count, so every row view stays cached.
                    recCartItems.setItemViewCacheSize(data.size)
                    recCartItems.setNestedScrollingEnabled(false)
                    btnDone.visibility = View.VISIBLE
                    recCartItems.visibility = View.VISIBLE
                    layoutEmptyCart.visibility = View.GONE
                    linearLayout.visibility = View.VISIBLE
                } else
                    showEmptyCart()
            }
        }
    }

    // Hides the list, the totals area and the checkout button, leaving only the empty-cart layout.
    private fun showEmptyCart() {
        layoutEmptyCart.visibility = View.VISIBLE
        btnDone.visibility = View.GONE
        recCartItems.visibility = View.GONE
        linearLayout.visibility = View.GONE
    }

    private fun addFavCardFirebaseEvent(food: String) {
        mFirebaseAnalytics.setUserProperty("favorite_food", food)
    }

    // Logs the failure and hides both progress indicators; the user sees no message.
    fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        progress.visibility = View.GONE
        dialog.dismiss()
    }

    // Retry always reloads the cart for the current orderId, whatever action failed.
    fun showRetrySnack(msg: String) {
        btnDone.getActionSnackbar(msg).setAction(getString(R.string.btn_retry)) { getCartItems(orderId) }.show()
    }

    fun showSnack(msg: String) {
        btnDone.showErrorSnackbar(msg)
    }


    // On success this shows the server message and reloads the cart. Otherwise it warns and
    // redraws the rows from the adapter's current items, which keep any note already written into
    // them.
    private fun addToCartSuccess(
        result: AddToCartResponse?,
        id: String
    ) {
        dialog.dismiss()
        if (result != null && result.status == true) {
            btnDone.showSuccessSnackbar(result.message!!)
            getCartItems(orderId)
        } else {
            btnDone.showWarningSnackbar(result?.message ?: "")
            adapter.notifyDataSetChanged()
        }
    }

    // Registered as a property initializer so that registration happens before the activity
    // starts, as AndroidX requires.
    private val launchCartConfirmActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.e("Result", "Code ${result.resultCode}")
            if (result.resultCode == Activity.RESULT_OK) {
                shouldUpdateTruckDetails = true
                onBackPressed()
            }
        }

    // After a completed checkout, this returns RESULT_OK to the caller instead of the default back
    // behaviour.
    override fun onBackPressed() {
        if (shouldUpdateTruckDetails) {
            setResult(Activity.RESULT_OK)
            finish()
        } else
            super.onBackPressed()
    }

    private fun isAddedNote(): Boolean {
        return true
    }
}
