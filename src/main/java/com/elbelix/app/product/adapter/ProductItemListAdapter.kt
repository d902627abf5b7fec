/*
 * Builds the item cards for one category, showing the name, a unit line, the brand, the formatted
 * price and an image loaded through GetPicassoAuth. Taps are reported to the CartUpdate listener:
 * the add button, the info icon and the image each call one callback. Adding is ignored when the
 * item is out of stock or the truck is inactive. items must be non-null before the adapter is
 * counted or bound, because both force-unwrap it.
 */
package com.elbelix.app.product.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.api.response.model.Item
import com.elbelix.app.utils.GetPicassoAuth
import com.elbelix.app.utils.getItemUnit

class ProductItemListAdapter(
    var items: ArrayList<Item>?, var context: Context
    , listener: CartUpdate, var isTruckActive: Boolean
) : RecyclerView.Adapter<ProductItemListAdapter.ViewHolder>() {
    var mListener: CartUpdate = listener
    /**
     * Implemented by the host screen, which handles cart additions, item info, image previews and
     * login prompts.
     */
    interface CartUpdate {
        fun cartAdded(truckItem: Item, quantity: Int, price: Double)
        fun openLogin(message: String)
        fun openInfo(truckItem: Item)
        fun loadPanImage(url: String)
    }
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imgItem: ImageView = view.findViewById(R.id.imgItem)
        var imgInfo: ImageView = view.findViewById(R.id.img_info)
        var btnAdd: Button = view.findViewById(R.id.btnAdd)
        var txtPrice: TextView = view.findViewById(R.id.txtPrice)
        var txtName: TextView = view.findViewById(R.id.txtName)
        var txtBrandName: TextView = view.findViewById(R.id.txtBrandName)
        var txtUnit: TextView = view.findViewById(R.id.txtUnit)
        /**
         * count is sent as the quantity in cartAdded, and within this adapter it stays at its
         * initial 0.
         */
        var price = 0.0
        var count = 0
        init {
            btnAdd.visibility = View.VISIBLE
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_truck_item, parent, false)
        return ViewHolder(view)
    }
    override fun getItemCount(): Int {
        return items!!.size
    }
    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items!![position]
        holder.txtName.text = item.name

        // Items priced by weight use the per-unit string resource with the raw unit; other items
        // pass the unit through getItemUnit. In both cases the weight is truncated, so 2.5 shows
        // as 2.
        if(item.price_by_weight==1){
            holder.txtUnit.text = context.getString(R.string.price_per_unit_value,
                item.weight.toInt().toString() +" "+item.unit
            )
        }else{
            holder.txtUnit.text = "${item.weight.toInt()} ${
                item.unit.getItemUnit()
            }"
        }

        if(item.brand_name.isEmpty())
            holder.txtBrandName.text = ""
        else
            holder.txtBrandName.text = item.brand_name
        // Two decimals in the default locale, so a sell_price of 3.5 shows as $3.50, and some
        // locales use a comma instead.
        holder.txtPrice.text = "$" + String.format("%.2f", item.sell_price)
        // An empty or null image falls back to the menu1 drawable; if getPicasso returns null,
        // nothing is loaded.
        if (TextUtils.isEmpty(item.img)) {
            val picasso = GetPicassoAuth.getPicasso(context)
            picasso?.load(R.drawable.menu1)?.fit()?.into(holder.imgItem)
        } else {
            val picasso = GetPicassoAuth.getPicasso(context)
            picasso?.load(item.img)?.fit()?.into(holder.imgItem)
        }
        holder.btnAdd.setOnClickListener {
            // Taps on the add button do nothing for items with instock 0 or while the truck is
            // inactive.
            if (item.instock == 0) return@setOnClickListener
            if (!isTruckActive) return@setOnClickListener
            val price: Double = item.sell_price
            mListener.cartAdded(
                item,
                holder.count,
                price
            )
        }

        holder.imgInfo.setOnClickListener {
            mListener.openInfo(item)
        }
        holder.imgItem.setOnClickListener {
            // The image opens a preview only when an image URL exists, so the fallback drawable
            // cannot be tapped open.
            if (item.img.isNotEmpty()) mListener.loadPanImage(item.img)
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    fun updateItemQuantity(pos: Int, qty: String) {
        items!![pos].quantity = qty
        notifyItemChanged(pos)
    }
}
