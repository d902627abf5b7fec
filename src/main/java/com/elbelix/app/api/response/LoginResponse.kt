package com.elbelix.app.api.response

/**
 * Answer to loginOrRegister; data.id is the customer id the OTP is then verified for.
 */
class LoginResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(val id: String)
}
