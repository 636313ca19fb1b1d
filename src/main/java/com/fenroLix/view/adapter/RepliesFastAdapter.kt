/*
 * Shows a list of reply strings and sends the tapped string to the listener. addItem and
 * removeItem change the list passed in, then notify the RecyclerView of that one position, so only
 * that row is animated.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R

class RepliesFastAdapter(private val listReplies: ArrayList<String>,val listener: (String) -> Unit): RecyclerView.Adapter<RepliesFastAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_replies_chat, parent, false)
       return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listReplies[position])
    }

    override fun getItemCount():Int {
        return listReplies.size
    }


    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view){

        fun bind(text:String){
            itemView.findViewById<TextView>(R.id.text_reply_fast).text = text
            itemView.setOnClickListener {
                // The lambda captures the text from this bind, and rebinding replaces it.
                listener(text)
            }
        }

    }


    fun addItem(text:String){
        // Inserting at index 0 puts the newest reply first and shifts every existing row down one;
        // for example, the row at 2 moves to 3.
        listReplies.add(0,text)
        notifyItemInserted(0)
    }

    fun removeItem(position: Int){
        // removeAt throws IndexOutOfBoundsException for a position outside 0 until size; the rows
        // after the removed one move up by one.
        listReplies.removeAt(position)
        notifyItemRemoved(position)
    }
}
