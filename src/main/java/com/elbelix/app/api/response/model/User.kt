/*
 * Serializable user record holding identity, contact details, coordinates, active status and
 * timestamps, all as text except latitude and longitude.
 */
package com.elbelix.app.api.response.model

import java.io.Serializable

data class User(
    val id: String,
    val firstname: String,
    val lastname: String,
    val mobile: String,
    val country_code: String,
    val email: String,
    val latitude: Double,
    val longitude: Double,
    val active: String,
    val created_at: String,
    val updated_at: String
): Serializable
