/*
 * Shows a list of scheduled services in a RecyclerView, followed by a single loading footer row.
 * getItemCount adds one position for the footer, and getItemViewType maps each position to a row
 * type. onCreateViewHolder builds the matching holder, and onBindViewHolder fills it. Each service
 * row shows its addresses, date and time, info badges, status controls, group logo and total.
 * Button and row taps go to mListener as the Service plus an OPTION code. The footer reads the
 * shared isLoading flag each time it is bound, so a change takes effect only when the footer is
 * bound again.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Info
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import java.util.ArrayList

import kotlin.Unit

class ScheduleServiceAdapter(val context: Context, private val serviceArray:
ArrayList<Service>, val mListener: (Service, Int) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When false, the footer's next bind hides the spinner and blanks its text. No code in this
     * adapter makes them visible again.
     */
    var isLoading = true
    /**
     * These view type values are returned by getItemViewType and compared in onCreateViewHolder
     * and onBindViewHolder.
     */
    private val TYPE_LOADING = 1
    private val TYPE_SERVICE = 3
    private val MARKER_DESTINATION = 1
    private val MARKER_ORIGIN = 2


    /**
     * Every field is found once when the holder is created and then reused each time a different
     * service is bound.
     */
    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup):RecyclerView.ViewHolder(inflater.inflate(R.layout.item_service_schedule_folded, parent, false)){
        private var width = 0
        private val originTexView = itemView.findViewById<TextView>(R.id.addresOriginSchedule)
        private val destinationTextView = itemView.findViewById<TextView>(R.id.addresDestinationSchedule)
        private val dateText = itemView.findViewById<TextView>(R.id.serviceScheduleDate)
        private val timeText = itemView.findViewById<TextView>(R.id.serviceScheduleHour)
        private val buttonDelete = itemView.findViewById<Button>(R.id.buttonDelete)
        private val buttonPay = itemView.findViewById<Button>(R.id.buttonPay)
        val imagenAgrupation = itemView.findViewById<ImageView>(R.id.imgAgrupation)
        private val fare = itemView.findViewById<TextView>(R.id.totalFare)


        /**
         * Adds one badge per Info entry. The type picks a preset background, and any other type
         * keeps the layout's default look. A non-empty color then overrides both background and
         * text color.
         */
        private fun addInfo(listInfo: ArrayList<Info>, linearInfo: LinearLayout) {
            // Holders are recycled, so the old badges must be removed first or they would pile up
            // under the new service.
            linearInfo.removeAllViews()
            if (listInfo.size > 0) {
                lateinit var viewInfo:View
                for (i in listInfo) {
                    viewInfo= LayoutInflater.from(itemView.context).inflate(R.layout.item_info, null, false)
                    val textView = viewInfo.findViewById<TextView>(R.id.item_text_info)
                    textView.text = i.value
                    when (i.type) {
                        "success" -> textView.setBackgroundColor(ContextCompat.getColor(viewInfo.context, R.color.type_success))
                        "danger" -> textView.setBackgroundColor(ContextCompat.getColor(viewInfo.context, R.color.type_danger))
                        "primary" -> {
                            textView.setBackgroundColor(ContextCompat.getColor(viewInfo.context, R.color.type_primary))
                            textView.setTextColor(ContextCompat.getColor(viewInfo.context, R.color.white))
                        }
                        "info" -> textView.setBackgroundColor(ContextCompat.getColor(viewInfo.context, R.color.type_info))
                        "warning" -> textView.setBackgroundColor(ContextCompat.getColor(viewInfo.context, R.color.type_warning))
                    }
                    // The text color is chosen for contrast: white when isDark reports the parsed
                    // color as dark, black otherwise. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot parse.
                    if (i.color != null && i.color.isNotEmpty()) {
                        val color = Color.parseColor(i.color)
                        textView.setTextColor(ContextCompat.getColor(viewInfo.context, if (UtilsFunction.isDark(color)) R.color.white else android.R.color.black))
                        textView.setBackgroundColor(color)
                    }
                    linearInfo.addView(viewInfo)
                }
            } else {
                // The caller has just made the container visible, so an empty list hides it again.
                linearInfo.visibility = View.GONE
            }
        }


        /**
         * Order matters: the basic fields come first, then badges, status controls, logo and
         * total, and each part resets what a previous bind may have left.
         */
        fun bindHolderViewService(service: Service){
            initViewFolded(service)
            if (service.fare?.info != null) {
                itemView.findViewById<LinearLayout>(R.id.linearInfo).visibility = View.VISIBLE
                val listInfo: ArrayList<Info> = service.fare.info
                addInfo(listInfo,itemView.findViewById(R.id.linearInfo))
            }else{
                itemView.findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
            }
            // Statuses with a state button, a deletable status, and read-only statuses
            when(service.rawStatus){
                // These statuses show a tappable state button labelled with statusName and hide
                // the delete button. Status 13 hides the state area and offers delete, and any
                // other status shows the name as plain text.
                1, 2, 3, 6, 7, 10, 11, 12, 15->{
                    UtilsFunction.show(itemView.findViewById(R.id.linear_state))
                    UtilsFunction.show(itemView.findViewById(R.id.btn_state))
                    itemView.findViewById<Button>(R.id.btn_state).text = service.statusName
                    UtilsFunction.hide(itemView.findViewById(R.id.serviceState))
                    UtilsFunction.hide(buttonDelete)
                }
                13->{
                    UtilsFunction.hide(itemView.findViewById(R.id.linear_state))
                    UtilsFunction.show(buttonDelete)
                }
                else ->{
                    // The row is made non-clickable here, but setOnClickListener below makes a
                    // view clickable again. The status check inside the listener is what stops the
                    // open action.
                    itemView.findViewById<LinearLayout>(R.id.clickScheduled).isClickable = false
                    itemView.findViewById<LinearLayout>(R.id.clickScheduled).isFocusable = false
                    itemView.findViewById<LinearLayout>(R.id.clickScheduled).background = null
                    UtilsFunction.show(itemView.findViewById(R.id.linear_state))
                    UtilsFunction.hide(itemView.findViewById(R.id.btn_state))
                    UtilsFunction.show(itemView.findViewById(R.id.serviceState))
                    itemView.findViewById<TextView>(R.id.serviceState).text = service.statusName
                    UtilsFunction.hide(buttonDelete)
                }

            }

            itemView.findViewById<LinearLayout>(R.id.clickScheduled).setOnClickListener {
                // For example, rawStatus 13 sends OPEN, while rawStatus 4, 5, 9 or 14 sends
                // nothing.
                if (service.rawStatus != 4 && service.rawStatus!=9 && service.rawStatus!=5 && service.rawStatus!=14) {
                    mListener(service, OPTION.OPEN)
                }
            }
            itemView.findViewById<Button>(R.id.btn_state).setOnClickListener {
                mListener(service, OPTION.PROGRESS)
            }

            // If the logo loads, its color filter is cleared, since an earlier bind may have
            // tinted this ImageView. If loading fails, the car placeholder is tinted instead.
            if(!TextUtils.isEmpty(service.agrupation?.logo)){
                Picasso.get()
                    .load(service.agrupation!!.logo)
                    .error(R.drawable.ic_directions_car_black_24dp)
                    .into(imagenAgrupation, object : Callback {
                        override fun onSuccess() {
                            imagenAgrupation.colorFilter = null
                        }

                        override fun onError(e: Exception) {
                            ColorUtil.tintImageViewCompact(context, R.color.colorPrimary, imagenAgrupation)
                        }
                    })
            }else{
                // Cancels any load still pending from an earlier bind of this recycled view, so
                // that it cannot replace the placeholder later.
                Picasso.get().cancelRequest(imagenAgrupation)
                imagenAgrupation.setImageResource(R.drawable.ic_directions_car_black_24dp)
                ColorUtil.tintImageViewCompact(context, R.color.colorPrimary, imagenAgrupation)
            }

            // Cleared first so a recycled row does not keep the previous service's total.
            fare.text = ""
            // When numericAmounts is null, the total stays blank.
            service.numericAmounts?.let {
                Log.d("\n ADAPTER", " currency - ${service.currency}")
                fare.text = UtilsFunction.getStringFormattedCurrency(service.currency, it.numericTotal)
            }


        }

        /**
         * A non-null schedule supplies the date and time. Otherwise the service's own date and
         * time are used. In either case a null value throws at the !! operator.
         */
        private fun initViewFolded(service: Service){
            originTexView.text = service.address?.street
            service.schedule?.let {
                dateText.text = UtilsFunction.getDateFormat(it.date!!)
                timeText.text = UtilsFunction.getTimeFormat(it.time!!)
            } ?: run {
                dateText.text = UtilsFunction.getDateFormat(service.date!!)
                timeText.text = UtilsFunction.getTimeFormat(service.time!!)
            }

            // Cleared first so that a service without a destination does not show the previous
            // row's street.
            destinationTextView.text = ""
            if (service.destination != null) {
                destinationTextView.text = service.destination.street

            }

            buttonDelete.setOnClickListener {
                mListener(service,OPTION.DELETE)
            }

            // canBePaid decides whether the pay button shows. Its listener is set either way.
            if (service.canBePaid) {
                buttonPay.visibility = View.VISIBLE
            } else {
                buttonPay.visibility = View.GONE
            }

            buttonPay.setOnClickListener {
                mListener(service,OPTION.PAY)
            }
        }




    }


    /**
     * This holder is the footer row. It only ever hides its indicator and never shows it again.
     */
    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup):RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)){
        fun bindHolderLoading(){
            if(!isLoading){
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressLoading).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.textLoading).text = ""
            }
        }
    }



    /**
     * These codes are passed as the second argument of mListener.
     */
    object OPTION {
        const val DELETE = 1
        const val PAY = 2
        const val OPEN = 3
        const val PROGRESS = 4
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var viewHolder:RecyclerView.ViewHolder = ViewHolder(inflater, parent)
        // Any view type that is not TYPE_LOADING gets a service holder.
        if(viewType==TYPE_SERVICE){
            viewHolder =  ViewHolder(inflater, parent)
        }else if(viewType == TYPE_LOADING){
            viewHolder = ViewHolderLoading(inflater, parent)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder.itemViewType){
            TYPE_SERVICE ->{
                val currentItem = holder as ViewHolder
                // The footer is always the last position, so every service position maps directly
                // to the same index in serviceArray.
                val item: Service = serviceArray[position]
                currentItem.bindHolderViewService(item)
            }
            TYPE_LOADING ->{
                val currentItem = holder as ViewHolderLoading
                currentItem.bindHolderLoading()
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra position is for the footer, so an empty list still has one row.
        return serviceArray.size+1
    }

    // The extra last position is the loading footer
    override fun getItemViewType(position: Int): Int {
        // With 3 services, positions 0 to 2 are services and position 3 is the footer. With 0
        // services, position 0 is the footer.
        return if(serviceArray.size==0 || position == serviceArray.size){
            TYPE_LOADING
        }else{
            TYPE_SERVICE
        }
    }

}
