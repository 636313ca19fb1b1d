/*
 * Shows a list of cancellation reasons, one text row per Extra, and hands the tapped Extra to the
 * callback given at construction. The adapter never changes the list itself; rows are bound
 * straight from it by position, so its size must match what the RecyclerView was last told.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.utils.UtilsFunction

import java.util.ArrayList

class CancelationAdapter(private val cancellationReasons : ArrayList<Extra>, val mListener : (Extra) -> Unit)
                            : RecyclerView.Adapter<CancelationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CancelationAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: CancelationAdapter.ViewHolder, position: Int) {
        holder.bindHolderViewCancelation(cancellationReasons[position])
    }

    override fun getItemCount(): Int = cancellationReasons.size

    /**
     * Declared inner so each row can reach the adapter's mListener without being passed it.
     */
    inner class ViewHolder(inflater : LayoutInflater, parent : ViewGroup) : RecyclerView.ViewHolder(inflater
        .inflate(R.layout.item_cancelation_reason, parent, false)){

        internal val text = itemView.findViewById(R.id.text) as TextView

        fun bindHolderViewCancelation(extra : Extra){
            UtilsFunction.fontAlsaRegular(text, 20f)
            text.text = extra.description
            // The callback is attached to the text view rather than to the whole row, and receives
            // the same Extra that was bound here.
            text.setOnClickListener { mListener(extra) }
        }
    }
}
