/*
 * Shows a list of Agrupation entries in a RecyclerView, where each row holds a collapsed title
 * pane and an expanded content pane that are swapped by showing one and hiding the other. Binding
 * builds a bullet list of extras and finds out whether the row has anything to expand. It then
 * picks the starting pane, fills in the fare text, the struck-through pre-discount amount and the
 * coloured info rows, and sets whether the row can be selected. Taps go back to the caller through
 * the listener, and the flag argument tells an expand tap apart from a plain row tap.
 */
package com.fenroLix.view.adapter

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.Info
import com.fenroLix.utils.ColorUtil.tintImageViewCompact
import com.fenroLix.utils.UtilsFunction.Companion.getStringFare
import com.fenroLix.utils.UtilsFunction.Companion.getStringFormattedCurrency
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.isDark
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.squareup.picasso.Picasso

/**
 * The listener gets the bound item, true when the expand button was tapped or false for a tap on
 * the row, and the adapter position captured when the row was bound.
 */
class AgrupationAdapter(
        private val agrupationList: ArrayList<Agrupation>,
        private val listener: (Agrupation, Boolean, Int) -> Unit
) : RecyclerView.Adapter<AgrupationAdapter.ViewHolder>() {

    /**
     * The inflated layout holds both panes; attachToRoot is false because RecyclerView attaches
     * the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_agrupation_expad, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(agrupationList[position], position, listener)
    }


    override fun getItemCount(): Int {
        return agrupationList.size
    }


    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Rows are recycled, so bind sets the visibility of both panes again on every call instead
         * of relying on what the view last showed.
         */
        fun bind(agrupation: Agrupation, position: Int, listener: (Agrupation, Boolean, Int) -> Unit) {

            // textEx stays empty when extras is null or empty, and that empty text is one of the
            // conditions that hides the expand button.
            var textEx = ""
            if (!agrupation.extras.isNullOrEmpty()) {
                // Only extras flagged show make it into the text; if none are flagged and there is
                // no passenger line, textEx ends up empty.
                var shownExtras = ArrayList<Extra>()
                for(value in agrupation.extras) {
                    if(value.show){
                        shownExtras.add(value)
                    }
                }
                var itemsTextPasajeros = ""
                if(agrupation.showExtraPassenger) {
                    // A null maxNumPassengers falls back to 7, and this line is only built when
                    // the row has extras at all.
                    itemsTextPasajeros = "•"+itemView.context.getString(R.string.up_to) +" "+(agrupation.maxNumPassengers ?: 7)+" "+itemView.context.getString(R.string.extraoptions_passengers)
                }
                // The passenger line is the prefix and each shown extra adds "\n•description";
                // with max 4 and shown extra "A" the text becomes "•<up_to> 4 <passengers>\n•A".
                textEx = shownExtras.joinToString("", prefix = itemsTextPasajeros) {
                    "\n•" + it.description
                }
            }

            // The expand button is only useful when there are extras or fare info to show
            if (textEx.length <= 0 && (agrupation.fare == null || agrupation.fare?.info == null || agrupation.fare?.info!!.isEmpty())) {
                // The button is hidden only when there is no extras text and the fare has no info
                // entries, whether fare is null, its info is null or its info is empty.
                itemView.findViewById<ImageButton>(R.id.buttonExpand).hide()
            } else {
                itemView.findViewById<ImageButton>(R.id.buttonExpand).show()

            }

            itemView.findViewById<ImageButton>(R.id.buttonExpand).setOnClickListener {
                // The same test as the one for the button's visibility, so a tap does nothing when
                // there is nothing to show.
                if (textEx.length <= 0 && (agrupation.fare == null || agrupation.fare?.info == null || agrupation.fare?.info!!.isEmpty())) {
                    return@setOnClickListener
                }
                itemView.findViewById<FrameLayout>(R.id.cell_content_view).show()
                itemView.findViewById<FrameLayout>(R.id.cell_title_view).hide()
                // The panes are swapped before the listener is told, so the row already looks
                // expanded whatever the caller does with the item.
                listener.invoke(agrupation, true, position)
            }

            // Collapsing only swaps the panes locally and does not invoke the listener, so
            // agrupation.isExpand is not changed by this path.
            itemView.findViewById<ImageButton>(R.id.buttonExpandUnfold).setOnClickListener {
                if (textEx.length <= 0 && (agrupation.fare == null || agrupation.fare?.info == null || agrupation.fare?.info!!.isEmpty())) {
                    return@setOnClickListener
                }
                itemView.findViewById<FrameLayout>(R.id.cell_content_view).hide()
                itemView.findViewById<FrameLayout>(R.id.cell_title_view).show()
            }

            itemView.findViewById<TextView>(R.id.textExtraAtributes).text = textEx
            // isExpand sets the starting pane, which means a rebind undoes any local collapse or
            // expand that the listener did not record.
            if(agrupation.isExpand){
                itemView.findViewById<FrameLayout>(R.id.cell_content_view).show()
                itemView.findViewById<FrameLayout>(R.id.cell_title_view).hide()
            }else{
                itemView.findViewById<FrameLayout>(R.id.cell_content_view).hide()
                itemView.findViewById<FrameLayout>(R.id.cell_title_view).show()
            }
            // Always expand when there is a "danger" info
            if(agrupation.fare?.info?.firstOrNull(){it.type == "danger" }?.type == "danger"){
                itemView.findViewById<FrameLayout>(R.id.cell_content_view).show()
                itemView.findViewById<FrameLayout>(R.id.cell_title_view).hide()
            }
            view.findViewById<TextView>(R.id.name_agrupation).text = agrupation.name
            view.findViewById<TextView>(R.id.name_agrupation_unfold).text = agrupation.name

            // Both logo views are tinted before Picasso loads into them, and im_logo is shown if
            // the configured logo cannot be loaded.
            tintImageViewCompact(itemView.context, R.color.colorPrimary, view.findViewById<ImageView>(R.id.imagen_logo))
            tintImageViewCompact(itemView.context, R.color.colorPrimary, view.findViewById<ImageView>(R.id.imagen_logo_unfolded))

            Picasso.get().load(FenrolixApplication.configurationApp?.logo).error(R.drawable.im_logo).into(view.findViewById<ImageView>(R.id.imagen_logo))
            Picasso.get().load(FenrolixApplication.configurationApp?.logo).error(R.drawable.im_logo).into(view.findViewById<ImageView>(R.id.imagen_logo_unfolded))
            if (agrupation.fare != null) {
                // The trailing lambda receives a Boolean from getStringFare that enables or
                // disables the row and shows or hides both select labels together.
                view.findViewById<TextView>(R.id.textFare).text = getStringFare(itemView.context, agrupation.fare!!, 0.0F){
                    itemView.isEnabled = it
                    if(!it) {
                        view.findViewById<TextView>(R.id.select_agrupation).hide()
                        view.findViewById<TextView>(R.id.select_agrupation_unfold).hide()
                    } else {
                        view.findViewById<TextView>(R.id.select_agrupation).show()
                        view.findViewById<TextView>(R.id.select_agrupation_unfold).show()
                    }
                }
                // The unfolded copy is built without the callback, because the call above already
                // set the enabled state and the select labels.
                view.findViewById<TextView>(R.id.textFareUnfold).text = getStringFare(itemView.context, agrupation.fare!!, 0.0F)

                // When fare.info exists only the unfolded info container is filled, and the
                // collapsed linearInfo is left as it is in this branch.
                if (agrupation.fare?.info != null) {
                    view.findViewById<LinearLayout>(R.id.linearInfoUnfold).visibility = View.VISIBLE
                    addInfo(agrupation.fare?.info ?: arrayListOf(), view.findViewById<LinearLayout>(R.id.linearInfoUnfold))
                } else {
                    view.findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.linearInfoUnfold).visibility = View.GONE
                }
                agrupation.fare?.let {
                    if (it.amountWithoutDiscount != null) {
                        view.findViewById<TextView>(R.id.textFareWithoutDiscount).show()
                        view.findViewById<TextView>(R.id.textFareWithoutDiscountUnfold).show()
                        view.findViewById<TextView>(R.id.textFareWithoutDiscount).text =  getStringFormattedCurrency(it.currency,it.amountWithoutDiscount)
                        view.findViewById<TextView>(R.id.textFareWithoutDiscountUnfold).text =  getStringFormattedCurrency(it.currency,it.amountWithoutDiscount)

                        // Assigning paintFlags replaces the view's existing flags with just the
                        // strike-through flag.
                        view.findViewById<TextView>(R.id.textFareWithoutDiscount).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                        view.findViewById<TextView>(R.id.textFareWithoutDiscountUnfold).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                    } else {
                        view.findViewById<TextView>(R.id.textFareWithoutDiscount).hide()
                        view.findViewById<TextView>(R.id.textFareWithoutDiscountUnfold).hide()
                    }
                }
            } else {
                // Without a fare both panes say no information is available, the info and discount
                // views are hidden and the row is disabled.
                view.findViewById<TextView>(R.id.textFare).text = itemView.context.getString(R.string.not_abailable_info)
                view.findViewById<TextView>(R.id.textFareUnfold).text = itemView.context.getString(R.string.not_abailable_info)
                view.findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.linearInfoUnfold).visibility = View.GONE
                view.findViewById<TextView>(R.id.textFareWithoutDiscount).hide()
                view.findViewById<TextView>(R.id.textFareWithoutDiscountUnfold).hide()
                itemView.isEnabled = false
                view.findViewById<TextView>(R.id.select_agrupation).hide()
                view.findViewById<TextView>(R.id.select_agrupation_unfold).hide()
            }

            // Setting isEnabled to false on itemView stops touch taps from reaching this listener,
            // so rows without a valid fare cannot be chosen.
            itemView.setOnClickListener {
                listener.invoke(agrupation, false, position)
            }

        }

        /**
         * Adds one item_info view to the container for each Info entry, coloured by its type and
         * then by an explicit colour if one is set; an empty list hides the container instead.
         */
        private fun addInfo(listInfo: ArrayList<Info>, linearInfo: LinearLayout) {
            // Clearing first stops a recycled container from keeping the previous item's rows.
            linearInfo.removeAllViews()
            if (listInfo.size > 0) {
                val layoutInflater: LayoutInflater = LayoutInflater.from(view.context)
                for (info in listInfo) {
                    val addView: View = layoutInflater.inflate(R.layout.item_info, null, false)
                    val textInfo: TextView = addView.findViewById(R.id.item_text_info)
                    textInfo.text = info.value
                    info.type?.let {
                        // Types not listed here keep the look from item_info, and only "primary"
                        // also changes the text to white.
                        when (info.type) {
                            "success" -> {
                                textInfo.setBackgroundColor(ContextCompat.getColor(addView.context, R.color.type_success))
                            }
                            "info" -> {
                                textInfo.setBackgroundColor(ContextCompat.getColor(addView.context, R.color.type_info))
                            }
                            "warning" -> {
                                textInfo.setBackgroundColor(ContextCompat.getColor(addView.context, R.color.type_warning))
                            }
                            "danger" -> {
                                textInfo.setBackgroundColor(ContextCompat.getColor(addView.context, R.color.type_danger))
                            }
                            "primary" -> {
                                textInfo.setBackgroundColor(ContextCompat.getColor(addView.context, R.color.type_primary))
                                textInfo.setTextColor(ContextCompat.getColor(addView.context, R.color.white))
                            }
                        }
                    }
                    // A non-empty colour string overrides any type colour, and it must be in a
                    // format Color.parseColor accepts, such as "#RRGGBB".
                    if (info.color != null && info.color != "") {
                        val color = Color.parseColor(info.color)
                        // The text is white on dark backgrounds and black on light ones, as
                        // decided by isDark on the parsed colour.
                        textInfo.setTextColor(ContextCompat.getColor(addView.context, if (color.isDark()) R.color.white else android.R.color.black))
                        textInfo.setBackgroundColor(color)
                    }
                    linearInfo.addView(addView)
                }
            } else {
                linearInfo.visibility = View.GONE
            }
        }
    }
}
