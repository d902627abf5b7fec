package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Item

/**
 * The cart's lines; data is a val so callers can smart-cast it after a null check.
 */
class ShowCartResponse {
    var status: Boolean? = null
    var message: String? = null
    val data: ArrayList<Item>? = null
}
