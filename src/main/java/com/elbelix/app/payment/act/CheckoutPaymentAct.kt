package com.elbelix.app.payment.act

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.elbelix.app.R
import com.elbelix.app.api.response.model.Truck
import com.elbelix.app.base.BaseActivity
import com.elbelix.app.utils.*

import kotlinx.android.synthetic.main.activity_checkout_payment.*

import stubs.payment.PaymentGateway

/**
 * Card payment for an order from ChooseOptionsAct: shows the amounts, charges the card through
 * the payment provider and returns the payment data under EXTRA_PAYMENT_DATA.
 */
class CheckoutPaymentAct : BaseActivity() {

    var mOrderId = ""
    var mTruckStripeId = ""
    var truck: Truck? = null
    var totalPrice = 0.0

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_payment)
        mOrderId = intent.getStringExtra(EXTRA_ORDER_ID) ?: ""
        mTruckStripeId = intent.getStringExtra(EXTRA_TRUCK_STRIPE_ID) ?: ""
        truck = intent?.getSerializableExtra(EXTRA_TRUCK_DATA) as Truck?
        val placeData = intent?.getSerializableExtra(EXTRA_PLACE_DATA) as HashMap<String, String>?

        val subTotal = intent.getStringExtra(EXTRA_SUB_TOTAL)?.toDouble() ?: 0.0
        val tip = intent.getStringExtra(EXTRA_TIP)?.toDouble() ?: 0.0
        // EXTRA_TAX_PRICE is only sent when the shop's tax status is 1.
        val tax = if (intent.getIntExtra(EXTRA_TAX_STATUS, 0) == 1)
            intent.getStringExtra(EXTRA_TAX_PRICE)?.toDouble() ?: 0.0
        else
            0.0
        // The delivery charge is in the place-order data only for delivery orders.
        val deliveryCharge = placeData?.get(DELIVERY_CHARGE)?.toDouble() ?: 0.0
        // The order's total as placeOrder sends it, so the charge matches the order.
        totalPrice = placeData?.get(TOTAL)?.toDouble() ?: 0.0

        txt_store_name.text = truck?.name ?: ""
        txt_sub_total.text = "Subtotal: $" + String.format("%.2f", subTotal)
        txt_tip.text = "Tip: $" + String.format("%.2f", tip)
        if (intent.hasExtra(EXTRA_TAX_PRICE)) {
            txt_tax.show()
            txt_tax.text = "Tax: $" + String.format("%.2f", tax)
        }
        if (placeData?.containsKey(DELIVERY_CHARGE) == true) {
            txt_delivery_charge.show()
            txt_delivery_charge.text = "Delivery charge: $" + String.format("%.2f", deliveryCharge)
        }
        txt_total.text = "Total: $" + String.format("%.2f", totalPrice)

        btnPay.setOnClickListener {
            pay()
        }
    }

    private fun pay() {
        val result = PaymentGateway.processor.charge(mTruckStripeId, totalPrice, mOrderId)
        if (result.paid) {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PAYMENT_DATA, result.paymentData))
            finish()
        } else {
            // Declined: the provider's message shows and the screen stays.
            btnPay.showErrorSnackbar(result.message)
        }
    }
}
