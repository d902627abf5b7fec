/*
 * Describes one country entry that Gson fills from the JSON keys country_code, icon and name.
 */
package com.elbelix.app.api.response

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("country_code")
    val countryCode: Int,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("name")
    val name: String,
)
