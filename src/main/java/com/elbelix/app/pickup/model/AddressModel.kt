/*
 * Wraps the address payload together with a status flag and a message text.
 */
package com.elbelix.app.pickup.model

data class AddressModel(
    val data: Data,
    val message: String,
    val status: Boolean
)
