/*
 * Response wrapper in which Gson reads the country list from the JSON key data, alongside message
 * and status.
 */
package com.elbelix.app.api.response

import com.google.gson.annotations.SerializedName

data class CountryCodeRes(
    @SerializedName("data")
    val countryList: CountryList,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: Boolean
)
