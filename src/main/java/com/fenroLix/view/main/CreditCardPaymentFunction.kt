/*
 * Picks the first loaded payment whose className is redsys or sabadell, writes it to livePayment
 * and returns that same instance; a failed, empty or match-free list writes null.
 */
package com.fenroLix.view.main

import androidx.arch.core.util.Function
import androidx.lifecycle.MutableLiveData

import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource

class CreditCardPaymentFunction (private val livePayment: MutableLiveData<Payment?>
    ) : Function<Resource<PaymentsAvailable>, MutableLiveData<Payment?>> {

    override fun apply(resourcePayments: Resource<PaymentsAvailable>?): MutableLiveData<Payment?> {

        val payments = resourcePayments?.data
        if (resourcePayments?.status == Resource.Status.SUCCESS && payments != null &&
            payments.payments.isNotEmpty()) {

            val iterator = payments.payments.iterator()
            while (iterator.hasNext()) {
                val payment = iterator.next()
                // The first match ends the loop, so for classNames [x, sabadell, redsys] the
                // result is the sabadell entry.
                if (payment.className != "redsys" && payment.className != "sabadell") {
                    livePayment.value = null
                }
                else {
                    livePayment.value = payment
                    break
                }
            }
        } else {
            livePayment.value = null
        }
        return livePayment
    }
}
