/*
 * Holds one entry of the trucks list; only address may be null, and every other field is required.
 */
package com.elbelix.app.home.model

data class Store(
    val address: String?,
    val description: String,
    val id: Int,
    val latitude: String,
    val logo: String,
    val longitude: String,
    val name: String,
    val phone: String,
    val pin_logo: String,
    val operating_from_time: String,
    val operating_to_time: String
)
