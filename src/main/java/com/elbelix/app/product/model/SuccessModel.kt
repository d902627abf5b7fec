/*
 * Carries a plain String payload with a message and Boolean status.
 */
package com.elbelix.app.product.model

data class SuccessModel(
    val `data`: String,
    val message: String,
    val status: Boolean
)
