/*
 * Extension helpers that tint a button by order status, add a "container" or "package" word to a
 * unit, and turn null or the literal text "null" into an empty string.
 */
package com.elbelix.app.utils

import androidx.appcompat.content.res.AppCompatResources
import com.google.android.material.button.MaterialButton
import com.elbelix.app.R
import java.util.Locale

fun MaterialButton.changeBgForOrderStatus(status: String) {
    // Lower-casing with the default locale lets "Placed" match. Any other status, including an
    // empty one, falls through to colorReject.
    when (status.lowercase(Locale.getDefault())) {
        "accepted" -> this.backgroundTintList =
            AppCompatResources.getColorStateList(context, R.color.colorAccepted)
        "placed" -> this.backgroundTintList =
            AppCompatResources.getColorStateList(context, R.color.colorPlaced)
        "delivered" -> this.backgroundTintList =
            AppCompatResources.getColorStateList(context, R.color.colorDelivered)
        "ready" -> this.backgroundTintList =
            AppCompatResources.getColorStateList(context, R.color.colorReady)
        else -> this.backgroundTintList =
            AppCompatResources.getColorStateList(context, R.color.colorReject)
    }
}

fun String.getItemUnit(): String {
    // The match is case-sensitive: "oz" gives "oz container", while "OZ" or "kg" gives "…
    // package".
    return if(this in listOf("lb","ltr","ml","oz")){
        "$this container"
    }else{
        "$this package"
    }
}

fun String?.getProperString(): String {
    if (this == null || this == "null") {
        return ""
    }
    return this
}
