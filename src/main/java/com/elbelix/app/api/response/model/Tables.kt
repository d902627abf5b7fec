package com.elbelix.app.api.response.model

import java.io.Serializable

/**
 * A table the truck serves at; name is a var so the screen can prefix it.
 */
data class Tables(
    val id: Int,
    var name: String
) : Serializable
