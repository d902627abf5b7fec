/*
 * Wraps the list of stores, held in a property named trucks.
 */
package com.elbelix.app.home.model

data class Data(
    val trucks: List<Store>
)
