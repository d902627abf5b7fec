/*
 * Holds the countries array found under the response's data object.
 */
package com.elbelix.app.api.response

import com.google.gson.annotations.SerializedName

data class CountryList(
    @SerializedName("countries")
    val countries: List<Country>
)
