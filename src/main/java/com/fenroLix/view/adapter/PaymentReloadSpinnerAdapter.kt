/*
 * Feeds a spinner from a list of RechargePayment, showing each entry's name in an
 * item_payment_reload row. Both the closed spinner view and the drop-down rows are built the same
 * way: they reuse convertView when given, set the name and apply the font. getItem and getCount
 * read dataSource directly.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.fenroLix.R
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.item_payment_reload.view.*

class PaymentReloadSpinnerAdapter(context: Context, private val layoutResource: Int, private val dataSource: ArrayList<RechargePayment>)
    : ArrayAdapter<RechargePayment>(context, layoutResource,dataSource) {

    // Indexes dataSource directly, so a position outside the list throws
    // IndexOutOfBoundsException.
    override fun getItem(position: Int): RechargePayment {
        return dataSource[position]
    }

    // The id is just the position, so it changes whenever entries shift in the list.
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position,convertView, parent)
    }


    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A reused view keeps its inflated layout, and only its text and font are reset here.
        val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_payment_reload, parent, false)
        view.textNamePayment.text = getItem(position).name
        UtilsFunction.fontAlsaRegular(view.textNamePayment, 20f)

        return view
    }

    // Builds the same row as createViewFromResource, so the selected view matches the drop-down
    // entries.
    private fun createView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_payment_reload, parent, false)
        view.textNamePayment.text = getItem(position).name
        UtilsFunction.fontAlsaRegular(view.textNamePayment, 20f)

        return view
    }



}
