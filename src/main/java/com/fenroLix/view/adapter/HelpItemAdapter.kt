/*
 * Binds help entries to rows with a name, a description and an icon that Picasso loads from each
 * entry's URL, falling back to a bundled drawable. All binding happens in onBindViewHolder, using
 * the views exposed by the holder.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.MetaType
import com.fenroLix.utils.UtilsFunction
import com.squareup.picasso.Picasso

import java.util.ArrayList

class HelpItemAdapter(private val helpMovement : ArrayList<MetaType>) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        UtilsFunction.fontAlsaRegular(holder.textName, 20f)
        UtilsFunction.fontAlsaRegular(holder.textDescrip, 20f)
        holder.textName.text = helpMovement[position].name
        holder.textDescrip.text = helpMovement[position].description
        // Only a non-empty URL starts a load; if that load fails, error() puts the fallback
        // drawable in place.
        if(helpMovement[position].iconUrl != null && !helpMovement[position].iconUrl.isNullOrEmpty()){
            Picasso.get().load(helpMovement[position].iconUrl).error(R.drawable.ic_movement_money).into(holder.image)
        } else {
            // Cancels any load still pending for this recycled ImageView, so it cannot later
            // overwrite the fallback.
            Picasso.get().cancelRequest(holder.image)
            holder.image.setImageResource(R.drawable.ic_movement_money)
        }
    }

    override fun getItemCount(): Int {
        return helpMovement.size
    }
}
