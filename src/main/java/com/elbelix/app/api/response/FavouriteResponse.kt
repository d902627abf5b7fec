/*
 * Holds a nullable status, message and payload, where the nested Data links a customer_id to a
 * truck_id with timestamps.
 */
package com.elbelix.app.api.response

class FavouriteResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(
        val customer_id: String,
        val truck_id: String,
        val id: String,
        val created_at: String,
        val updated_at: String
    )
}
