/*
 * Bundles categories, orders, trucks, tables and settings as the data payload of
 * TruckDetailResponse.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Tables
import com.elbelix.app.api.response.model.Truck

data class Data(
    val category: ArrayList<Category>,
    val order: List<Order>,
    val truck: List<Truck>,
    val tables: List<Tables>,
    val settings: TruckSettings,

)
