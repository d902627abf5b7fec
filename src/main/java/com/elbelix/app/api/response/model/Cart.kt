/*
 * Holds one cart record from an API response as an immutable value, with every field, including
 * money amounts, status flags and timestamps, kept as a String.
 */
package com.elbelix.app.api.response.model

import java.io.Serializable

/**
 * As a data class, equality and copy() cover all properties; Serializable allows Java
 * serialization of instances, which works because every property type is String.
 */
data class Cart(
    val id: String,
    val customer_id: String,
    val truck_id: String,
    val pick_up_time: String,
    val note: String,
    val sub_total: String,
    val tax: String,
    val total: String,
    val order_status: String,
    val order_paid: String,
    val order_placed: String,
    val order_placed_time: String,
    val order_accepted: String,
    val order_accepted_time: String,
    val order_ready: String,
    val order_ready_time: String,
    val order_delivered: String,
    val order_delivered_time: String,
    val order_cancelled: String,
    val order_cancelled_time: String,
    val order_cancelled_remark: String,
    val order_rejected: String,
    val order_rejected_time: String,
    val order_rejected_remark: String,
    val active: String,
    val created_at: String,
    val updated_at: String
): Serializable
