/*
 * Shows category names as a tappable menu. A tap asks ProductInfoActivity to scroll to that
 * category, using the same index the name has in listOfCategory.
 */
package com.elbelix.app.product.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.api.response.Category
import com.elbelix.app.product.act.ProductInfoActivity

class ProductCategoryMenuAdapter (
    var listOfCategory: ArrayList<Category>
    , var act: ProductInfoActivity)
    : RecyclerView.Adapter<ProductCategoryMenuAdapter.MyViewHolder>() {
    class MyViewHolder(containerView: View) :
        RecyclerView.ViewHolder(containerView) {
        var txtTitle: androidx.appcompat.widget.AppCompatTextView

        init {
            txtTitle = containerView.findViewById(R.id.txt_name)
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_prod_category,
                parent, false
            )
        )
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.txtTitle.text = listOfCategory.get(position).categoryName
        // The position captured at bind time is sent unchanged, so it is only correct while the
        // activity's category order matches listOfCategory.
        holder.txtTitle.setOnClickListener {
            act.scrollToCategory(position)
        }
    }
    override fun getItemCount(): Int {
        return listOfCategory.size
    }
}
