/*
 * Shows each SelectImageItem as a row with its name and icon resource, and passes the tapped item
 * to the listener. The list is read by index on bind, so its size must match what the adapter last
 * reported.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.SelectImageItem

class PictureSelectionAdapter (private val selectArray:ArrayList<SelectImageItem>,private val listener: (SelectImageItem) -> Unit): RecyclerView.Adapter<PictureSelectionAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_select_picture, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(selectArray[position],listener)
    }

    override fun getItemCount()= selectArray.size


    /**
     * This is a nested class, not an inner one, so it cannot reach the adapter's listener; bind
     * receives the listener as a parameter instead.
     */
    class ViewHolder(val view: View): RecyclerView.ViewHolder(view){

        fun bind(item: SelectImageItem, listener: (SelectImageItem) -> Unit){
            itemView.findViewById<TextView>(R.id.textPicture).text = item.name
            itemView.findViewById<ImageView>(R.id.imgPicture).setImageResource(item.icon)

            // The click handler is replaced on every bind, so a recycled row always reports the
            // item it now shows.
            itemView.setOnClickListener {
                listener(item)
            }
        }

    }
}
