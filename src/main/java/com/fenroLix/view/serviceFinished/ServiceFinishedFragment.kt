/*
 * Shows the screen for a finished service, where the user either finishes it or pays for it. The
 * activity-scoped MainModelView supplies the service in process, and its status and paid flag
 * decide whether the pay button shows. Tapping pay hands a non-cash method to PaymentUtil. For
 * cash or no method, it observes the available payments and opens a dialog through
 * ShowPaymentsObserver. The isPayConfirmation flag, shared with that observer, marks a payment in
 * progress and is cleared in onResume.
 */
package com.fenroLix.view.serviceFinished

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.main.OnViewHasChanged

class ServiceFinishedFragment : Fragment() {

    private var mListener: OnViewHasChanged? = null

    /**
     * Finish-button callback, set in onAttach; unlike mListener it is not cleared in onDetach.
     */
    private var mLIsFinished: OnServiceIsFinished? = null

    /**
     * Read by ShowPaymentsObserver too; only set when an activity exists at onCreate, and every
     * later read assumes it was set.
     */
    internal lateinit var modelView: MainModelView

    /**
     * True once a payment has been handed off or accepted in the payments dialog; onResume reads
     * it to keep the progress state, then clears it.
     */
    internal var isPayConfirmation : Boolean = false

    interface OnServiceIsFinished{
        fun onFinishServiceButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (activity != null) {

            // Scoping to the activity, not the fragment, yields the host's MainModelView instance,
            // so the service in process is shared.
            modelView = ViewModelProviders.of(activity!!).get(MainModelView::class.java)

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_service_finished, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initButtons()

        setupFont()

        modelView.serviceInProcess?.value?.data?.rawStatus?.let {

            // canbePay is false here, so the status-8 branch of updateUI can't match: status 8 and
            // unpaid still hides pay.
            updateUI(it, false)

        }

        val viewObserver = requireView().findViewById<ConstraintLayout>(R.id.frameLayoutServiceFinished).
                viewTreeObserver

        // Fires on every layout pass of this container, and the host is told each time. It lands
        // on the window's observer and is removed in onDestroyView.
        viewObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Held in a property so the instance passed to add is the same one passed to remove in
     * onDestroyView.
     */
    private val layoutListener = object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                mListener?.viewHasChange()
            }
        }

    override fun onDestroyView() {
        // The view may already be out of the window here; the window's observer holds the listener.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroyView()
    }

    private fun setupFont(){

        val titleServiceState = requireView().findViewById<TextView>(R.id.titleServiceState)
        UtilsFunction.fontAlsaRegular(titleServiceState, 20f)

        val textPayment = requireView().findViewById<TextView>(R.id.textPaymentService)
        UtilsFunction.fontAlsaRegular(textPayment, 20f)

        val buttonPay = requireView().findViewById<Button>(R.id.buttonPay)
        UtilsFunction.fontAlsaRegular(buttonPay, 22f)

        val buttonFinish = requireView().findViewById<Button>(R.id.buttonFinishService)
        UtilsFunction.fontAlsaRegular(buttonFinish, 22f)

    }


    private fun initButtons(){

        UtilsFunction.hide(requireView().findViewById<TextView>(R.id.textPaymentService))

        requireView().findViewById<Button>(R.id.buttonFinishService).setOnClickListener {

            mLIsFinished?.onFinishServiceButton()

        }

        requireView().findViewById<Button>(R.id.buttonPay).setOnClickListener {

            // Pay is disabled and hidden and the progress bar shown before the payment starts, so
            // a second tap can't start another.
            requireView().findViewById<Button>(R.id.buttonPay).isEnabled = false

            requireView().findViewById<TextView>(R.id.textPaymentService).visibility =
                    View.GONE

            requireView().findViewById<ProgressBar>(R.id.progressBarPayment).visibility =
                    View.VISIBLE

            requireView().findViewById<Button>(R.id.buttonPay).visibility =
                    View.GONE

            val service = modelView.serviceInProcess?.value?.data

            paymentMethod(service)

        }
    }

    private fun paymentMethod(service: Service?){

        // Cash, a missing payment method or a null service fall to the else branch; a null service
        // then does nothing, leaving the progress bar showing.
        if (service?.paymentMethod != null &&
                service.paymentMethod.className != "cash") {

            val paymentUtil = PaymentUtil(activity!!)
            // A missing tip amount is sent as 0f.
            paymentUtil.launchPayment(service.paymentMethod, service.numericAmounts?.numericTip ?: 0f, service.numericAmounts, service.currency)

            // Set so that the next onResume, after the payment flow returns, keeps the progress
            // bar instead of the pay button.
            isPayConfirmation = true

            requireView().findViewById<Button>(R.id.buttonPay).isEnabled = true

        } else
            service?.let { showPayments(it) }

    }

    private fun showPayments(service: Service) {

        // The fragment is the lifecycle owner, so observing stops when it is destroyed; each call
        // registers another observer.
        modelView.getPaymentAvailable().observe(this, ShowPaymentsObserver(this, service))

    }

    /**
     * isPayConfirmation takes priority over status: it hides the button, text and progress bar.
     * A payable service shows the button and hides the text and progress bar; else only the
     * button is hidden.
     */
    fun updateUI(status: Int, canbePay: Boolean){

        Log.d("++updateUI",""+ isPayConfirmation)

        if(isPayConfirmation){

            UtilsFunction.hide(requireView().findViewById<Button>(R.id.buttonPay))

            UtilsFunction.hide(requireView().findViewById<TextView>(R.id.textPaymentService))

            UtilsFunction.hide(requireView().findViewById<ProgressBar>(R.id.progressBarPayment))

        }else
            if( status == 8 &&
                    modelView.serviceInProcess?.value?.data?.paid == false && canbePay) {

                // Reached only for status 8, paid exactly false and canbePay true; a null paid
                // falls to the else and hides pay.
                UtilsFunction.show(requireView().findViewById<Button>(R.id.buttonPay))

                UtilsFunction.hide(requireView().findViewById<TextView>(R.id.textPaymentService))

                UtilsFunction.hide(requireView().findViewById<ProgressBar>(R.id.progressBarPayment))

            } else {

            requireView().findViewById<Button>(R.id.buttonPay).visibility =
                    View.GONE
        }


    }

    override fun onResume() {
        super.onResume()

        mListener?.viewHasChange()

        Log.d("++ONRESUME",""+ isPayConfirmation)


        if (isPayConfirmation){

            // A payment started before the pause is still pending, so the progress bar stays up
            // and pay stays hidden.
            requireView().findViewById<TextView>(R.id.textPaymentService).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBarPayment).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.buttonPay).visibility = View.GONE

        }

        // Cleared on every resume, so the flag only covers the first resume after it was set.
        isPayConfirmation = false
    }


    override fun onAttach(context: Context){
        super.onAttach(context)
        // Both interfaces are required; an activity missing either throws while attaching.
        if (context is OnViewHasChanged) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnSearchingTaxiListener")
        }

        if (context is OnServiceIsFinished) {
            mLIsFinished = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnServiceIsFinished")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }
}
