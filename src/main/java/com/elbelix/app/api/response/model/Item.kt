/*
 * Holds one order item as a data class; note, customizations, customizations_id, total_price and
 * quantity are var, so they can change after construction.
 */
package com.elbelix.app.api.response.model

/**
 * Generated equals and hashCode use every property, the mutable ones too, so changing them changes
 * equality; both customization fields default to empty strings.
 */
data class Item(

    val id: String,
    val order_id: String,
    val name: String,
    val brand_name: String,
    val item_id: String,
    var note: String?,
    var customizations: String? = "",
    var customizations_id: String? = "",
    val category_id: Int,
    val description: String,
    val sell_price: Double,
    val price: Double,
    var total_price: Double,
    var quantity: String,
    val img: String,
    val veg: Int,
    val instock: Int,
    val primary: Int,
    val order: Int,
    val created_at: String,
    val Customization: Int,
    val weight: Double,
    val unit: String,
    val price_by_weight: Int,
    val item_weight: Int,
    val updated_at: String
)
