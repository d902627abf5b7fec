/*
 * Holds the list of delivery addresses carried inside an address response.
 */
package com.elbelix.app.pickup.model

data class Data(
    val DeliveryAddress: List<DeliveryAddress>
)
