/*
 * Lists the options of one customization type, showing a radio button when the parent type is
 * single choice and a checkbox otherwise. For single choice, the selection is an index stored on
 * the parent type as isSelectPosForRadio. For multiple choice, each option keeps its own
 * isSelectPos flag. A click updates the model, rebinds every row so the controls match it, then
 * triggers a price recalculation through the parent adapter.
 */
package com.elbelix.app.product.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.product.model.CustomizationOptions
import java.text.DecimalFormat

class ProductSubOptionAdapter(
    var context: Context,
    var pos: Int,
    var listOfOptions: List<CustomizationOptions>,
    var mainProdAdapter: ProductOptionAdapter
) :
    RecyclerView.Adapter<ProductSubOptionAdapter.MyViewHolder>() {
    val TAG = "ProductSubOptionAdapter"
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val containerView = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_sub_product_option, parent, false)
        return MyViewHolder(containerView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.radioBtn.text=listOfOptions[position].name
        holder.checkBox.text=listOfOptions[position].name
        // A price of 0 or less hides the label, while a price of 2.5 shows as "+2.50".
        if(listOfOptions[position].price>0) {
            holder.txtPrice.text =
                "+" + DecimalFormat("0.00").format(listOfOptions[position].price)
            holder.txtPrice.visibility = View.VISIBLE
        }else{
            holder.txtPrice.visibility=View.GONE
        }



        // pos indexes the parent adapter's list of types, not this adapter's options.
        if (mainProdAdapter.listOfOptions[pos].required==1){
            // Every row holds both controls, and only the one matching the type's mode is made
            // visible.
            holder.checkBox.visibility=View.GONE
            holder.radioBtn.visibility=View.VISIBLE

            // Because isSelectPosForRadio defaults to 0, the first option shows as checked until
            // the user picks another.
            if(mainProdAdapter.listOfOptions[pos].isSelectPosForRadio == position){
                holder.radioBtn.isChecked=true
            }else{
                holder.radioBtn.isChecked=false
            }
        }else{
            holder.checkBox.visibility=View.VISIBLE
            holder.radioBtn.visibility=View.GONE

            if (listOfOptions[position].isSelectPos){
                holder.checkBox.isChecked=true
            }else{
                holder.checkBox.isChecked=false
            }
        }

        // Listeners are set again on each bind, so they always act on the row's current position.
        holder.checkBox.setOnClickListener{
            listOfOptions[position].isSelectPos=!listOfOptions[position].isSelectPos
            // Rebinding all rows keeps each checkbox in step with its model flag.
            notifyDataSetChanged()
            mainProdAdapter.updatePrice()
        }

        holder.radioBtn.setOnClickListener{
            // Storing the new index and rebinding all rows unchecks the radio that was chosen
            // before.
            mainProdAdapter.listOfOptions[pos].isSelectPosForRadio=position
            notifyDataSetChanged()
            mainProdAdapter.updatePrice()
        }

    }

    override fun getItemCount(): Int {
        return listOfOptions.size
    }

    class MyViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {
        var txtPrice: AppCompatTextView = containerView.findViewById(R.id.txt_price)
        var radioBtn: AppCompatRadioButton = containerView.findViewById(R.id.radio)
        var checkBox: AppCompatCheckBox = containerView.findViewById(R.id.checkbox)
    }


}
