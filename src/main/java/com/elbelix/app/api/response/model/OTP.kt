/*
 * Pairs an id with an otp string in an immutable data class.
 */
package com.elbelix.app.api.response.model

data class OTP(
    val id: String,
    val otp: String
)
