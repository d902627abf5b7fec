/*
 * Shows one truck's product catalogue and keeps it in step with the customer's cart on the server.
 * onCreate reads the truck or store id and downloadDetail fetches it; loadDetails then stores the
 * truck, tables, settings and order id, builds the category list and drawer menu adapters, and
 * starts the cart sync. getCartItems and getCartSize push per-item quantities into the category
 * adapter and set the toolbar badge. Adding an item goes through cartAdded, either straight to
 * addToCart or through the options fragment; both depend on truck, custId and mOrder_id from the
 * detail load. Login results, the cart screen's result and onResume each send control back into
 * these loaders.
 */
package com.elbelix.app.product.act

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.elbelix.app.R
import com.elbelix.app.api.response.AddToCartResponse
import com.elbelix.app.api.response.Category
import com.elbelix.app.api.response.FavouriteResponse
import com.elbelix.app.api.response.Order
import com.elbelix.app.api.response.ShowCartResponse
import com.elbelix.app.api.response.TruckDetailResponse
import com.elbelix.app.api.response.TruckSettings
import com.elbelix.app.api.response.model.Item
import com.elbelix.app.api.response.model.Tables
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.cart.act.CartActivity
import com.elbelix.app.product.adapter.ProductCategoryAdapter
import com.elbelix.app.product.adapter.ProductCategoryMenuAdapter
import com.elbelix.app.product.adapter.ProductItemListAdapter
import com.elbelix.app.product.frag.ProductOptionFrag
import com.elbelix.app.product.model.ProductOption
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.DialogUtils
import com.elbelix.app.utils.GetPicassoAuth
import com.elbelix.app.utils.MyProgressDialog
import com.elbelix.app.utils.Preference
import com.elbelix.app.utils.image.PinchZoomImageView
import com.elbelix.app.utils.showSuccessSnackbar
import com.elbelix.app.utils.getActionSnackbar
import com.elbelix.app.utils.showErrorSnackbar
import com.elbelix.app.utils.shareText
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.disposable
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.shouldUpdateOrder
import com.elbelix.app.utils.currOrderId
import com.elbelix.app.utils.EXTRA_STORE_NAME
import com.elbelix.app.utils.EXTRA_STORE_ID
import com.elbelix.app.utils.EXTRA_CUST_ID
import com.elbelix.app.utils.EXTRA_TRUCK_DATA
import com.elbelix.app.utils.EXTRA_TRUCK_STRIPE_ID
import com.elbelix.app.utils.EXTRA_TAX_PERCENTAGE
import com.elbelix.app.utils.EXTRA_TAX_STATUS
import com.elbelix.app.utils.EXTRA_TABLE_LIST
import com.elbelix.app.utils.EXTRA_TRUCK_SETTING
import com.elbelix.app.utils.EXTRA_TRUCK_ID
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.ORDER_ID
import com.elbelix.app.utils.TRUCK_ID
import com.elbelix.app.utils.ITEM_ID
import com.elbelix.app.utils.QUANTITY
import com.elbelix.app.utils.CUSTOMIZATION
import com.elbelix.app.utils.CUSTOMIZATION_ID
import com.elbelix.app.utils.PRICE
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.NOTE

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.act_product_list.*

