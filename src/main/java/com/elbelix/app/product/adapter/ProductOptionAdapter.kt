/*
 * Shows one row per customization type, each with its own nested list of options from
 * ProductSubOptionAdapter. Selection state is kept on the CustomizationType and
 * CustomizationOptions objects in listOfOptions. The nested adapters read and change those same
 * objects. After any selection change, a nested adapter calls updatePrice, which asks the fragment
 * to recalculate the price.
 */
package com.elbelix.app.product.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.product.frag.ProductOptionFrag
import com.elbelix.app.product.model.CustomizationType
import java.util.ArrayList

class ProductOptionAdapter(var context: Context, var listOfOptions: ArrayList<CustomizationType>, var frag: ProductOptionFrag) :
    RecyclerView.Adapter<ProductOptionAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val containerView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_product_option, parent, false)
        return MyViewHolder(containerView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.txtTitle.text = listOfOptions[position].name

        // A required value of exactly 1 marks a single-choice type, and any other value, including
        // 0, is labelled as multiple choice.
        if (listOfOptions[position].required==1){
            holder.txtRequire.text=context.getString(R.string.pick_one)
        }else{
            holder.txtRequire.text=context.getString(R.string.pick_multiple)
        }


        // A new nested adapter is built on every bind, so a recycled row always lists the options
        // of the type at its current position.
        setSubOptionAdapter(holder.rvOptions,position)

    }

    private fun setSubOptionAdapter(rv: RecyclerView, pos: Int) {
        // Passing pos and this lets the nested adapter read this type's required flag and radio
        // index, and call back for price updates.
        val adapter = ProductSubOptionAdapter(context,pos,listOfOptions[pos].customization_options,this)
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = adapter

    }

    override fun getItemCount(): Int {
        return listOfOptions.size
    }

    class MyViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {
        var rvOptions: RecyclerView = containerView.findViewById(R.id.rv_sub_options)
        var txtTitle: AppCompatTextView = containerView.findViewById(R.id.txt_title)
        var txtRequire: AppCompatTextView = containerView.findViewById(R.id.txt_require)

    }

    /**
     * Called by the nested adapters after every checkbox or radio click.
     */
    fun updatePrice(){
        frag.calculatedSelectedPrice()
    }
}
