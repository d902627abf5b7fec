/*
 * Wraps one TipData value with a message and Boolean status.
 */
package com.elbelix.app.product.model

data class TipModel(
    val `data`: TipData,
    val message: String,
    val status: Boolean
)
