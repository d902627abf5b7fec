/*
 * Wraps the aggregated Data payload from this package with a non-null status and message.
 */
package com.elbelix.app.api.response

data class TruckDetailResponse(
    val data: Data,
    val message: String,
    val status: Boolean
)
