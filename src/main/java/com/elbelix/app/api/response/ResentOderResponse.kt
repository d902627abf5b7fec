/*
 * Holds a nullable status, message and a list of model.Order records.
 */
package com.elbelix.app.api.response

class ResentOderResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: ArrayList<com.elbelix.app.api.response.model.Order>? = null

}
