/*
 * Renders a service history list in a RecyclerView, with one row per service plus a trailing
 * loading row. getItemCount and getItemViewType reserve the slot after the last service for the
 * loading row. onCreateViewHolder and onBindViewHolder then dispatch each slot to the service
 * holder or the loading holder. Service rows fill their addresses, date, time, total, fare
 * breakdown, pay button or status text, and logo from the Service. Row clicks and pay clicks both
 * go to mListener, and the shared isLoading flag decides whether the loading row still shows its
 * spinner.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Breakdown
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

/**
 * mListener gets the tapped Service and a flag that is true only when the pay button was pressed
 * and false when the row itself was tapped.
 */
class ServiceHistoryAdapter (val context: Context, private val serviceArray: ArrayList<Service>,
                             val mListener: (Service, Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by every loading-row bind, so after changing it the loading row must be rebound for the
     * change to show.
     */
    var isLoading = true
    // Holder for Loading
    private val TYPE_LOADING = 1
    private val TYPE_SERVICE = 3
    // Markers
    private val MARKER_DESTINATION = 1
    private val MARKER_ORIGIN = 2




    /**
     * Rows are recycled, so every bind must reset each view it may have changed for an earlier
     * service.
     */
    inner class ViewHolder (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_service_history_folded, parent, false)) {
        private val foldingCell: ConstraintLayout = itemView.findViewById(R.id.linearLayoutFolded)
        private val originTexView : TextView = itemView.findViewById(R.id.addresOrigin)
        private val destinationTextView : TextView = itemView.findViewById(R.id.addresDestination)
        private val totalText : TextView = itemView.findViewById(R.id.totalAmount)
        private val dateText : TextView  = itemView.findViewById(R.id.serviceDate)
        private val timeText : TextView = itemView.findViewById(R.id.serviceHour)
        private val payButton : Button = itemView.findViewById(R.id.buttonPay)
        private val state : TextView = itemView.findViewById(R.id.serviceState)
        private val linearBreakdown : LinearLayout = itemView.findViewById(R.id.linearItemBreakdown)
        val imagenAgrupation: ImageView = itemView.findViewById(R.id.imgAgrupationService)
        
        
        
        
        fun bindHolderViewService(mService: Service) {

            initViewFolded(mService)

            // Services with raw status 4 or 9 ignore row taps, matching the rows that get no
            // breakdown.
            foldingCell.setOnClickListener {
                if(mService.rawStatus != 4 && mService.rawStatus != 9){
                    mListener(mService, false);
                }
            }

        }

        private fun initViewFolded(mService: Service) {

            originTexView.text = mService.address?.street;

            // Clearing the breakdown here stops a recycled row from keeping the lines of the
            // service it showed before.
            if(mService.rawStatus != 4 && mService.rawStatus != 9){
                addBreakDown(mService.calculated_fare?.breakdown);
            }else{
                linearBreakdown.removeAllViews();
            }

            // A scheduled service shows its schedule date and time; otherwise its own date and
            // time are used. Whichever pair is chosen must be non-null, or the !! throws.
            if(mService.schedule !=  null){
                dateText.text = UtilsFunction.getDateFormat(mService.schedule.date!!)
                timeText.text = UtilsFunction.getTimeFormat(mService.schedule.time!!)

            } else {
                dateText.text = UtilsFunction.getDateFormat(mService.date!!)
                timeText.text = UtilsFunction.getTimeFormat(mService.time!!)
            }

            // Reset first so a recycled row never shows the previous service's destination when
            // this one has none.
            destinationTextView.text = ""
            if(mService.destination != null) {
                destinationTextView.text = mService.destination?.street;
            }

            // Raw status 9 hides the total with INVISIBLE, which keeps its space in the layout.
            if(mService.rawStatus != 9) {
                totalText.visibility = View.VISIBLE
                totalText.text = UtilsFunction.getStringFormattedCurrency(mService.currency, mService.numericAmounts?.numericTotal)
            }else{
                totalText.visibility = View.INVISIBLE
            }

            // Pay button and status text are mutually exclusive; only payable services get a click
            // handler that reports true.
            if(mService.canBePaid){
                state.visibility = View.GONE
                payButton.visibility = View.VISIBLE
                payButton.setOnClickListener {
                    mListener(mService, true);
                }
            }else{
                payButton.visibility = View.GONE
                state.visibility = View.VISIBLE
                state.text = mService.statusName;
            }

           val agrupation: Agrupation? = mService.agrupation
           // An empty or null logo counts as missing.
           if(!TextUtils.isEmpty(agrupation?.logo)){
               Picasso.get()
                   .load(mService.agrupation!!.logo)
                   .error(R.drawable.ic_directions_car_black_24dp)
                   .into(imagenAgrupation, object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            // Removes any tint left on this recycled ImageView by an earlier
                            // fallback.
                            imagenAgrupation.clearColorFilter()
                        }
                        override fun onError(e: Exception) {
                            ColorUtil.tintImageViewCompact(context, R.color.colorPrimary, imagenAgrupation);
                        }
                    })
           }else{
               // Cancelling stops a pending load from an earlier bind of this view from replacing
               // the placeholder later.
               Picasso.get().cancelRequest(imagenAgrupation)
               imagenAgrupation.setImageResource(R.drawable.ic_directions_car_black_24dp)
               ColorUtil.tintImageViewCompact(context, R.color.colorPrimary, imagenAgrupation);
           }
            

        }

        /**
         * Builds one "label: value" line per entry. For example, label "Base" and value 10 give
         * "Base: 10". Entries with a null label are inflated but never added.
         */
        private fun addBreakDown(breakdownArray: List<Breakdown>?) {
            linearBreakdown.removeAllViews();
            if (breakdownArray != null) {
                for (i in breakdownArray.indices) {
                    val breakdown = breakdownArray[i]
                    val v = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_breakdown,null,false)
                    val idItemBreakdown = v.findViewById<TextView>(R.id.idItemBreakdown)
                    UtilsFunction.fontAlsaRegular(idItemBreakdown, 16f);
                    idItemBreakdown.text = (breakdown.label ?: "") + ": " + breakdown.value
                    if (breakdown.label != null) {
                        linearBreakdown.addView(v);
                    }
                }
            }
        }

    }



    inner class ViewHolderLoading (inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {

        fun bindHolderLoading() {
            // Once loading is over, the spinner is hidden and the text emptied, so the row is
            // blank but still takes its slot.
            if(!isLoading){
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressLoading).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.textLoading).setText("");
            }
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the two known ones falls back to a service holder.
        var viewerHolder: RecyclerView.ViewHolder = ViewHolder(inflater, parent)
        if (viewType == TYPE_SERVICE) {
            viewerHolder = ViewHolder(inflater, parent)
        }else if (viewType == TYPE_LOADING) {
            viewerHolder = ViewHolderLoading(inflater, parent)
        }
        return viewerHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType){
            TYPE_SERVICE -> (holder as ViewHolder).bindHolderViewService(serviceArray[position])
            TYPE_LOADING -> (holder as ViewHolderLoading).bindHolderLoading()
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the loading row. For example, 3 services give 4 items, and position 3
        // is the loading row.
        return serviceArray.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With an empty list the only item, position 0, is the loading row, so serviceArray is
        // never indexed out of range.
        return if (serviceArray.size == 0 || position == serviceArray.size) {
            TYPE_LOADING
        } else {
            TYPE_SERVICE
        }
    }

}
