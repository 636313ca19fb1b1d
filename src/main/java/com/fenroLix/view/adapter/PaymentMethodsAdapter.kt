/*
 * Shows a list of payments followed by one extra footer row, which is why the item count is the
 * list size plus one. getItemViewType and onBindViewHolder both treat position == paymentList.size
 * as the footer. Each payment row reports taps to the listener along with a MARK_DEFAULT or DELETE
 * code, and reads isEditedMode when it is bound. The footer reads the same list to pick its
 * message from the first default payment.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_footer_payments.view.*
import kotlinx.android.synthetic.main.item_payment_available.view.*

class PaymentMethodsAdapter(private val paymentList : ArrayList<Payment>,private val listener: (Payment,Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    // MARK_DEFAULT and DELETE are action codes passed as the listener's second argument, while
    // FOOTER and ITEM are the view types returned by getItemViewType.
    companion object {
        val MARK_DEFAULT = 10
        val DELETE = 11
        val FOOTER = 1
        val ITEM = 2

    }
    var isProcesMode = false
    // Read only in onBindViewHolder, so a change shows only on rows bound after it.
    var isEditedMode = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == FOOTER){
            // The footer holder keeps the adapter's own list, so each bind sees the list's current
            // contents.
            return FooterHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_footer_payments, parent, false), paymentList)
        } else {
            return PaymentMethodsAdapter.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_available, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer takes the last position. For example, with 3 payments, positions 0 to 2 are
        // payment rows and position 3 is the footer.
        if (position == paymentList.size){
            val viewHolder = holder as FooterHolder
            viewHolder.bind()
        } else {
            val viewHolder = holder as ViewHolder
            viewHolder.bind(isEditedMode, isProcesMode,paymentList[position], listener)
        }

    }

    // The extra 1 is the footer, so an empty list still shows a single footer row.
    override fun getItemCount(): Int = paymentList.size + 1

    override fun getItemViewType(position: Int): Int {
        return if (position == paymentList.size){
            FOOTER
        } else {
            ITEM
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(isEditedMode: Boolean, isProcesMode : Boolean, payment : Payment, listener: (Payment, Int) -> Unit){
            UtilsFunction.fontAlsaRegular(view.nameMethod, 20f)
            UtilsFunction.fontAlsaRegular(view.expirateDateMethod, 16f)

            itemView.nameMethod.text = payment.name
            itemView.switchMethod.isChecked = payment.default
            // A default payment's switch is shown checked and made unclickable, so it cannot be
            // turned off from here. Only non-default rows get the MARK_DEFAULT listener.
            itemView.switchMethod.isClickable = !payment.default

            if(itemView.switchMethod.isClickable)
                itemView.switchMethod.setOnClickListener { listener(payment, MARK_DEFAULT) }

            itemView.deleteButton.setOnClickListener { listener(payment, DELETE) }

            // The expiry label is shown as "month/year" only when the month is non-null and
            // non-empty; otherwise the label is removed from layout.
            if (payment.expiresDate?.month != null && payment.expiresDate?.month.orEmpty().isNotEmpty()) {
                itemView.expirateDateMethod.text = "${payment.expiresDate?.month}/${payment.expiresDate?.year}"
                itemView.expirateDateMethod.visibility = View.VISIBLE
            } else {
                itemView.expirateDateMethod.visibility = View.GONE
            }

            if (payment.image.orEmpty().isNotEmpty()){
             // Loads the remote image, falls back to the card icon on error, and tints the result
             // with the primary color.
             Picasso.get().load(payment.image).error(R.drawable.ic_credit_card_black_24dp).into(itemView.imageTypeMethod)
                ColorUtil.tintImageViewCompact(itemView.context, R.color.colorPrimary, itemView.imageTypeMethod)
            } else {
                // Cancelling any pending load keeps a recycled row's earlier request from later
                // replacing the default icon.
                Picasso.get().cancelRequest(itemView.imageTypeMethod)
                itemView.imageTypeMethod.setImageResource(R.drawable.ic_credit_card_black_24dp)
            }

            // A payment in process shows only the progress bar in both modes. Otherwise, edit mode
            // hides the switch and shows delete only if canBeDeleted, while normal mode shows the
            // switch and hides delete. INVISIBLE keeps each control's space in the layout.
            if (isEditedMode){
                if (payment.isProcess){
                    itemView.progressBarPayment.visibility = View.VISIBLE
                    itemView.switchMethod.visibility = View.INVISIBLE
                    itemView.deleteButton.visibility = View.INVISIBLE
                }else{
                    itemView.progressBarPayment.visibility = View.GONE
                    itemView.switchMethod.visibility = View.INVISIBLE

                    if (payment.canBeDeleted){
                        itemView.deleteButton.visibility = View.VISIBLE
                    }else{
                        itemView.deleteButton.visibility = View.INVISIBLE
                    }
                }
            }else{
                if (payment.isProcess){
                    itemView.progressBarPayment.visibility = View.VISIBLE
                    itemView.switchMethod.visibility = View.INVISIBLE
                    itemView.deleteButton.visibility = View.INVISIBLE
                }else{
                    itemView.progressBarPayment.visibility = View.GONE
                    itemView.switchMethod.visibility = View.VISIBLE
                    itemView.deleteButton.visibility = View.INVISIBLE
                }
            }

        }
    }

    class FooterHolder(val view: View, val paymentList : ArrayList<Payment>) : RecyclerView.ViewHolder(view) {
        fun bind() {
            // The text stays empty if no payment is default or if the default's className matches
            // none of the cases below.
            var myString = ""
            // The first default payment decides the footer text
            for (payment in paymentList) {
                if (payment.default){
                    when(payment.className){
                        "prepaid" -> {
                            myString = view.context.getString(R.string.payment_method_alert_wallet)
                        }
                        "redsys","ecollect" -> {
                            myString = view.context.getString(R.string.paymets_fragment_footer)
                        }
                        else -> myString = ""
                    }
                    // Stops at the first default payment, so any later defaults are ignored.
                    break
                }
            }

            view.textViewPaymentInfo.text = myString
            UtilsFunction.fontAlsaRegular(view.textViewPaymentInfo, 18f)
        }
    }
}
