/*
 * Models a reply whose optional Data wraps one customer as a User.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.User

class VerifyOtpResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(val customer: User)
}
