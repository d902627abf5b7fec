/*
 * Holds a nullable status, message and a payload of one order, truck settings and items; the order
 * is model.Order, not this package's Order.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Item

class OderDetailsResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(
        val order: com.elbelix.app.api.response.model.Order,
        val truck_setting: TruckSettings,
        val items: ArrayList<Item>
    )
}
