/*
 * Holds one order record as immutable values: who ordered, the truck, timing, money amounts,
 * payment, status remarks and an optional delivery address.
 */
package com.elbelix.app.api.response.model

/**
 * Being a data class, equality, hashCode, toString and copy use every constructor property. Most
 * money amounts are Strings, but tax, discount and delivery_charges are nullable Doubles.
 */
data class Order(
    val id: Int,
    val truck_id:String,
    val truck_name: String,
    val name: String,
    val phone: String,
    val pick_up_time: String,
    val note: String,
    val total: String,
    val order_status: String?,
    val tip: String,
    val sub_total: String,
    val payment_method: String?,
    val order_paid: String?,
    val receipt_url: String?,
    val tax: Double?,
    val discount: Double?,
    val order_placed_time: String,
    val order_wanted_time: String,
    val order_rejected_remark: String?,
    val full_name: String?,
    val contact_no: String?,
    val address_line1: String?,
    val address_line2: String?,
    val delivery_instructions: String?,
    val delivery_charges: Double?,
    val area: String?,
    val house_no: String?,
    val apartment: String?,
    val pin_code: String?,
    val city: String?,
    val state: String?,
    val country: String?,
    val pickup_date: String?,
    val order_cancelled_remark: String?
)
