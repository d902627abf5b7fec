/*
 * Shows the cart's items in a RecyclerView list, binding each Item to a row_cart_item row and
 * working out its line total. Items with a weight of at least 0.1 are priced by weight and hide
 * the quantity stepper; the rest are priced by quantity. Button taps change only the on-screen
 * count and pass everything else to the CartUpdate listener. After the host deletes an item it
 * calls removeItem, which redraws the whole list.
 */
package com.elbelix.app.cart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.api.response.model.Item
import com.elbelix.app.cart.act.CartActivity
import com.elbelix.app.utils.hide
import com.elbelix.app.utils.show
import com.squareup.picasso.Picasso

class CartListAdapter(
    var items: ArrayList<Item>?,
    var context: CartActivity,
    var mListener: CartUpdate,
) :
    RecyclerView.Adapter<CartListAdapter.ViewHolder>() {


    /**
     * Callbacks for every row action; the adapter changes no cart data itself, apart from writing
     * total_price.
     */
    interface CartUpdate {
        fun updateAddToCart(item: Item, quantity: Int)
        fun openDeleteCart(itemId: String, position: Int)
        fun openEditCart(item: Item)
        fun openLogin()

        fun openSpecialPriceDailog(
            id: String,
            quantity: Int,
            price: Double,
            note: String,
            customization: String
        )

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imgVegNonVeg: ImageView = view.findViewById(R.id.imgVegNonVeg)
        var imgDelete: ImageView = view.findViewById(R.id.img_delete)
        var imgEdit: ImageView = view.findViewById(R.id.img_edit)
        var txtCartItemPrice: TextView = view.findViewById(R.id.txtCartItemPrice)
        var txtCartItemOriginalPrice: TextView = view.findViewById(R.id.txtCartItemOriginalPrice)
        var txtWeight: TextView = view.findViewById(R.id.txt_weight)
        var txtDesc: TextView = view.findViewById(R.id.txtDesc)
        var txtName: TextView = view.findViewById(R.id.txtName)
        var layoutAddToCart: LinearLayout = view.findViewById(R.id.layoutAddToCart)
        var btnDeleteItem: AppCompatTextView = view.findViewById(R.id.btnDeleteItem)
        var txtItemCount: TextView = view.findViewById(R.id.txtItemCount)
        var btnAddItem: AppCompatTextView = view.findViewById(R.id.btnAddItem)
        var relSpecial: RelativeLayout = view.findViewById(R.id.rel_special)
        var etSpecial: TextView = view.findViewById(R.id.etSpecial)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_cart_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Throws if items is null, so the list must be set before the RecyclerView asks for its
        // size.
        return items!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = items!![position]
        holder.txtName.text = item.name

        // A note stored as the literal text "null" counts as no note, so the special-note area
        // stays hidden.
        if (item.note != null && item.note != "null") {
            holder.relSpecial.visibility = View.VISIBLE
            holder.etSpecial.text = item.note ?: ""
        } else {
            holder.relSpecial.visibility = View.GONE
        }

        // Weights under 0.1 (including 0) are treated as items sold by count.
        if (item.weight >= 0.1) {
            holder.layoutAddToCart.hide()
            holder.txtWeight.show()
            holder.txtWeight.text = "Weight: ${item.weight} ${item.unit}"
            holder.txtCartItemOriginalPrice.text =
                context.getString(R.string.price_per_unit, "$${String.format("%.2f", item.price)}", "${item.item_weight} ${item.unit}")

            // Price is per item_weight units, so weight 2, price 10 and item_weight 0.5 give 2 *
            // (10 / 0.5) = 40. The result is written back onto the shared Item object.
            item.total_price = item.weight * (item.price / item.item_weight)
        }
        else {
            holder.layoutAddToCart.show()
            holder.txtWeight.hide()
            // Any fraction in quantity is dropped first: quantity 3 at price 4.5 gives 13.5.
            item.total_price = item.quantity.toInt().toDouble() * item.price
            holder.txtCartItemOriginalPrice.text = "$${String.format("%.2f", item.price)}"
        }

        if (item.veg == 1) {
            Picasso.get().load(R.drawable.veg).into(holder.imgVegNonVeg)
        } else {
            Picasso.get().load(R.drawable.nonveg).into(holder.imgVegNonVeg)
        }
        holder.txtDesc.text = item.customizations ?: ""
        holder.txtCartItemPrice.text = "$${String.format("%.2f", item.total_price)}"
        holder.txtItemCount.text = "" + item.quantity

        // Each bind gets its own counter, shared by the add, remove and note click handlers. It is
        // not written back to item.quantity, so rebinding the row resets it to the stored
        // quantity.
        var count = item.quantity.toInt()

        holder.btnAddItem.setOnClickListener {
            count += 1
            holder.txtItemCount.text = "" + count
            mListener.updateAddToCart(item, count)
        }
        holder.btnDeleteItem.setOnClickListener {
            // The count never goes below 1; removing the item entirely is done through imgDelete
            // instead.
            if (count > 1) {
                count -= 1
                holder.txtItemCount.text = "" + count
                mListener.updateAddToCart(item, count)
            }
        }

        holder.imgDelete.setOnClickListener {
            // Passes the position from the time of binding, which the host can then hand to
            // removeItem.
            mListener.openDeleteCart("" + item.id, position)
        }

        holder.imgEdit.setOnClickListener {
            mListener.openEditCart(item)
        }
        holder.etSpecial.setOnClickListener {
            // Sends the current on-screen count, which may differ from item.quantity.
            mListener.openSpecialPriceDailog(item.id, count, item.price, item.note ?: "", item.customizations ?: "")
        }

    }

    fun removeItem(position: Int) {

        if (items != null) {
            items!!.removeAt(position)
        }

        // Rebinds every row, so the positions captured by the click handlers match the list again
        // after the removal.
        notifyDataSetChanged()

    }

}
