/*
 * Shows the pay step for a service held in the activity-scoped MainModelView. A tap on pay swaps
 * the button for a progress bar, then either launches PaymentUtil for a non-cash method or loads
 * the available payments and opens DialogPayments. isPayConfirmation keeps the progress state on
 * every later updateUI call once a payment has been launched or confirmed. The host activity must
 * implement OnViewHasChanged; it is told on each resume and each global layout that the view may
 * have changed.
 */
package com.fenroLix.view.prepaid

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.dialogs.DialogPayments
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.main.OnViewHasChanged

class PrePaidFragment : Fragment() {
    private var mListener: OnViewHasChanged? = null
    /**
     * Kept as a field so the same instance can be removed in onDestroyView.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { mListener?.viewHasChange() }
    /**
     * Only ever set to true in this fragment. Once set, updateUI shows progress whatever status it
     * receives.
     */
    internal var isPayConfirmation = false

    /**
     * Assigned in onCreate only when an activity is present; a read before that assignment throws.
     */
    internal lateinit var modelView : MainModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            // Scoped to the activity, so this fragment sees the same service data as the
            // activity's other users of MainModelView.
            modelView = ViewModelProviders.of(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_service_prepaid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initButtons()
        // Passes canbePay as false, so the first render hides the pay button. For example, status
        // 8 and unpaid still leads to GONE, unless isPayConfirmation already shows progress.
        modelView?.serviceInProcess?.value?.data?.rawStatus?.let { rawStatus -> updateUI(rawStatus,false) }

        // It lands on the window's observer and is removed in onDestroyView.
        requireView().findViewById<ConstraintLayout>(R.id.frameLayoutServiceFinished).viewTreeObserver
            .addOnGlobalLayoutListener(layoutListener)
    }

    override fun onDestroyView() {
        // The view may already be out of the window here; the window's observer holds the listener.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun initButtons() {
        // Disabling and hiding the button before dispatch stops a second tap from starting another
        // payment while this one runs.
        requireView().findViewById<Button>(R.id.buttonPay).setOnClickListener {
            requireView().findViewById<Button>(R.id.buttonPay).setEnabled(false)
            requireView().findViewById<TextView>(R.id.textPaymentService).setVisibility(View.GONE)
            requireView().findViewById<ProgressBar>(R.id.progressBarPayment).setVisibility(View.VISIBLE)
            requireView().findViewById<Button>(R.id.buttonPay).setVisibility(View.GONE)
            paymentMethod(modelView?.serviceInProcess?.value?.data)
        }
    }

    private fun paymentMethod(it: Service?) {
        val paymentMethod = it?.paymentMethod
        when {
            // A service without a method and a cash service both go to the payments dialog. If the
            // service itself is null, none of the branches acts.
            paymentMethod == null -> it?.let{ it1 -> showPayments(it1)}
            paymentMethod.className != "cash" -> {
                val paymentUtil = PaymentUtil(activity!!)
                // A missing tip is sent as 0.0f.
                paymentUtil.launchPayment(paymentMethod,it?.numericAmounts?.numericTip?: 0.0f, it?.numericAmounts, it?.currency)
                isPayConfirmation = true
                // The button is enabled again but stays GONE; updateUI keeps it hidden once
                // isPayConfirmation is set.
                requireView().findViewById<Button>(R.id.buttonPay).setEnabled(true)
            }
            else -> {
                it?.let {
                    showPayments(it)
                }

            }
        }
    }

    private fun showPayments(it: Service) {
        // Observed with the fragment as owner. Every emission builds a fresh DialogPayments, shows
        // either it or the alert, and leaves the observer registered.
        modelView.getPaymentAvailable().observe(this,object : Observer<Resource<PaymentsAvailable>?>{
            override fun onChanged(resource: Resource<PaymentsAvailable>?) {
                // Re-enables the pay button once the dialog closes; a completed payment marks the
                // confirmation, else pay is shown again as before the tap
                val dialogPay = { isPay: Boolean ->
                    requireView().findViewById<Button>(R.id.buttonPay).setEnabled(true)
                    if(isPay) isPayConfirmation = true
                    else {
                        requireView().findViewById<TextView>(R.id.textPaymentService).setVisibility(View.VISIBLE)
                        requireView().findViewById<ProgressBar>(R.id.progressBarPayment).setVisibility(View.GONE)
                        requireView().findViewById<Button>(R.id.buttonPay).setVisibility(View.VISIBLE)
                    }
                }
                val payments = DialogPayments(activity!!, it.numericAmounts, modelView.serviceInProcess?.value?.data?.currency, dialogPay)
                // Any status other than SUCCESS, or a null payload, ends in the alert branch.
                if(resource?.status == Resource.Status.SUCCESS && resource.data != null) payments.showPaymentsDialog(resource.data!!,it.rawStatus)
                else {
                    var message = getString(R.string.service_finished_error_getting_payments)
                    // The resource's own error text replaces the default string when present.
                    resource?.error?.message?.let {mes->message = mes}
                    UtilsFunction.showDialogAlert(context,"",message)
                    // Restores the text and pay button exactly as a dialog closed without paying
                    // would.
                    dialogPay(false)
                }
            }
        })
    }

    /**
     * Example: with isPayConfirmation false, status 8, a loaded unpaid service and canbePay true,
     * the pay text and button show and progress hides. Any other status, a paid service, or
     * canbePay false only hides the button and leaves the text and progress as they were.
     */
    fun updateUI(status: Int, canbePay: Boolean) {
        if(isPayConfirmation){
            requireView().findViewById<TextView>(R.id.textPaymentService).setVisibility(View.GONE)
            requireView().findViewById<ProgressBar>(R.id.progressBarPayment).setVisibility(View.VISIBLE)
            requireView().findViewById<Button>(R.id.buttonPay).setVisibility(View.GONE)
        } else {
            when {
                (status) == 8 && modelView.serviceInProcess != null && modelView.serviceInProcess!!.value != null && modelView.serviceInProcess!!.value!!.data != null && !(modelView.serviceInProcess!!.value!!.data!!.paid) && canbePay -> {
                    requireView().findViewById<Button>(R.id.buttonPay).setVisibility(View.VISIBLE)
                    requireView().findViewById<TextView>(R.id.textPaymentService).setText(R.string.service_finished_pay)
                    requireView().findViewById<TextView>(R.id.textPaymentService).setVisibility(View.VISIBLE)
                    requireView().findViewById<ProgressBar>(R.id.progressBarPayment).setVisibility(View.GONE)
                }
                else->
                    requireView().findViewById<Button>(R.id.buttonPay).setVisibility(View.GONE)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Tells the host again on each resume.
        mListener?.viewHasChange()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host cannot receive viewHasChange calls.
        if (context is OnViewHasChanged) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnSearchingTaxiListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared here, so layoutListener and onResume call nothing after detach.
        mListener = null
    }

}
