package com.elbelix.app.api.response

/**
 * Answer to addToCart and updateCart; data.id is the order id the cart line belongs to.
 */
class AddToCartResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(val id: String)
}
