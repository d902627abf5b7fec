/*
 * Holds a nullable status, message and a payload that pairs the placed order, typed as Cart, with
 * its item list.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Cart
import com.elbelix.app.api.response.model.Item

class PlaceOrderResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(
        val order: Cart,
        val item: ArrayList<Item>
    )
}
