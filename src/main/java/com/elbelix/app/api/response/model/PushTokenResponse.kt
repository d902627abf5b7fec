/*
 * Models a response whose nullable status, message and data all start as null; data pairs a device
 * token record with version details holding a float version and an integer mandatory value.
 */
package com.elbelix.app.api.response.model

class PushTokenResponse {
    // getter() and setter() methods
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class VersionData(
        val version: Float,
        val mandatory: Int
    )

    data class DeviceToken(
        val customer_id: String,
        val device_type: String,
        val token: String,
        val hash: String,
        val id: Int,
        val updated_at: String,
        val created_at: String
    )

    data class Data(
        val device_token: DeviceToken,
        val version: VersionData
    )
}
