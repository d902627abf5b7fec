/*
 * Binds a list of past orders to recycled `row_past_orders_item` rows. Each row shows the order
 * number, the total to two decimals, and the name with the placement time on a second line.
 * Tapping the row or its button calls `openOrderDetail` on the owning `PastOrdersActivity` with
 * the order id as a string. The button also acts as a status label: it is hidden when there is no
 * status and styled by `changeBgForOrderStatus` otherwise.
 */
package com.elbelix.app.order.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.elbelix.app.R
import com.elbelix.app.api.response.model.Order
import com.elbelix.app.order.act.PastOrdersActivity
import com.elbelix.app.utils.changeBgForOrderStatus

import java.util.ArrayList

class PastOrdersListAdapter(list: ArrayList<Order>?, context: PastOrdersActivity) : RecyclerView.Adapter<PastOrdersListAdapter.ViewHolder>() {

    /**
     * Dereferenced with `!!` in `getItemCount` and `onBindViewHolder`, so it must be set before
     * the list is shown.
     */
    public var mList: ArrayList<Order>? = null
    public var context: PastOrdersActivity

    init {
        this.mList = list
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_past_orders_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mList!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order: Order = mList!![position]
        holder.txtOrderId.setText("Order #${order.id}")
        // For example, a total of 12.5 is shown as "Total - $12.50".
        holder.txtOrderDetails.setText("Total - $" + "${String.format("%.2f", order.total.toDouble())}")
        holder.txtOrderTruck.setText("${order.name} \n(${order.order_placed_time})")


        // Listeners are reassigned on every bind, so a recycled holder opens the order now at this
        // position rather than an earlier one.
        holder.btnViewDetails.setOnClickListener {
            context.openOrderDetail(order.id.toString())
        }
        holder.itemView.setOnClickListener {
            context.openOrderDetail(order.id.toString())
        }




        // Both null and the text "null" count as no status. Hiding the button in the else branch
        // keeps a recycled row from showing a previous order's status.
        if (order.order_status != null && order.order_status != "null") {

            holder.btnViewDetails.visibility = View.VISIBLE

            // The status is compared case-insensitively and "cancelled" is shown as "Canceled".
            // Any other status is shown unchanged.
            if (order.order_status.lowercase() == "cancelled") {
                holder.btnViewDetails.text = "Canceled"
            } else {
                holder.btnViewDetails.text = order.order_status
            }

            // Receives the raw status rather than the displayed label.
            holder.btnViewDetails.changeBgForOrderStatus(order.order_status)
        } else {
            holder.btnViewDetails.visibility = View.GONE
        }
    }


    class ViewHolder(_itemView: View) : RecyclerView.ViewHolder(_itemView) {

        var txtOrderId: TextView = _itemView.findViewById(R.id.txtOrderId)
        var txtOrderDetails: TextView = _itemView.findViewById(R.id.txtOrderDetails)
        var txtOrderTruck: TextView = _itemView.findViewById(R.id.txtTruck)
        var btnViewDetails: MaterialButton = _itemView.findViewById(R.id.btnViewDetails)

    }
}
