/*
 * Groups four integer tip values with a label and truck id.
 */
package com.elbelix.app.product.model

data class TipData(
    val label: String,
    val tip_four: Int,
    val tip_one: Int,
    val tip_three: Int,
    val tip_two: Int,
    val truck_id: Int
)
