/*
 * Shows messages in a RecyclerView followed by one extra footer row whose content follows
 * isLoading. getItemCount reports one row more than the list holds, getItemViewType maps that
 * extra position to the loading type, and onCreateViewHolder and onBindViewHolder then pick the
 * matching inner holder. Taps and long presses on a message row both go to the single listener,
 * with a flag telling them apart.
 */
package com.fenroLix.view.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.item_loading.view.*
import kotlinx.android.synthetic.main.item_messages_list.view.*

import java.util.ArrayList

/**
 * The listener gets the message and true for a long press, false for a plain tap.
 */
class MessagesAdapter(private var list: ArrayList<Messages>, val listener: (Messages, Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These view-type codes are produced by getItemViewType and matched in both onCreateViewHolder
     * and onBindViewHolder, so they only need to differ from each other.
     */
    private val TYPE_LOADING = 1
    private val TYPE_MESSAGE = 2
    /**
     * The footer holder reads this at bind time, so a change shows only after the footer row is
     * rebound.
     */
    var isLoading = true

    // The row after the last message is the loading footer
    override fun getItemViewType(position: Int): Int {
        // With an empty list getItemCount is 1, so position 0 is the footer. With 3 messages,
        // positions 0 to 2 are messages and position 3 is the footer.
        return if (list.size == 0 || position == list.size){ TYPE_LOADING }else{ TYPE_MESSAGE }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING -> {
                val inflater = LayoutInflater.from(parent.context)
                ViewHolderLoading(inflater, parent)
            }
            TYPE_MESSAGE -> {
                val inflater = LayoutInflater.from(parent.context)
                ViewHolderMessage(inflater, parent)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                ViewHolderMessage(inflater, parent)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            TYPE_LOADING -> (holder as ViewHolderLoading).bindHolderLoading()
            TYPE_MESSAGE -> (holder as ViewHolderMessage).initData(list[position])
        }
    }

    override fun getItemCount(): Int {
        // The extra 1 is the footer row, present even when the list is empty.
        return list.size + 1
    }

    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)){

        fun bindHolderLoading(){
            // A hidden spinner with blank text keeps the footer row in place but shows nothing in
            // it.
            if (!isLoading) {
                itemView.progressLoading.visibility = View.GONE
                itemView.textLoading.text = ""
            } else {
                itemView.progressLoading.visibility = View.VISIBLE
                itemView.textLoading.text = itemView.context.getString(R.string.loading)
            }
        }
    }

    inner class ViewHolderMessage(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_messages_list, parent, false)){

        fun initData(message: Messages){
            itemView.text_message.text = message.subject?: ""
            // A missing date or time falls back to a placeholder string, so the row never shows
            // "null".
            itemView.date_message.text = UtilsFunction.getDateFormat(message.date ?: "00/00/0000", 2) + " " + (message.time ?: "0:00")
            // Read messages get normal weight and the drafts icon; unread ones get bold text and
            // the mail icon.
            if(message.readed){
                itemView.text_message.typeface = Typeface.DEFAULT
                itemView.icon_message.setImageResource(R.drawable.ic_baseline_drafts_24)
            }else{
                itemView.text_message.typeface = Typeface.DEFAULT_BOLD
                itemView.icon_message.setImageResource(R.drawable.ic_baseline_mail_24)
            }
            // Listeners are reassigned on every bind, so a recycled row reports the message it
            // currently shows.
            itemView.click_message.setOnClickListener {
                listener(message, false)
            }
            itemView.click_message.setOnLongClickListener {
                listener(message, true)
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                true
            }
        }
    }

    /**
     * This empties the very list passed to the constructor. The adapter is not notified here, so
     * the caller has to call a notify method before the next layout.
     */
    fun clear(){
        list.clear()
    }
}
