/*
 * A full-screen dialog lets the user pick customization options and a count or weight for one
 * product, shows a running total, and sends the line to the server as a new or changed cart entry.
 * onViewCreated binds the adapter to mListOfOptions, then displayList fills that list and the
 * header, restores earlier choices in update mode, and listener wires the buttons. Every price
 * starts from the unit price that updateDetails stores in txt_name's tag, so no price method may
 * run before updateDetails. Submitting builds a field map for addToCart or updateCart, and a
 * successful response goes to the host activity before the dialog closes.
 */
package com.elbelix.app.product.frag

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.elbelix.app.R
import com.elbelix.app.api.response.AddToCartResponse
import com.elbelix.app.product.adapter.ProductOptionAdapter
import com.elbelix.app.product.model.CustomizationOptions
import com.elbelix.app.product.model.CustomizationType
import com.elbelix.app.product.model.Detail
import com.elbelix.app.product.model.ProductOption
import com.elbelix.app.utils.CUSTOMER_ID
import com.elbelix.app.utils.CUSTOMIZATION
import com.elbelix.app.utils.CUSTOMIZATION_ID
import com.elbelix.app.utils.DATETIME
import com.elbelix.app.utils.DateUtilz
import com.elbelix.app.utils.EXTRA_ORDER_ID
import com.elbelix.app.utils.GetPicassoAuth
import com.elbelix.app.utils.ID
import com.elbelix.app.utils.ITEM_ID
import com.elbelix.app.utils.NOTE
import com.elbelix.app.utils.ORDER_ID
import com.elbelix.app.utils.PRICE
import com.elbelix.app.utils.QUANTITY
import com.elbelix.app.utils.TRUCK_ID
import com.elbelix.app.utils.UNIT
import com.elbelix.app.utils.WEIGHT
import com.elbelix.app.utils.chilliApiService
import com.elbelix.app.utils.hide
import com.elbelix.app.utils.isConnectedOrConnecting
import com.elbelix.app.utils.setDisposable
import com.elbelix.app.utils.show

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.frag_product_option.view.*

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The constructor values fill the form: customizationOpt decides add versus update mode,
 * customizationOptIds, qty, note and weight preset an existing cart line, and stokeItem of -1
 * means no stock limit. The framework recreates the sheet with the no-argument form, without these
 * values, and the sheet then closes itself.
 */
