/*
 * Pairs a product's customization types with its detail.
 */
package com.elbelix.app.product.model

data class Data(
    val customization_types: List<CustomizationType>,
    val detail: Detail
)
