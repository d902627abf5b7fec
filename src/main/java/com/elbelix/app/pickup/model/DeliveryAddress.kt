/*
 * Describes one delivery address with contact details, address text and coordinates; being
 * Serializable lets whole instances pass through Java serialization.
 */
package com.elbelix.app.pickup.model

import java.io.Serializable

data class DeliveryAddress(
    val active: String,
    val address_line1: String,
    val address_line2: String,
    val address_type: String,
    val apartment: String,
    val area: String,
    val city: String,
    val contact_no: String,
    val country: String,
    val created_at: String,
    val customer_id: Int,
    val delivery_instructions: String?,
    val full_name: String,
    val house_no: String,
    val id: Int,
    val landmark: String,
    val latitude: String,
    val longitude: String,
    val pin_code: String,
    val state: String,
    val updated_at: String
) : Serializable
