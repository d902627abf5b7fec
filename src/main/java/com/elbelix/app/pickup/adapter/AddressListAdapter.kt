/*
 * Binds a list of DeliveryAddress records to address cards for PickupOrDeliveryAct and forwards
 * user actions back to that activity. A tap on the row selects the address, the edit link passes
 * the whole record, and the remove link passes only its id as a string. Each bind reads the entry
 * by its adapter position, builds the address text, and shows or hides the name and mobile rows.
 * The item count follows the size of the list that was passed in.
 */
package com.elbelix.app.pickup.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elbelix.app.R
import com.elbelix.app.pickup.act.PickupOrDeliveryAct
import com.elbelix.app.pickup.model.DeliveryAddress
import com.elbelix.app.utils.hide
import com.elbelix.app.utils.show

class AddressListAdapter(
        var listOfAddress: List<DeliveryAddress>,
        var act: PickupOrDeliveryAct)
    : RecyclerView.Adapter<AddressListAdapter.MyViewHolder>() {

    /**
     * Looks up the five text views once per inflated row so that binds reuse them.
     */
    class MyViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {
        var txtTitle: AppCompatTextView = containerView.findViewById(R.id.txt_name)
        var txtAddress: AppCompatTextView = containerView.findViewById(R.id.txt_address)
        var txtMobile: AppCompatTextView = containerView.findViewById(R.id.txt_mobile)
        var txtEdit: AppCompatTextView = containerView.findViewById(R.id.txt_edit)
        var txtRemove: AppCompatTextView = containerView.findViewById(R.id.txt_remove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Listeners are set again on every bind, so a recycled row always acts on the entry it
        // currently shows.
        holder.itemView.setOnClickListener {
            act.onSelectAddress(listOfAddress[position])
        }
        // With "12 Main St", "Austin", "TX", "USA" and "73301" this gives "12 Main St, Austin
        // TX USA 73301". Non-null instructions go on a second line.
        holder.txtAddress.text = "${listOfAddress[position].address_line1}, ${listOfAddress[position].city} ${listOfAddress[position].state} ${listOfAddress[position].country} ${listOfAddress[position].pin_code} ${if (listOfAddress[position].delivery_instructions != null) 
        {"\n" + listOfAddress[position].delivery_instructions} 
        else ""}"
        // Compares against the text "null", not a Kotlin null. The show call in this branch undoes
        // a hide left over from an earlier entry on a recycled row.
        if (listOfAddress[position].full_name != "null"){
            holder.txtTitle.show()
            holder.txtTitle.text =  listOfAddress[position].full_name}
        else{
            holder.txtTitle.hide()
        }
        if (listOfAddress[position].contact_no != "null") {
            holder.txtMobile.show()
            // For example, a contact number of 555-0100 is shown as "Mobile: 555-0100".
            holder.txtMobile.text =  "Mobile: ${listOfAddress[position].contact_no}"
        }
        else holder.txtMobile.hide()
        holder.txtEdit.setOnClickListener {
            act.onEditAddress(listOfAddress[position])
        }
        holder.txtRemove.setOnClickListener {
            // The id goes through a string template, so a null id reaches onDeleteAddress as the
            // text "null".
            act.onDeleteAddress("${listOfAddress[position].id}")
        }
    }

    override fun getItemCount(): Int {
        return listOfAddress.size
    }
}
