/*
 * Describes one truck with location, contact, hours, rating, tax and payment fields, and
 * implements Serializable so an instance can go through Java serialization.
 */
package com.elbelix.app.api.response.model

import java.io.Serializable

/**
 * Only on_off and favourite are var, so only those two can change after construction.
 */
data class Truck(
    val id: String,
    val vendor_id: String,
    val name: String,
    val address: String,
    val stripe_connect_id: String?,
    val phone: String,
    val description: String,
    val logo: String,
    val pin_logo: String,
    val latitude: Double,
    val longitude: Double,
    val website: String,
    val weekdaytime: String,
    val weekendtime: String,
    val rating: String?,
    var on_off: String,
    val created_at: String,
    val updated_at: String,
    var favourite: Int,
    val stripe_status: String,
    val operatingtime: String?,
    val operating_from_time: String?,
    val operating_to_time: String?,
    val tax_status: Int?,
    val tax_percentage: Double?,
    val distance: Double,
    val truck_customer_id: Int
) : Serializable
