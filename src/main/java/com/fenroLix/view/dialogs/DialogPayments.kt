/*
 * Shows a modal dialog for picking how to pay for a service. It lists the available payments,
 * offers a tip stepper and shows a running total. On Accept it hands the chosen payment and the
 * current tip to PaymentUtil and reports true to the caller's callback; on Cancel it reports
 * false. showPaymentsDialog inflates the layout held in view, so it must run before setTotalText.
 * A separate private path starts a payment activity directly, always with a zero tip.
 */
package com.fenroLix.view.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.TipView
import com.fenroLix.view.adapter.PaymentAdapter
import com.fenroLix.view.redsys.CardDataActivity
import com.fenroLix.view.serviceFinished.PayViewActivity

/**
 * mListener receives true after a payment has been launched and false when the user cancels.
 */
class DialogPayments(
    private val context: Activity,
    private val amount: NumericAmount?,
    val currency: String?,
    val mListener: (Boolean) -> Unit
) {
    private var adapterPayment: PaymentAdapter? = null
    /**
     * Formatted total text, rebuilt each time the tip changes.
     */
    private var totalAmount: String? = null

    private var dialog: MaterialDialog? = null
    /**
     * Assigned only in showPaymentsDialog; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: View
    /**
     * A null or empty amount hides the total label instead of showing the prefix alone.
     */
    private fun setTotalText(amount: String?) {
        if (!TextUtils.isEmpty(amount)) {
            view.findViewById<View>(R.id.totalAmount).visibility = View.VISIBLE
            (view.findViewById<View>(R.id.totalAmount) as TextView).text =
                context.getString(R.string.total_amount) + " " + amount
        } else {
            view.findViewById<View>(R.id.totalAmount).visibility = View.GONE
        }
    }

    fun showPaymentsDialog(payments: PaymentsAvailable, statusService: Int = 0) {
        val builder = MaterialDialog.Builder(context)
        // The starting total uses numericTotal; a null amount passes null to the formatter.
        totalAmount = UtilsFunction.getStringFormattedCurrency(
            currency,
            amount?.let { it.numericTotal }
        )
        // Local captured by both the adapter click handler and the Accept handler, so it holds the
        // latest row the user tapped.
        var selectedPayment: Payment? = null
        builder.title(context.getString(R.string.payment_dialog_selection_title))
        builder.titleColor(ContextCompat.getColor(context, R.color.colorSecondary))
        // With autoDismiss off, the dialog stays open on Accept with no selection; each handler
        // dismisses the dialog itself.
        builder.autoDismiss(false)
        builder.canceledOnTouchOutside(false)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.layout_payments, null)
        adapterPayment = PaymentAdapter(payments.payments) { payment ->
            // Mark only the chosen payment method as selected
            for (s in payments.payments) s.isSelected = s.id == payment.id
            // Refreshes every row, because the previously selected row changed as well.
            adapterPayment?.notifyDataSetChanged()
            selectedPayment = payment
        }
        val linearLayout = LinearLayoutManager(context)
        linearLayout.orientation = LinearLayoutManager.VERTICAL
        (view.findViewById<View>(R.id.recyclerPayments) as RecyclerView).layoutManager = linearLayout
        (view.findViewById<View>(R.id.recyclerPayments) as RecyclerView).adapter = adapterPayment
        // For statusService 4, 5 or 14 the tip label and stepper are hidden, but the stepper is
        // still set up below and its value is still read on Accept.
        if (statusService == 5
            || statusService == 4
            || statusService == 14
        ){
            UtilsFunction.hide(view.findViewById<View>(R.id.textView8))
            UtilsFunction.hide(view.findViewById<View>(R.id.stepperTip))

        }
        val tipView = view.findViewById<TipView>(R.id.stepperTip)
        // The tip starts from numericTip, or 0 when amount is null.
        tipView.initTip(amount?.numericTip ?: 0f, false)
        tipView.setCurrency(payments.currency)
        tipView.setStepAmount(payments.tipStep)
        tipView.updateView()
        // The new total is the amount without tip plus the stepper tip, e.g. 20.0 + 1.5 gives
        // 21.5, formatted in the dialog's currency.
        tipView.onTipChanged { tipAmount: Float ->
            totalAmount = UtilsFunction.getStringFormattedCurrency(
                currency,
                amount?.let { it.numericTtotalAmountWithoutTip + tipAmount }
            )
            setTotalText(totalAmount)
        }
        setTotalText(totalAmount)
        builder.customView(view, true)
            .positiveText(context.getString(R.string.dialog_button_acept))
            .onPositive { dialog, which ->
                Log.d("++payment", "" + selectedPayment)
                // With no payment chosen, a toast repeats the title text and the dialog stays
                // open.
                if (selectedPayment != null) {
                    // The tip is read from the stepper at the moment Accept is pressed.
                    PaymentUtil(context).launchPayment(
                        selectedPayment!!,
                        view.findViewById<TipView>(R.id.stepperTip).getTipAmount(),
                        amount, currency
                    )
                    dialog.dismiss()
                    // The caller learns of success only after the dialog has been dismissed.
                    mListener(true)
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.payment_dialog_selection_title),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .negativeText(context.getString(R.string.dialog_button_cancel))
            .onNegative { dialog, which ->
                mListener(false)
                dialog.dismiss()
            }
        // The built dialog is kept in a field.
        dialog = builder.build()
        dialog?.show()
    }


    private fun launchPayment(selectedPayment: Payment?) {
        if (selectedPayment != null) {
            // A className of "redsys" opens the card data screen; any other value opens
            // PayViewActivity.
            if (selectedPayment.className == "redsys") {
                initRedysPay(selectedPayment, 0f)
            } else {
                initPaymentView(selectedPayment, 0f)
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun initPaymentView(selectedPayment: Payment, tipAmount: Float) {
        val intent = Intent(context, PayViewActivity::class.java)
        intent.putExtra("payment", selectedPayment as Parcelable)
        intent.putExtra("tip", tipAmount)
        context.startActivity(intent)
    }

    @Suppress("SameParameterValue")
    private fun initRedysPay(selectedPayment: Payment, tipAmount: Float) {
        val intent = Intent(context, CardDataActivity::class.java)
        intent.putExtra("payment", selectedPayment as Parcelable)
        // The card screen also receives the possibly null amount and the currency, under keys
        // distinct from the ones PayViewActivity gets.
        intent.putExtra("total_amount", amount as Parcelable?)
        intent.putExtra("service_currency", currency)
        intent.putExtra("tip", tipAmount)
        context.startActivity(intent)
    }
}
