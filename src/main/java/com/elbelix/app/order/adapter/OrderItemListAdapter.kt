/*
 * Binds a list of order items to recycled `row_order_item` rows. RecyclerView calls
 * `onCreateViewHolder` to inflate a row and cache its text views in `ViewHolder`, then calls
 * `onBindViewHolder` to fill those views from `mList` at a position. Binding shows the quantity,
 * name and an optional note, a line price and a subtotal computed from two different price fields,
 * an item count, and customizations.
 */
package com.elbelix.app.order.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elbelix.app.R
import com.elbelix.app.api.response.model.Item

import java.util.ArrayList

class OrderItemListAdapter(list: ArrayList<Item>?, context: Context) : RecyclerView.Adapter<OrderItemListAdapter.ViewHolder>() {

    /**
     * Read by `getItemCount` and `onBindViewHolder` with `!!`, so it must be non-null whenever
     * RecyclerView queries the adapter.
     */
    public var mList: ArrayList<Item>? = null
    public var context: Context

    init {
        mList = list
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View =
            LayoutInflater.from(parent.context).inflate(R.layout.row_order_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mList!!.size
    }

    override fun onBindViewHolder(holder: OrderItemListAdapter.ViewHolder, position: Int) {
        val item: Item = mList!![position]
        holder.txtItemQuantity.setText("${item.quantity}")
        holder.txtItemName.setText(item.name)

        // A missing note and the literal text "null" both hide the note. The else branch matters
        // because a recycled holder could otherwise stay visible with another item's note.
        if (item.note != null && item.note!! != "null") {
            holder.txtNote.visibility = View.VISIBLE
            holder.txtNote.setText("(${item.note})")
        } else {
            holder.txtNote.visibility = View.GONE
        }
        // The quantity goes through `toInt()` first, so the subtotal uses a whole-number quantity.
        val quantity = item.quantity.toInt().toDouble()
        val sell_price= item.sell_price
        val actualPrice = item.price

        // The displayed price is `price` times quantity, but the subtotal is `sell_price` times
        // quantity. For example, quantity 2, price 5.0 and `sell_price` 4.5 show "$10.00" and "Sub
        // Total  9.00".
        val finalPrice = actualPrice * item.quantity.toDouble()
        val finalSubtotal = quantity * sell_price

        holder.txtItemPrice.setText("$" + "${String.format("%.2f", finalPrice)}")

        holder.txtSubtotal.setText("Sub Total  ${String.format("%.2f", finalSubtotal)}")
        holder.txtTotalCount.setText("${item.quantity}" + "  Items")

        if (item.customizations != null) {
            holder.txtCustomize.setText("${item.customizations}")
        } else {
            // Clears text a recycled row may still hold from an earlier item.
            holder.txtCustomize.setText("")
        }
    }

    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {

        var txtItemQuantity: TextView = itemview.findViewById(R.id.txtItemQuantity)
        var txtItemName: TextView = itemview.findViewById(R.id.txtItemName)
        var txtItemPrice: TextView = itemview.findViewById(R.id.txtItemPrice)
        var txtSubtotal: TextView = itemview.findViewById(R.id.txtSubtotal)
        var txtTotalCount: TextView = itemview.findViewById(R.id.txtTotalCount)
        var txtNote: TextView = itemview.findViewById(R.id.txtItemNote)
        var txtCustomize: TextView = itemview.findViewById(R.id.txtItemCustomizable)

    }

}
