/*
 * Displays a list of countries as rows that show a flag image and a "+code name" label, and passes
 * a tapped row's Country back to LoginActivity.countrySelection. RecyclerView first asks
 * getItemCount, then asks onCreateViewHolder to inflate item_country rows, then calls
 * onBindViewHolder for each visible position. mList must be set before the list is shown, because
 * both the count and the binding dereference it with !!.
 */
package com.elbelix.app.usermanagement.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elbelix.app.R
import com.elbelix.app.api.response.Country
import com.elbelix.app.usermanagement.activities.LoginActivity
import com.elbelix.app.utils.GetPicassoAuth

class CountryListAdapter(var mList: ArrayList<Country>?, var context: LoginActivity) :
    RecyclerView.Adapter<CountryListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null mList throws NullPointerException here; an empty list gives zero rows.
        return mList!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mList!![position]
        // For example, countryCode 44 and name "X" produce "+44 X".
        holder.txtName.text = "+" + item.countryCode + " " + item.name
        // fit() scales the image to imgFlag's bounds. If getPicasso returns null, the safe calls
        // stop the chain and imgFlag is not updated for this bind.
        GetPicassoAuth.getPicasso(context)?.load(item.icon)?.fit()?.into(holder.imgFlag)
        // The listener is replaced on every bind, so a reused row always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener {
            context.countrySelection(item)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var imgFlag: ImageView = view.findViewById(R.id.img_flag)
        var txtName: TextView = view.findViewById(R.id.txt_title)
    }
}
