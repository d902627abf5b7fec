/*
 * Groups the options, where required equal to 1 means single choice, with the chosen index kept in
 * isSelectPosForRadio.
 */
package com.elbelix.app.product.model

data class CustomizationType(
    val active: Int,
    val customization_options: List<CustomizationOptions>,
    val id: Int,
    val name: String,
    val order: Int,
    val required: Int,
    var isSelectPosForRadio:Int=0
)
