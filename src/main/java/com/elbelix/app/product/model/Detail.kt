/*
 * Immutable holder for one product record, with equality and copy generated by the data class;
 * prices, units and timestamps stay as Strings, and no parsing or validation happens here.
 */
package com.elbelix.app.product.model

data class Detail(
    val active: Int,
    val category_id: Int,
    val created_at: String,
    val description: String,
    val id: Int,
    val img: String,
    val instock: Int,
    val name: String,
    val order: Int,
    val parent_id: Int,
    val sell_price: String,
    val primary: Int,
    val truck_id: Int,
    val updated_at: String,
    val veg: Int,
    val weight: Int,
    val price_by_weight: Int,
    val unit: String
)
