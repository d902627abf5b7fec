package com.elbelix.app.orders

import com.elbelix.app.AppTest
import com.elbelix.app.utils.*

/** Base of the order tests: places orders through the app's own API calls, as the product list and ChooseOptionsAct send them. */
abstract class OrdersTest : AppTest() {
    /** Adds two Lentil Soups to a new cart and places it; [extra] overrides or adds checkout fields. Returns the order id. */
    fun placeOrder(customerId: String, vararg extra: Pair<String, String>): String {
        val api = chilliApiService(app)
        val id = api.addToCart(hashMapOf(CUSTOMER_ID to customerId, TRUCK_ID to "1", ORDER_ID to "0", ITEM_ID to "102",
            QUANTITY to "2", CUSTOMIZATION to "", CUSTOMIZATION_ID to "", PRICE to "4.75", DATETIME to NOW, NOTE to "")
        ).blockingFirst().data!!.id
        val form = hashMapOf(CUSTOMER_ID to customerId, TRUCK_ID to "1", ORDER_ID to id, PICKUP_DATE to "2026-01-02 12:30:00",
            ADDRESS_ID to "0", "servicetable_id" to "0", "servicetable_name" to "Pickup Order", PICKUP_OPTION to "30",
            NOTE to "", TIP to "0.00", SUB_TOTAL to "9.5", DATETIME to NOW, TOTAL to "9.50", "lat" to "0.0", "long" to "0.0",
            PAYMENT_METHOD to "CASH", ORDER_PAID to "0")
        form.putAll(extra)
        check(api.placeOrder(form).blockingFirst().status == true)
        return id
    }

    companion object {
        const val NOW = "2026-01-01 10:00:00"
    }
}
