package com.elbelix.app.api.response

/**
 * The customer's open order (cart) for a truck, as listed in the truck detail.
 */
data class Order(
    val id: String
)
