/*
 * Lists payment options as rows, each showing a name and a checked indicator that mirrors the
 * Payment's isSelected. A tap hands the Payment to the listener.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import kotlinx.android.synthetic.main.item_payment.view.*

import java.util.ArrayList

class PaymentAdapter(private val paymentList : ArrayList<Payment>, private val listener: (Payment) -> Unit) : RecyclerView.Adapter<PaymentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(paymentList[position], listener)
    }

    override fun getItemCount(): Int {
        return paymentList.size
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The checked state comes from the model on every bind, so a recycled row never keeps a
         * previous row's check. A tap changes nothing here; the row updates only when the model
         * changes and the item is rebound.
         */
        fun bind(payment: Payment, listener: (Payment) -> Unit) = with(itemView) {
            itemView.paymentName.text = payment.name
            itemView.imgPaymentSelected.isChecked =  payment.isSelected
            setOnClickListener {
               listener(payment)
            }
        }
    }
}
