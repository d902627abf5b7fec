/*
 * Shows a vertical list of categories, where each row has a title and a horizontal list of that
 * category's items run by ProductItemListAdapter. The CartUpdate listener and the isTruckActive
 * flag are passed unchanged to every nested adapter. Both update methods change the shared list in
 * place and then redraw every row, so each row builds a fresh nested adapter when it is bound
 * again.
 */
package com.elbelix.app.product.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.api.response.Category
import kotlin.math.max
import kotlin.math.min

class ProductCategoryAdapter(
    var context: Context,
    var list: ArrayList<Category>,
    var isTruckActive: Boolean,
    var listener: ProductItemListAdapter.CartUpdate
) : RecyclerView.Adapter<ProductCategoryAdapter.MyViewHolder>() {
    val TAG = "ProductCategoryAdapter"
    class MyViewHolder(var containerView: View) :
        RecyclerView.ViewHolder(containerView) {
        var recyclerView: RecyclerView = containerView.findViewById(R.id.recycler)
        var txtTitle: TextView = containerView.findViewById(R.id.txt_category)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.row_truck_category,
                parent, false
            )
        )
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.txtTitle.text = list[position].categoryName
        // The snap helper moves a fling one item at a time; it is attached once the row is set up.
        val snapHelper = object : LinearSnapHelper() {
            override fun findTargetSnapPosition(
                layoutManager: RecyclerView.LayoutManager?,
                velocityX: Int,
                velocityY: Int
            ): Int {
                // findSnapView returns the child nearest the centre; if there is none, NO_POSITION
                // is returned so no snap target is used.
                val centerView = findSnapView(layoutManager!!) ?: return RecyclerView.NO_POSITION
                val position = layoutManager.getPosition(centerView)
                // The value stays -1 if the layout scrolls in neither direction, and the clamp
                // below then turns it into 0.
                var targetPosition = -1
                // A velocity of exactly 0 counts as a forward fling, so the target becomes the
                // next item.
                if (layoutManager.canScrollHorizontally()) {
                    targetPosition = if (velocityX < 0) {
                        position - 1
                    } else {
                        position + 1
                    }
                }
                // The row layout manager is horizontal, so this branch does not run for these
                // rows.
                if (layoutManager.canScrollVertically()) {
                    targetPosition = if (velocityY < 0) {
                        position - 1
                    } else {
                        position + 1
                    }
                }
                val lastItem = layoutManager.itemCount - 1
                // With 5 items, a forward fling from position 4 gives 5, which is clamped to 4; a
                // backward fling from 0 gives -1, which is clamped to 0.
                return min(lastItem, max(targetPosition, 0))
            }
        }
        // A recycled holder still has the fling listener from an earlier bind, and attaching the
        // new snap helper throws IllegalStateException while one is set, so it is cleared first.
        holder.recyclerView.onFlingListener = null
        holder.recyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The category's items list is handed over directly, so edits made through either adapter
        // change the same objects.
        val mAdapter = ProductItemListAdapter(list[position].items, context, listener, isTruckActive)
        holder.recyclerView.adapter = mAdapter
        snapHelper.attachToRecyclerView(holder.recyclerView)
    }
    override fun getItemCount(): Int {
        return list.size
    }
    /**
     * The quantity is stored as a String, and a full refresh rebinds every row, rebuilding its
     * nested adapter.
     */
    fun updateItemQuantity(categoryPos: Int, itemPos: Int, quantity: String) {
        val categoryObj = list[categoryPos]
        categoryObj.items[itemPos].quantity =quantity
        notifyDataSetChanged()
    }
    fun updateFilter(filterCategoryList: List<Category>) {
        // The contents are replaced in place, so the ArrayList passed into the constructor changes
        // too.
        list.clear()
        list.addAll(filterCategoryList)
        notifyDataSetChanged()
    }
}
