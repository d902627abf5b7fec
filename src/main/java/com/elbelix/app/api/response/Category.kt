/*
 * Pairs a category name with the list of items that belong to it.
 */
package com.elbelix.app.api.response

import com.elbelix.app.api.response.model.Item

data class Category(
    val categoryName: String,
    val items: ArrayList<Item>
)