class ProductInfoActivity : BaseActivity(),
    ProductItemListAdapter.CartUpdate,
    ProductOptionFrag.OnAddToCartCallback {

    // Set only by loadDetails, from the first truck in the response. startCart and displayList
    // dereference it with !!, so they assume a detail load has already succeeded.
    var truck: Truck? = null
    // Taken from the first order in the detail response, and only when that list is non-empty;
    // otherwise the value from an earlier load stays.
    var order: Order? = null
    // Bound in onCreateOptionsMenu. setupBadge writes to it, so a badge update that arrives before
    // the menu exists would touch an uninitialised property.
    lateinit var textCartItemCount: TextView
    lateinit var dialog: MyProgressDialog
    // The filtered category list shared by the item adapter and the drawer menu adapter.
    // displayUpdatedOrder uses its indices as adapter positions, so it must stay the same list
    // instance that the adapter was built with.
    private lateinit var truckCategoryList: ArrayList<Category>
    private lateinit var mProductCategoryAdapter: ProductCategoryAdapter
    // Read from the intent. While it is true, onResume skips its cart refresh; displayUpdatedOrder
    // clears it once a cart response has been applied.
    var fromHome: Boolean = false
    // Cleared and refilled on each detail load, then handed to the cart screen.
    var tableList = ArrayList<Tables>()
    var truckSetting: TruckSettings? = null

    // An empty value means no known customer, and cartAdded and the cart menu then ask the user to
    // log in. It is filled from the stored preference, from onResume, from the login result, or
    // from the truck's customer id when it is still empty.
    private var custId = ""
    // Set to "0" by loadDetails when there is no order or no logged-in user, and replaced by the
    // id that each successful add-to-cart returns. addToCart and the cart screen both send it, and
    // updateOrder ignores it when it is empty or "0".
    private var mOrder_id = ""
    // The item chosen in cartAdded. getOptions and addToCart read it from here instead of taking
    // it as a parameter.
    private var mItem_id = ""
    private var mTruckId = "263"
    // Stored by cartAdded. addToCart sends a fixed quantity of 1 and does not read this value.
    var mQuantity = ""
    var mPrice = ""

    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    // Unfiltered copy of the categories that search reads from, so each query filters the full
    // list rather than the previous result.
    private var truckMainCategoryList = ArrayList<Category>()
    // Matched case-insensitively as substrings of category names in loadDetails.
    private val KEY_ADJUSTMENT = "Adjustment"
    private val KEY_Refund = "Refund"
    private val KEY_Discount = "Discount"

    // custId is read before downloadDetail, which sends it. The dialog and analytics are created
    // first because the async callbacks use them.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_product_list)
        dialog = MyProgressDialog(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        custId = Preference.readString(this, "id", "")
        fromHome = intent.getBooleanExtra("fromHome", false)
        title = intent.getStringExtra(EXTRA_STORE_NAME)
        // Prefers the store id extra, then the truck id extra, and falls back to an empty id.
        downloadDetail(intent.getStringExtra(EXTRA_STORE_ID) ?: intent.getStringExtra(EXTRA_TRUCK_ID) ?: "")
        checkAppUpdate()
        setSearchListener()
    }


    private fun setSearchListener() {
        // Every edit re-runs the whole filter on the current text.
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                performSearchProd()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // The keyboard search action also filters and consumes the event. Other actions return
        // false so that default handling continues.
        et_search.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    performSearchProd()
                    return@setOnEditorActionListener true
                }
            }

            false
        }
    }

    // Lowercases the trimmed query and keeps each item whose name or brand contains it. Each
    // category with at least one match is rebuilt around only its matches, and empty categories
    // are dropped. For example, the query " Tea " keeps an item named "Green tea". An empty query
    // matches every item, so the full list comes back.
    private fun performSearchProd() {
        val filteredCategories = ArrayList<Category>()
        truckMainCategoryList.forEach {
            var filteredItem = ArrayList<Item>()
            it.items.forEach { item ->
                if (item.name.toLowerCase(Locale.getDefault()).contains(
                        et_search.text.trim().toString().toLowerCase(Locale.getDefault())
                    ) || item.brand_name.toLowerCase(Locale.getDefault()).contains(
                        et_search.text.trim().toString().toLowerCase(Locale.getDefault())
                    )
                ) {
                    filteredItem.add(item)
                }
            }
            if (filteredItem.isNotEmpty()) {
                filteredCategories.add(Category(it.categoryName, filteredItem))
            }
        }
        // Before loadDetails builds the adapter, typing has no effect.
        if (::mProductCategoryAdapter.isInitialized) {
            mProductCategoryAdapter.updateFilter(filteredCategories)
        }
    }

    // The drawer menu lists the same categories. scrollToCategory is the way back from a menu tap.
    private fun setMenuRvAdapter() {
        val truckDetailMenuAdapter = ProductCategoryMenuAdapter(truckCategoryList, this)
        rv_category.adapter = truckDetailMenuAdapter
    }

    // An open end drawer is closed first, and only otherwise does back leave the screen.
    override fun onBackPressed() {
        when (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            true -> drawer_layout.closeDrawer(GravityCompat.END)
            else -> super.onBackPressed()
        }
    }

    // Storing the returned order id makes the following adds join the same order. The cart is then
    // re-read to refresh quantities and the badge. When status is not true, only the loader is
    // hidden.
    override fun onAddedToCartSuccess(result: AddToCartResponse) {
        showLoader(false)
        if (result.status == true) {
            recItems.showSuccessSnackbar(result.message!!)
            mOrder_id = result.data?.id!!
            getCartItems(mOrder_id)
        }
    }

    override fun noDataFound() {
        recItems.showSuccessSnackbar("No Option Data Available!")
    }

    // Login is checked first. Items with no customisation and no price by weight go straight to
    // addToCart; any other item first fetches its options and shows ProductOptionFrag.
    override fun cartAdded(item: Item, quantity: Int, price: Double) {
        mItem_id = item.id
        mQuantity = quantity.toString()
        mPrice = price.toString()
        when {
            custId.isEmpty() -> openLogin(getString(R.string.err_add_to_cart_login))
            item.Customization == 0 && item.price_by_weight == 0 -> {
                addToCart()
            }
            else -> {
                getOptions(item)
            }
        }

    }

    // Relies on mItem_id having been set by cartAdded just before. It uses the modal dialog rather
    // than the inline progress view.
    private fun getOptions(truckItem: Item) {
        dialog.show()
        disposable = chilliApiService(this).getOrderOptions(mItem_id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ displayList(it, truckItem) }, { showOptionError(it) })

    }

    // addToCart also reads this view's visibility as a busy flag.
    private fun showLoader(isShow: Boolean = true) {
        when (isShow) {
            true -> progress.visibility = View.VISIBLE
            else -> progress.visibility = View.GONE
        }
    }

    // Also hides the inline loader through showSnack.
    private fun showOptionError(error: Throwable) {
        dialog.dismiss()
        showSnack("" + error.message)
    }

    // A null result shows nothing. The fragment receives the current order id, so options it adds
    // go to the same order.
    private fun displayList(result: ProductOption?, truckItem: Item) {
        dialog.dismiss()

        result?.let {

            ProductOptionFrag(
                mItem_id,
                custId,
                truck?.id!!,
                mOrder_id,
                it,
                stokeItem = truckItem.instock
            ).show(supportFragmentManager, "")
        }


    }

    // Request code 1001 is the one onActivityResult handles to adopt the logged-in id.
    override fun openLogin(message: String) {
        recItems.getActionSnackbar(message)
            .setAction(getString(R.string.sign_in)) {
                startActivityForResult(
                    Intent(
                        this,
                        LoginActivity::class.java
                    ), 1001
                )
            }.show()
    }

    // createDialog returns a pair: first is the inflated view, second is the dialog that gets
    // shown and dismissed.
    override fun openInfo(truckItem: Item) {
        var dialog = DialogUtils.createDialog(this, R.layout.dialog_info)
        dialog.first.findViewById<TextView>(R.id.txt_message).text = truckItem.description
        dialog.first.findViewById<MaterialButton>(R.id.btn_ok).setOnClickListener { dialog.second.dismiss() }
        dialog.second.show()
    }

    // The image is loaded into the pinch-zoom view through the authenticated Picasso instance, and
    // the dialog is shown without waiting for the load.
    override fun loadPanImage(url: String) {
        var dialog = DialogUtils.createDialog(this, R.layout.dialog_image_zoom)
        var imgView = dialog.first.findViewById(R.id.img_pinch) as PinchZoomImageView
        GetPicassoAuth.getPicasso(this)?.load(url)?.into(imgView)
        dialog.second.show()
    }

    // Logs a SELECT_CONTENT event carrying the stored user id and first name, with the content
    // type "<truck name> Info Open".
    private fun addFirebaseEvent(truckName: String) {
        val bundle = Bundle()
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID, Preference.readString(
                this,
                "id",
                ""
            )
        )
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_NAME, Preference.readString(
                this,
                "firstname",
                ""
            )
        )
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "$truckName Info Open")
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }


    // Tries an explicit maps component with a geo URI. If no such activity exists, it opens the
    // store listing through a market URI, and if that fails too, through the web URL.
    private fun openGoogleMaps() {
        try {
            val uri =
                Uri.parse("geo:" + truck!!.latitude + "," + truck!!.longitude + "?q=" + truck!!.latitude + "," + truck!!.longitude + "(" + android.R.attr.label + ")")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.component =
                ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                val uri = Uri.parse("market://details?id=com.google.android.apps.maps")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (innerEx: ActivityNotFoundException) {
                val uri = Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }

            e.printStackTrace()
        }

    }

    // Re-reading the stored id lets a login made on another screen take effect here. The cart
    // refresh runs only when the shared shouldUpdateOrder flag is set and the screen was not
    // opened from home, and it uses the shared currOrderId.
    override fun onResume() {
        super.onResume()
        val id = Preference.readString(this, "id", "")
        if (id.isNotEmpty()) {
            custId = id
        }
        if (!fromHome && shouldUpdateOrder) {

            getCartItems(currOrderId)
        }
    }

    // The cart item uses a custom action view, which does not route taps to onOptionsItemSelected
    // by itself, so its click listener forwards them. The badge stays hidden until getCartSize
    // reports a count.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_product, menu)
        val item = menu.findItem(R.id.action_cart)
        MenuItemCompat.getActionView(item).also {
            textCartItemCount = it.findViewById<View>(R.id.cart_badge) as TextView
            textCartItemCount.visibility = View.GONE
            it.setOnClickListener {
                onOptionsItemSelected(item)
            }
        }

        return true
    }

    // The cart entry needs a customer id, otherwise it asks for login. The menu entry toggles the
    // right-hand drawer.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_cart -> {
                if (custId.isEmpty()) {
                    openLogin(getString(R.string.err_add_to_cart_login))
                } else {
                    startCart()
                }

                true
            }
            R.id.action_menu -> {
                when (drawer_layout.isDrawerOpen(Gravity.RIGHT)) {
                    true -> drawer_layout.closeDrawer(Gravity.RIGHT)
                    else -> drawer_layout.openDrawer(Gravity.RIGHT)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Sends the current order, the customer id, the truck and its tax, stripe, table and settings
    // data. truck!! requires a finished detail load. The result comes back to launchCartActivity.
    private fun startCart() {
        var intent = Intent(this, CartActivity::class.java)
        intent.putExtra("order_id", mOrder_id)
        intent.putExtra(EXTRA_CUST_ID, custId)
        intent.putExtra("truck_id", truck!!.id)
        intent.putExtra(EXTRA_TRUCK_DATA, truck)
        intent.putExtra(EXTRA_TRUCK_STRIPE_ID, truck?.stripe_connect_id)
        intent.putExtra("operating_time", truck!!.operatingtime)
        intent.putExtra(EXTRA_TAX_PERCENTAGE, truck!!.tax_percentage)
        intent.putExtra(EXTRA_TAX_STATUS, truck!!.tax_status)
        intent.putExtra(EXTRA_TABLE_LIST, tableList)
        intent.putExtra(EXTRA_TRUCK_SETTING, truckSetting)
        launchCartActivity.launch(intent)
    }

    // Only the exact string "0" hides the badge; any other value is shown as text, for example
    // "3".
    private fun setupBadge(count: String) {
        if (count == "0") {
            if (textCartItemCount.visibility != View.GONE) {
                textCartItemCount.visibility = View.GONE
            }
        } else {
            textCartItemCount.visibility = View.VISIBLE
        }
        textCartItemCount.text = "" + count

    }

    // The customer id prefers the stored preference and falls back to custId. Two requests start,
    // one for the cart items and one for the count. When offline, the retry snack reloads the
    // truck detail, which in turn reloads the cart.
    private fun getCartItems(orderID: String) {
        if (isConnectedOrConnecting(this)) {
            showLoader()
            var customerID: String = Preference.readString(this, "id", "")
            if (customerID.isEmpty()) {
                customerID = custId
            }
            val map = HashMap<String, String>()
            map[CUSTOMER_ID] = customerID
            map[ORDER_ID] = orderID

            disposable = chilliApiService(this).showCartItems(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ displayUpdatedOrder(it) }, { showError(it) })
            getCartSize(orderID)

        } else {
            showRetrySnack(getString(R.string.err_network))
        }
    }

    // An empty cart clears every item's quantity to "" and resets both flags. Otherwise each item
    // whose id matches an order item gets that quantity, and items missing from the order keep
    // their previous value. A failed status leaves shouldUpdateOrder set, so the next onResume
    // tries again.
    private fun displayUpdatedOrder(result: ShowCartResponse?) {
        showLoader(false)
        if (result != null && result.status == true) {
            if (result.data != null && result.data.isEmpty()) {
                shouldUpdateOrder = false
                fromHome = false
                truckCategoryList.forEach { category ->
                    val catIndex = truckCategoryList.indexOf(category)
                    category.items.forEach { item ->
                        val itemIndex = category.items.indexOf(item)
                        mProductCategoryAdapter.updateItemQuantity(
                            catIndex,
                            itemIndex, ""
                        )
                    }
                }
                return

            }
            truckCategoryList.forEach { category ->
                val catIndex = truckCategoryList.indexOf(category)
                category.items.forEach { item ->
                    val itemIndex = category.items.indexOf(item)
                    result.data!!.forEach { orderItem ->
                        if (orderItem.id == item.id) {
                            mProductCategoryAdapter.updateItemQuantity(
                                catIndex,
                                itemIndex, orderItem.quantity
                            )
                        }
                    }
                }
            }
            shouldUpdateOrder = false
            fromHome = false
        }

    }

    // The response's data string goes to setupBadge unchanged.
    private fun getCartSize(orderID: String) {
        var customerID: String = Preference.readString(this, "id", "")
        if (customerID.isEmpty()) {
            customerID = custId
        }
        val map = HashMap<String, String>()
        map[CUSTOMER_ID] = customerID
        map[ORDER_ID] = orderID

        disposable = chilliApiService(this).getCartSize(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ setupBadge(it.data) }, { showError(it) })

    }

    // The truck's favourite flag becomes 1 on success and 0 otherwise. A success message shows
    // only on success.
    private fun favouriteTruckSuccess(result: FavouriteResponse) {
        showLoader(false)
        truck?.favourite = if (result.status == true) 1 else 0
        if (result.status == true) {
            recItems.showSuccessSnackbar(result.message!!)
        }
    }

    // The early return while the progress view is visible stops a second tap from sending a
    // duplicate request. When offline, nothing is sent and no message is shown.
    private fun addToCart() {
        if (progress.isShown) {
            return
        }
        if (isConnectedOrConnecting(this)) {
            showLoader(true)
            val map = java.util.HashMap<String, String>()
            map[CUSTOMER_ID] = custId
            map[TRUCK_ID] = "" + truck?.id
            map[ORDER_ID] = mOrder_id
            map[ITEM_ID] = mItem_id
            // Always one unit, with empty customisation fields.
            map[QUANTITY] = "" + 1
            map[CUSTOMIZATION] = ""
            map[CUSTOMIZATION_ID] = ""
            map[PRICE] = "" + mPrice
            map[DATETIME] = "" + DateUtilz.getCurrantDate()
            map[NOTE] = ""
            disposable = chilliApiService(this).addToCart(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAddedToCartSuccess(it) }, { showError(it) })
        }

    }

    // The customer id is sent only when it is known. The current date and time come from
    // DateUtilz.
    private fun downloadDetail(truckID: String) {
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            return
        }
        showLoader()
        val map = java.util.HashMap<String, String>()
        map[TRUCK_ID] = truckID
        map[DATETIME] = DateUtilz.getCurrantDate()
        if (!this.custId.isNullOrEmpty()) {
            map[CUSTOMER_ID] = "" + this.custId

        }
        disposable = chilliApiService(this).getTruckDetail(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadDetails(it) }, { showError(it) })


    }

    // Fills the truck, the tables and the settings. It then derives the order id: with order 57
    // and a logged-in user it becomes "57", while logged out or with no order it is "0". The
    // categories are filtered and the adapters built, and the cart sync starts last. A false
    // status shows the not-accepting-orders message.
    private fun loadDetails(truckDetailResponse: TruckDetailResponse) {
        if (truckDetailResponse.status) {
            showLoader(false)
            Log.d("DATA", "Truck " + truckDetailResponse)
            // Only the first truck in the list is used.
            this.truck = truckDetailResponse.data.truck[0]
            tableList.clear()
            tableList.addAll(truckDetailResponse.data.tables)
            truckSetting = truckDetailResponse.data.settings
            if (custId.isEmpty()) {
                // Without a logged-in id, the truck's customer id becomes the customer used for
                // cart calls.
                custId = "" + truck?.truck_customer_id
            }
            if (truckDetailResponse.data.order.isNotEmpty()) {
                order = truckDetailResponse.data.order[0]
            }
            var orderID = "0"
            if (order != null) {
                val isLoggedIn: Boolean = Preference.isUserLogin(this)

                if (isLoggedIn) {
                    orderID = "" + order!!.id
                }
            }
            mOrder_id = orderID
            // currOrderId is shared state that onResume and updateOrder also read.
            currOrderId = orderID

            // Only non-empty categories that are not adjustments, refunds or discounts are listed
            truckCategoryList =
                truckDetailResponse.data.category.filter { cat ->
                    cat.items.size > 0
                            && !cat.categoryName.contains(KEY_ADJUSTMENT, true)
                            && !cat.categoryName.contains(KEY_Refund, true)
                            && !cat.categoryName.contains(KEY_Discount, true)

                } as ArrayList<Category>
            // The unfiltered source for performSearchProd.
            truckMainCategoryList.clear()
            truckMainCategoryList.addAll(truckCategoryList)
            Log.e("Cat Size", "Cat Size ${truckCategoryList.size}")

            recItems.layoutManager = LinearLayoutManager(this)
            // The adapter must exist before getCartItems, because displayUpdatedOrder writes
            // quantities through it.
            mProductCategoryAdapter = ProductCategoryAdapter(
                this,
                this.truckCategoryList,
                true,
                this
            )
            recItems.setHasFixedSize(true)
            recItems.adapter = mProductCategoryAdapter
            recItems.isNestedScrollingEnabled = false
            getCartItems(currOrderId)


            addFirebaseEvent(truck?.name.toString())
            setMenuRvAdapter()
        } else {
            val msg = getString(R.string.not_accepting_orders)
            showSnack(msg)
        }

    }

    // Logs the error and hides the loader without telling the user.
    private fun showError(error: Throwable) {
        Log.e("ERROR", error.message ?: "")
        showLoader(false)
    }

    private fun showRetrySnack(msg: String) {
        recItems.getActionSnackbar(msg)
            .setAction(getString(R.string.btn_retry)) {
                // Retry prefers the store or truck id extra that onCreate read, and falls back to the
                // id of the truck already loaded.
                if (intent.hasExtra(EXTRA_STORE_ID) || intent.hasExtra(EXTRA_TRUCK_ID))
                    downloadDetail(intent.getStringExtra(EXTRA_STORE_ID) ?: "" + intent.getStringExtra(EXTRA_TRUCK_ID))
                else
                    downloadDetail("" + truck?.id)
            }.show()
    }

    // Shows the error and also hides the loader.
    private fun showSnack(msg: String) {
        recItems.showErrorSnackbar(msg)
        showLoader(false)
    }

    // The first name defaults to "Guest" when none is stored. The truck name becomes "null" when
    // no truck is loaded.
    fun onShareApp(view: View) {
        val name =
            Preference.readString(this, "firstname", "Guest")
        val shareMessage =
            getString(R.string.share_app_text, name, "" + truck?.name)
        shareMessage.shareText(this)
    }

    // Only a successful login under request 1001 that leaves a stored id is acted on: custId
    // adopts that id and updateOrder attaches the current order to it.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("onActivityResult", "" + requestCode)
        when (requestCode) {
            1001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val id = Preference.readString(this, "id", "")
                    if (id.isNotEmpty()) {
                        custId = id
                        updateOrder()
                    }
                }
            }
        }
    }

    // Skips the call for an empty order id or "0". After success it reloads the cart with the
    // shared currOrderId.
    private fun updateOrder() {
        if (!isConnectedOrConnecting(this)) {
            showRetrySnack(getString(R.string.err_network))
            return
        }
        if (mOrder_id.isNotEmpty() && mOrder_id != "0") {
            showLoader()
            val map = java.util.HashMap<String, String>()
            map[ORDER_ID] = mOrder_id
            map[CUSTOMER_ID] = custId

            disposable = chilliApiService(this).updateOrder(map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    showLoader(false)
                    Log.e("Update Order", "" + it)
                    getCartItems(currOrderId)

                }, { showError(it) })
        }


    }

    // Registered as a field initializer, which the activity result API requires before the
    // activity starts. An OK result reloads the loaded truck's detail, refreshing the categories
    // and cart state.
    private val launchCartActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            Log.e("Result", "Code " + result.resultCode)
            if (result.resultCode == Activity.RESULT_OK) {
                downloadDetail("" + truck?.id)
            }
        }

    // Closes the drawer first so the scrolled list is visible. The position goes to recItems
    // unchanged.
    fun scrollToCategory(position: Int) {
        if (drawer_layout.isDrawerOpen(GravityCompat.END)) {
            drawer_layout.closeDrawer(GravityCompat.END)
        }
        recItems.scrollToPosition(position);
    }
}
