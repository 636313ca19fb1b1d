/*
 * Shows a list of tickets followed by one trailing loading row in a RecyclerView. The item count
 * is always one more than the list size, and the view type marks that extra last position as the
 * loading row. Each type gets its own view holder. The loading row reads the shared isLoading flag
 * when bound. Ticket rows show subject and status, a colored circle chosen by status key, and pass
 * the clicked ticket to the listener.
 */
package com.fenroLix.view.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Tickets
import com.fenroLix.utils.UtilsFunction
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList

/**
 * The list is kept by reference, so clear empties the caller's list too. The listener receives the
 * ticket of the clicked row.
 */
class TicketsAdapter  (private var list: ArrayList<Tickets>, val listener:(Tickets)-> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_TICKET = 2
    private val TYPE_LOADING = 1
    /**
     * Read each time the loading row is bound. True shows the spinner and the loading text; false
     * hides the spinner and blanks the text.
     */
    var isLoading = true

    override fun getItemViewType(position: Int): Int {
        // Example: with 3 tickets, positions 0 to 2 are tickets and position 3 is loading. With an
        // empty list, the only position, 0, is loading.
        return if (list.size == 0 || position == list.size) {
            TYPE_LOADING
        } else TYPE_TICKET
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING -> ViewHolderLoading(LayoutInflater.from(parent.context), parent)
            TYPE_TICKET -> ViewHolderTicket(LayoutInflater.from(parent.context), parent)
            else -> ViewHolderTicket(LayoutInflater.from(parent.context), parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_LOADING -> (holder as ViewHolderLoading).bindHolderLoading()
            TYPE_TICKET -> {
                val ticketHolder = holder as ViewHolderTicket
                // Ticket type is only given to positions below list.size, so this index stays in
                // range.
                val ticketItem = list[position]
                ticketHolder.initData(ticketItem)
            }
        }

    }

    override fun getItemCount(): Int {
        // The extra one is the trailing loading row, so an empty list still yields a count of 1.
        return list.size +1
    }

    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {

        fun bindHolderLoading() {
            // Both branches set visibility and text because holders are recycled and must not keep
            // an earlier state.
            if (!isLoading) {
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressLoading).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.textLoading).text = ""
            }else {
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressLoading).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.textLoading).text = itemView.context.getString(R.string.loading)
            }
        }
    }


    inner class ViewHolderTicket(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_tickets_list, parent, false)) {

        fun initData(ticket: Tickets) {
            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.subject_ticket), 20f)
            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.txt_status_ticket), 16f)
            UtilsFunction.fontAlsaRegular(itemView.findViewById<TextView>(R.id.status_ticket), 16f)

            itemView.findViewById<TextView>(R.id.subject_ticket).text = ticket.subject

            itemView.findViewById<TextView>(R.id.status_ticket).text = ticket.status?.description

            itemView.findViewById<TextView>(R.id.txt_status_ticket).text = itemView.context.getString(R.string.state) + ":"

            // Approved, pending, unknown keys and a null status all get the yellow circle.
            val drawable: Drawable?
            when (ticket.status?.key) {
                "waiting_answer" -> drawable = ContextCompat.getDrawable(itemView.context, R.drawable.color_cian_circle)
                "closed" -> drawable = ContextCompat.getDrawable(itemView.context, R.drawable.color_green_circle)
                "approved" -> drawable = ContextCompat.getDrawable(itemView.context, R.drawable.color_yellow_circle)
                "rejected" -> drawable = ContextCompat.getDrawable(itemView.context, R.drawable.color_red_circle)
                "pending" -> drawable = ContextCompat.getDrawable(itemView.context, R.drawable.color_yellow_circle)
                else -> drawable = ContextCompat.getDrawable(itemView.context, R.drawable.color_yellow_circle)
            }
            itemView.findViewById<ImageView>(R.id.icon_state_ticket).background = drawable
            // Set on every bind so that a recycled row reports its current ticket.
            itemView.findViewById<LinearLayout>(R.id.click_ticket).setOnClickListener { listener(ticket) }
        }
    }

    /**
     * After this, the count is 1 and only the loading row remains.
     */
    fun clear(){
        list.clear()
    }
}
