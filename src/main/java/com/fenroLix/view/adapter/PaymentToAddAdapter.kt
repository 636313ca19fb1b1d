/*
 * Shows the names of a list of Payment objects as tappable rows, and passes the tapped Payment to
 * the listener. When the list is empty, getItemCount reports one row. getItemViewType marks it
 * EMPTY or LOADING from the mutable loading flag, and EmptyHolder shows either a spinner or a text
 * for it. Changing loading or the list does not redraw anything until the adapter is notified.
 */
package com.fenroLix.view.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.utils.UtilsFunction
import com.wang.avi.AVLoadingIndicatorView

class PaymentToAddAdapter (private val arrayMethods:ArrayList<Payment>,private val listener: (Payment) -> Unit):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        /**
         * These are view type ids returned by getItemViewType and read back in onCreateViewHolder;
         * they only need to differ from each other.
         */
        val EMPTY = 0
        val ITEM = 1
        val LOADING = 3
    }

    /**
     * Starts true, so an empty list first shows the spinner rather than the empty text.
     */
    var loading = true

    // With no items, a single placeholder row shows either the spinner or the empty text
    override fun getItemViewType(position: Int): Int {



        return when {
            // For example, with size 0 and loading false, this returns EMPTY (0). A non-empty list
            // is always ITEM, whatever loading is.
            arrayMethods.size == 0 && !loading -> EMPTY
            arrayMethods.size == 0 && loading -> LOADING
            else -> ITEM
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.d("+viewType","" + viewType)
        // Both placeholder types use the same holder; which view is visible is decided later in
        // bind from loading, not from viewType.
        if(viewType == EMPTY || viewType == LOADING){
            val inflater = LayoutInflater.from(parent.context)
            return EmptyHolder(inflater, parent)
        }else{
            val inflater = LayoutInflater.from(parent.context)
            return ViewHolder(inflater, parent)
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        if(holder is EmptyHolder){
            holder.bind(loading)
        }else{
            // Only EmptyHolder and ViewHolder are ever created, so any other holder here is a
            // ViewHolder.
            holder as ViewHolder
            holder.text.text = arrayMethods[position].name
            UtilsFunction.fontAlsaRegular(holder.text,20f)
        }


    }



    // An empty list still needs one row for the placeholder
    override fun getItemCount(): Int {
        return if(arrayMethods.size == 0){
            1
        }else{
            arrayMethods.size
        }
    }



    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_paymenttoadd_list_dialog, parent, false)) {

        internal val text: TextView

        init {
            text = itemView.findViewById(R.id.text)

            text.setOnClickListener {
                // The row's position is read when the click happens, so a recycled holder reports
                // the Payment it currently shows.
                listener(arrayMethods[position])
            }
        }

    }



    inner class EmptyHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_empty_paymenttoadd_list_dialog, parent, false)) {


        fun bind(loading:Boolean) {
            Log.d("+LOADING","" + loading)

            if(loading){
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressBar3).visibility = View.VISIBLE
                // INVISIBLE keeps the text's space in the layout while the spinner shows; in the
                // other branch GONE removes the spinner's space entirely.
                itemView.findViewById<TextView>(R.id.textView30).visibility = View.INVISIBLE
            }else{
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressBar3).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.textView30).visibility = View.VISIBLE
            }

            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.textView30),20f)

        }


    }


}
