/*
 * Shows each table by its name, both in the closed spinner and in its drop-down.
 */
package com.elbelix.app.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elbelix.app.api.response.model.Tables

/**
 * Table spinner rows; the row layout's root is a TextView that shows the table's name.
 */
class SpinAdapter(context: Context, resource: Int, private val tables: ArrayList<Tables>) :
    ArrayAdapter<Tables>(context, resource, tables) {

    /**
     * The superclass fills the recycled TextView with the item's toString, which for a data class
     * includes the id. Setting the name afterward replaces that text. tables is the list given to
     * the superclass, so positions line up.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = tables[position].name }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getDropDownView(position, convertView, parent) as TextView).apply { text = tables[position].name }
}
