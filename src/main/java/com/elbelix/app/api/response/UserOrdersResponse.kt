/*
 * Models a reply whose data is a nullable list of Order entries.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Order

import java.util.ArrayList

class UserOrdersResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: ArrayList<Order>? = null
}
