/*
 * Holds one truck's settings as immutable values, and implements Serializable so an instance can
 * go through Java serialization.
 */
package com.elbelix.app.api.response

import java.io.Serializable

/**
 * Most on/off options are Int rather than Boolean, the delivery limits and charges are Double, and
 * the delivery and cut-off times stay as unparsed Strings. No field is nullable, so each one must
 * be supplied when an instance is built.
 */
data class TruckSettings(
    val tax: Int,
    val accept_cash: Int,
    val stripe_connect: Int,
    val accept_card: Int,
    val pickup_options: Int,
    val service_tables: Int,
    val accept_cash_at_customer_app: Int,
    val accept_card_at_customer_app: Int,
    val max_cash_amount_at_customer_app: Int,
    val min_card_amount_at_customer_app: Int,
    val accept_cash_future_order: Int,
    val accept_card_future_order: Int,
    val future_max_order_amount: Int,
    val future_min_order_amount: Int,
    val min_order_value_for_delivery: Double,
    val max_no_of_delivery_order: Double,
    val min_delivery_charge: Double,
    val from_deliverytime: String,
    val to_deliverytime: String,
    val cut_off_time_for_day: String
)  : Serializable
