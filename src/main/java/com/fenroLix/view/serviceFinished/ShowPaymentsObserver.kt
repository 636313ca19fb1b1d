package com.fenroLix.view.serviceFinished

import android.widget.Button
import android.widget.ProgressBar

import androidx.lifecycle.Observer

import com.fenroLix.R
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.dialogs.DialogPayments

internal class ShowPaymentsObserver (private val fragment : ServiceFinishedFragment, private val service: Service) :
        Observer<Resource<PaymentsAvailable>> {
    /**
     * A new dialog is built on every emission. Its callback re-enables pay and marks a payment
     * when pay is true; else it shows pay again.
     */
    override fun onChanged(resource: Resource<PaymentsAvailable>?) {

        val dialogPay = { pay: Boolean ->

            fragment.requireView().findViewById<Button>(R.id.buttonPay).isEnabled = true

            if (pay) fragment.isPayConfirmation = true
            else {
                UtilsFunction.show(fragment.requireView().findViewById<Button>(R.id.buttonPay))
                UtilsFunction.hide(fragment.requireView().findViewById<ProgressBar>(R.id.progressBarPayment))
            }

        }
        val dialogPayments = DialogPayments(fragment.activity!!,
                service.numericAmounts,
                fragment.modelView.serviceInProcess?.value?.data?.currency, dialogPay)

        if (resource?.status == Resource.Status.SUCCESS &&
                resource.data != null) {

            dialogPayments.showPaymentsDialog(resource.data, service.rawStatus)

        } else {

            // The error's own message is used if present, otherwise the string resource. Pay is
            // re-enabled and shown again so the user can try again.
            val errorMsg =
                    if (resource?.error?.message != null) resource.error.message else
                        fragment.getString(R.string.service_finished_error_getting_payments)

            UtilsFunction.showDialogAlert(fragment.context,"", errorMsg)

            dialogPay(false)
        }
    }

}
