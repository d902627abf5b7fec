/*
 * Models a reply with nullable status and message fields and an optional Data wrapper holding a
 * list of Truck entries.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Truck

import java.util.ArrayList

class TruckResponse {
    var status: Boolean? = null
    var message: String? = null
    var data: Data? = null

    data class Data(val trucks: ArrayList<Truck>)
}