class ProductOptionFrag(
    var itemId: String = "",
    var custId: String = "",
    var truckId: String = "",
    var orderId: String = "",
    var productOptions: ProductOption? = null,
    var customizationOpt: String = "",
    var customizationOptIds: String = "",
    var id: String = "",
    var qty: String = "",
    var note: String = "",
    var stokeItem: Int = -1,
    var weight: Double = 1.0
) : DialogFragment() {
    /**
     * Shared with ProductOptionAdapter, which holds the same list. It only receives types that
     * have at least one option, and the selection flags on its items are what every price and
     * selection method reads.
     */
    private val mListOfOptions = ArrayList<CustomizationType>()
    /**
     * Set in onAttach from the host context, so the host activity has to implement
     * OnAddToCartCallback.
     */
    private lateinit var onAddToCartCallback: OnAddToCartCallback


    interface OnAddToCartCallback {
        fun onAddedToCartSuccess(addToCartRes: AddToCartResponse)
        fun noDataFound()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The `as` cast throws ClassCastException when the host does not implement the interface,
        // so the dialog cannot attach to such a host.
        onAddToCartCallback = context as OnAddToCartCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Material_Light_NoActionBar_Fullscreen
        );
        if (productOptions == null) dismiss()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_product_option, container, false)
    }

    var TAG = "ProductOptionFrag"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is set first so that displayList's notifyDataSetChanged reaches it.
        // getOptions then runs updateDetails, which sets the price tag before listener makes any
        // button able to trigger a price calculation.
        setAdapter()
        getOptions()
        listener()
    }

    private fun listener() {
        // A stokeItem of -1 skips the stock check. With stokeItem 3, a count of 3 shows the toast
        // and stays at 3, while a count of 2 rises to 3.
        requireView().btnAddItem.setOnClickListener {
            if (stokeItem != -1 && requireView().txtItemCount.text.toString()
                    .toInt() >= stokeItem
            ) {
                Toast.makeText(requireContext(), "Only $stokeItem left", Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }

            requireView().txtItemCount.text =
                (requireView().txtItemCount.text.toString().toInt() + 1).toString()

            val price = DecimalFormat("0.00").format(calculatedSelectedPrice());
            requireView().btnAdd.text =
                if (isForUpdateCart()) getString(R.string.update__cart, "$$price") else getString(
                    R.string.add_to_cart,
                    "$$price"
                )
        }
        requireView().btnDeleteItem.setOnClickListener {
            // The count never drops below 1, so the division in getSingleProductPrice never
            // divides by zero.
            if (requireView().txtItemCount.text.toString().toInt() > 1) {
                requireView().txtItemCount.text =
                    (requireView().txtItemCount.text.toString().toInt() - 1).toString()
                val price = DecimalFormat("0.00").format(calculatedSelectedPrice())

                requireView().btnAdd.text =
                    if (isForUpdateCart()) getString(R.string.update__cart, "$$price") else getString(
                        R.string.add_to_cart,
                        "$$price"
                    )
            }
        }
        requireView().btnAdd.setOnClickListener {
            // The checks apply only in weight mode, where layout_price is visible. They run in
            // order: empty weight, weight of zero or less, then a computed total of zero or less.
            if (requireView().layout_price.isShown && requireView().et_qty.text.isNullOrEmpty()) {
                Toast.makeText(context, "Please enter quantity", Toast.LENGTH_SHORT).show()
            } else if (requireView().layout_price.isShown &&
                requireView().et_qty.text.toString()
                    .toDouble() <= 0
            ) {
                Toast.makeText(context, "Please enter correct quantity", Toast.LENGTH_SHORT).show()
            } else if (requireView().layout_price.isShown &&
                requireView().txt_cost_value.text.toString()
                    .removePrefix("$")
                    .toDouble() <= 0
            ) {
                Toast.makeText(
                    context,
                    "Cant add your item, please add more quantities",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Update mode is chosen when customizationOpt is non-empty. See isForUpdateCart.
                if (isForUpdateCart()) {
                    updateCart()
                } else {
                    addToCart()

                }
            }

        }
        requireView().card_cancel.setOnClickListener {
            dismiss()
        }
        requireView().et_qty.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text is skipped so the total is not recomputed from a blank field. Text
                // that does not parse gives a cost of 0.0 through the catch in
                // calculatedSelectedPriceByQty.
                if (!requireView().et_qty.text.isNullOrEmpty())
                    requireView().txt_cost_value.text =
                        "$" + calculatedSelectedPriceByQty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun updateCart() {
        with(requireContext()) {
            // Nothing is sent while offline. When online, the progress view replaces the button
            // until the response arrives, and either addToCartSuccess or showError runs.
            if (isConnectedOrConnecting(this)) {
                requireView().progress_btn.visibility = View.VISIBLE
                requireView().btnAdd.visibility = View.GONE

                val map = HashMap<String, String>()
                // Unlike addToCart, this request names the existing cart line through ID and sends
                // EXTRA_ORDER_ID instead of CUSTOMER_ID and ORDER_ID.
                map[ID] = id
                map[QUANTITY] = requireView().txtItemCount.text.toString()
                // This is the price of a single item, not the total. See getSingleProductPrice.
                map[PRICE] = getSingleProductPrice()
                map[DATETIME] = "" + DateUtilz.getCurrantDate()
                map[TRUCK_ID] = truckId
                map[ITEM_ID] = itemId
                map[EXTRA_ORDER_ID] = orderId
                map[CUSTOMIZATION] = getSelectedValue()
                map[CUSTOMIZATION_ID] =
                    getSelectedCustomizationId()
                map[NOTE] = requireView().special_instruction.text.toString()
                map[WEIGHT] = requireView().et_qty.text.toString()
                // A missing unit becomes the literal text "null" through string concatenation.
                map[UNIT] = "" + productOptions?.data?.detail?.unit

                // The request runs on the io scheduler and its result is handled on the main
                // thread, because both handlers change views.
                setDisposable(
                    chilliApiService(requireContext())
                        .updateCart(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response ->
                                addToCartSuccess(response)
                            },
                            { error ->
                                showError(error)
                            }
                        )
                )
            }
        }
    }

    private fun getOptions() {
        // When productOptions is null, the list and header stay empty.
        productOptions?.let {
            displayList(it)
        }
    }

    private fun displayList(result: ProductOption) {
        // Types without options are dropped here, so indexing by isSelectPosForRadio never runs
        // against an empty list.
        mListOfOptions.addAll(filterEmptyList(result.data.customization_types))
        requireView().rv_options.adapter?.notifyDataSetChanged()

        updateDetails(result.data.detail)

        if (isForUpdateCart()) {
            // Update texts and qty

            requireView().txtItemCount.text = qty
            // The stored note can hold the literal text "null", which is not copied into the
            // field.
            if (note != "null") requireView().special_instruction.setText(note)

            // Update position of list
            mListOfOptions.forEach { options ->
                if (options.required == 1) {
                    var matchedOption: CustomizationOptions? = null
                    for (item in options.customization_options) {
                        // The match is against each id of the comma-separated stored id string.
                        if (customizationOptIds.split(",").contains("${item.id}")) {
                            matchedOption = item
                            break
                        }
                    }
                    // When no option of this type matched, the first option stays selected.
                    if (matchedOption != null) options.isSelectPosForRadio = options.customization_options.indexOf(matchedOption)

                } else {
                    // Every stored id that belongs to this type marks its option. For example, ids
                    // "4,9" and options 4, 7 and 9 mark options 4 and 9.
                    options.customization_options.filter {
                        customizationOptIds.split(",").contains("${it.id}")
                    }.forEach {
                        it.isSelectPos = true
                    }
                }
            }

            // Notify adapter
            requireView().rv_options.post {
                // post defers this block to the view's message queue, so it runs after the current
                // layout work.
                requireView().rv_options.adapter?.notifyDataSetChanged()

                // The prices are computed again with the restored options.
                if (result.data.detail.price_by_weight == 0) {
                    // The return value is ignored. The call is made so that it rewrites the button
                    // label with the restored total.
                    calculatedSelectedPrice()
                } else {
                    requireView().txt_cost_value.text = "$" + calculatedSelectedPriceByQty()
                }
            }
        }
    }


    private fun filterEmptyList(listTypes: List<CustomizationType>): List<CustomizationType> {
        return listTypes.filterNot { it.customization_options.isEmpty() }
    }

    private fun updateDetails(detail: Detail) {
        // Each call in the Picasso chain is null-safe, so no image is loaded when getPicasso
        // returns null.
        GetPicassoAuth.getPicasso(requireContext())
            ?.load(detail.img)
            ?.placeholder(R.drawable.splash)
            ?.fit()
            ?.into(requireView().img_item)

        // Concatenating with an empty string turns a null name or description into the text "null"
        // instead of failing.
        requireView().txt_name.text = "" + detail.name
        requireView().txt_desc.text = "" + detail.description

        // price_by_weight of 1 selects weight mode. The tag then holds the price of one unit of
        // weight: a sell_price of 12.00 for a weight of 2.0 stores 6.0.
        if (detail.price_by_weight == 1) {
            requireView().txt_name.tag = detail.sell_price.toDouble() / detail.weight
            requireView().txt_qty_postfix.text = "" + detail.unit
            if (isForUpdateCart()) {
                // In update mode the field shows the weight saved on the cart line. Otherwise it
                // shows the product's default weight, which sets the first total.
                requireView().et_qty.setText(weight.toString())
            } else {
                requireView().et_qty.setText(detail.weight.toString())
            }
            requireView().txt_price_value.text =
                getString(
                    R.string.price_per_unit,
                    "$" + detail.sell_price,
                    "" + detail.weight + " " + detail.unit
                )
            requireView().txt_cost_value.text =
                "$" + calculatedSelectedPriceByQty()

            requireView().layout_price.show()
            requireView().lin_qty.hide()
        } else {
            requireView().lin_qty.show()
            requireView().layout_price.hide()
            // In count mode the tag holds the full sell price, and calculatedSelectedPrice
            // multiplies it by the count.
            requireView().txt_name.tag =
                detail.sell_price.toDouble()
            calculatedSelectedPrice()
        }
    }

    private fun showError(error: Throwable) {
        // Only the button is restored, so the user can submit again. The error itself is not
        // shown.
        requireView().progress_btn.visibility = View.GONE
        requireView().btnAdd.visibility = View.VISIBLE
    }


    private fun setAdapter() {
        val adapter = ProductOptionAdapter(requireContext(), mListOfOptions, this)
        requireView().rv_options.layoutManager = LinearLayoutManager(context)
        requireView().rv_options.adapter = adapter
    }


    private fun isForUpdateCart(): Boolean {
        return customizationOpt.isNotEmpty()
    }

    /**
     * The base tag price is added to the price of the selected radio option of each required type
     * and of every flagged option of the other types, then the sum is multiplied by the count. For
     * example, base 5.00, radio 1.50, two extras at 0.50 each and a count of 2 give (5 + 1.5 + 0.5
     * + 0.5) × 2 = 15.00. The method also writes the button label and returns the unrounded
     * Double.
     */
    fun calculatedSelectedPrice() = run {
        var productPrice =
            requireView().txt_name.tag.toString().toDouble()
        mListOfOptions.forEach { options ->
            if (options.required == 1) {
                if (options.customization_options.isNullOrEmpty().not()) {
                    productPrice += options.customization_options[options.isSelectPosForRadio].price
                }
            } else {
                options.customization_options.filter {
                    it.isSelectPos
                }.forEach {
                    productPrice += it.price
                }
            }
        }
        productPrice *= requireView().txtItemCount.text.toString().toInt().toDouble()

        // "#.00" drops the leading zero, so 0.5 prints as ".50". The label uses "0.00", which
        // prints "0.50".
        val decimalFormat = DecimalFormat("#.00")

        Log.e("Total Price", "" + decimalFormat.format(productPrice))
        val price = DecimalFormat("0.00").format(productPrice)
        requireView().btnAdd.text =
            if (isForUpdateCart()) getString(R.string.update__cart, "$$price") else getString(
                R.string.add_to_cart,
                "$$price")
        productPrice
    }

    /**
     * The sum is the same as in calculatedSelectedPrice, but it is multiplied by the weight typed
     * into et_qty. For example, a tag of 6.0, no options and a weight of 2.5 give 15.0. A weight
     * that does not parse returns 0.0 and leaves the button label unchanged.
     */
    private fun calculatedSelectedPriceByQty(): Double {
        return try {
            var productPrice =
                requireView().txt_name.tag.toString().toDouble()
            mListOfOptions.forEach { options ->
                if (options.required == 1) {
                    if (options.customization_options.isNullOrEmpty().not()) {
                        productPrice += options.customization_options[options.isSelectPosForRadio].price
                    }
                } else {
                    options.customization_options.filter {
                        it.isSelectPos
                    }.forEach {
                        productPrice += it.price
                    }
                }
            }
            productPrice *= requireView().et_qty.text.toString().toDouble()

            // Formatted with a point as the decimal mark, so the text parses back in any locale.
            val decimalFormat = DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US))
            Log.e("Total Price", "" + decimalFormat.format(productPrice))
            // This label uses the default locale, so its decimal mark may differ from the returned
            // value.
            val price = DecimalFormat("0.00").format(productPrice)
            requireView().btnAdd.text =
                if (isForUpdateCart()) getString(R.string.update__cart, "$$price") else getString(
                    R.string.add_to_cart,
                    "$$price"
                )
            // Formatting and parsing again rounds the result to two decimals.
            decimalFormat.format(productPrice).toDouble()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
            0.00
        }
    }

    /**
     * In weight mode the raw sell_price is sent without any option prices. In count mode the total
     * is divided by the count: 15.0 with a count of 2 gives "7.5". calculatedSelectedPrice also
     * rewrites the button label as a side effect.
     */
    private fun getSingleProductPrice(): String =
        if (requireView().layout_price.isShown) {
            productOptions?.data?.detail?.sell_price ?: "0"
        } else {
            (calculatedSelectedPrice() / requireView().txtItemCount.text.toString()
                .toDouble()).toString()
        }

    private fun addToCart() {
        with(requireContext()) {
            if (isConnectedOrConnecting(this)) {
                // The progress view replaces the button until the request finishes, which blocks a
                // second submit while it is pending.
                requireView().progress_btn.visibility = View.VISIBLE
                requireView().btnAdd.visibility = View.GONE

                val map = HashMap<String, String>()
                map[CUSTOMER_ID] = custId
                map[TRUCK_ID] = truckId
                map[ORDER_ID] = orderId
                map[ITEM_ID] = itemId
                map[QUANTITY] = requireView().txtItemCount.text.toString()
                map[PRICE] = getSingleProductPrice()
                map[DATETIME] = "" + DateUtilz.getCurrantDate()
                map[CUSTOMIZATION] = getSelectedValue()
                map[CUSTOMIZATION_ID] = getSelectedCustomizationId()
                map[NOTE] = requireView().special_instruction.text.toString()
                // The et_qty text is sent in both modes, even though the field is only shown in
                // weight mode.
                map[WEIGHT] = requireView().et_qty.text.toString()
                map[UNIT] = "" + productOptions?.data?.detail?.unit

                setDisposable(
                    chilliApiService(requireContext())
                        .addToCart(map)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response ->
                                addToCartSuccess(response)
                            },
                            { error ->
                                showError(error)
                            }
                        )
                )
            }
        }
    }

    /**
     * Names are joined with commas in list order: the radio choice for a required type, and every
     * flagged option for the other types. For example, size "Large" with extras "Cheese" and
     * "Onion" gives "Large,Cheese,Onion".
     */
    private fun getSelectedValue(): String {
        var value = ""
        mListOfOptions.forEach { options ->
            if (options.required == 1) {
                if (options.customization_options.isNullOrEmpty().not()) {
                    value = if (value.isEmpty()) {
                        options.customization_options[options.isSelectPosForRadio].name
                    } else {
                        "$value,${options.customization_options[options.isSelectPosForRadio].name}"
                    }
                }
            } else {
                options.customization_options.filter {
                    it.isSelectPos
                }.forEach {
                    value = if (value.isEmpty()) {
                        it.name
                    } else {
                        "$value,${it.name}"
                    }
                }
            }
        }

        return value
    }

    /**
     * The ids are built in the same order and format as getSelectedValue. This is the
     * comma-separated form that displayList splits when it restores choices in update mode.
     */
    private fun getSelectedCustomizationId(): String {
        var value = ""
        mListOfOptions.forEach { options ->
            if (options.required == 1) {
                if (options.customization_options.isNullOrEmpty().not()) {
                    value = if (value.isEmpty()) {
                        "${options.customization_options[options.isSelectPosForRadio].id}"
                    } else {
                        "$value,${options.customization_options[options.isSelectPosForRadio].id}"
                    }
                }
            } else {
                options.customization_options.filter {
                    it.isSelectPos
                }.forEach {
                    value = if (value.isEmpty()) {
                        "${it.id}"
                    } else {
                        "$value,${it.id}"
                    }
                }
            }
        }

        return value
    }

    private fun addToCartSuccess(result: AddToCartResponse) {
        // The host receives the response before the dialog closes itself.
        onAddToCartCallback.onAddedToCartSuccess(result)
        dismiss()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun showOptionError(error: Throwable) {

    }
}
