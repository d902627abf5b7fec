/*
 * Holds one selectable option and its add-on price, and isSelectPos records multi-choice
 * selection.
 */
package com.elbelix.app.product.model

data class CustomizationOptions(
    val id: Int,
    val type_id: Int,
    val name: String,
    val price: Double,
    val item_id: Int,
    var isSelectPos:Boolean=false
)
