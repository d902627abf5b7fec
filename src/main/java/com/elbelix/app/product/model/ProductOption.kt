/*
 * Pairs a Data payload with a message and a Boolean status.
 */
package com.elbelix.app.product.model

data class ProductOption(
    val `data`: Data,
    val message: String,
    val status: Boolean
)
