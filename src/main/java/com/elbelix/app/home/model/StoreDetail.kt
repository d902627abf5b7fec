/*
 * Top-level result: a status flag, a message and the store data.
 */
package com.elbelix.app.home.model

data class StoreDetail(
    val data: Data,
    val message: String,
    val status: Boolean
)
