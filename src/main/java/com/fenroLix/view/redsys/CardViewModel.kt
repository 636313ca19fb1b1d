/*
 * Holds the state of a card payment and chains its network steps. initExtas loads the payment, tip
 * and formatted total from extras; sendToGateway or sendDummy then fetch a RedsysModel and store
 * it as a side effect of mapping the response. The two card-sending methods build a SOAP message
 * from that model and the card fields, post it, and pass the reply to processResponseWS. They read
 * redsysModel after the first step emits, so when the response has code 1, the model they use
 * comes from that same response.
 */
package com.fenroLix.view.redsys

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.RedsysRepository
import com.fenroLix.apijson.repository.RedsysWebServiceRepository
import com.fenroLix.datamodel.CreditCard
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.RedsysModel
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.google.gson.Gson

class CardViewModel : ViewModel() {
    var payment: MutableLiveData<Payment> = MutableLiveData()
    var totalFinal: MutableLiveData<String> = MutableLiveData()
    var redsysModel: RedsysModel? = null
    /**
     * Added to the amount for the displayed total and sent to the gateway.
     */
    var tip = 0f
    var isPayNow = false
    val redsysRepository: RedsysRepository = RedsysRepository()
    /**
     * When total_amount is missing, totalFinal stays unset and isPayNow stays false. A missing tip
     * counts as 0; for example an amount of 10.0 with a tip of 1.5 is formatted as the currency
     * total of 11.5.
     */
    fun initExtas(extras: Bundle?) {
        val totalAmount = extras?.getParcelable<NumericAmount>("total_amount")
        val currency =  extras?.getString("service_currency")
        payment.value = extras?.getParcelable("payment")
        tip = extras?.getFloat("tip")  ?: 0f
        totalAmount?.let {
            totalFinal.value = UtilsFunction.getStringFormattedCurrency(currency, it.numericTtotalAmountWithoutTip + tip)
            isPayNow = true
        }
    }

     fun sendToGateway(): LiveData<Resource<NativePayment>> {
        var billDest = ""
        var services = ""
        // Takes the last two path segments of the payment URL: for a/b/c, services becomes b and
        // billDest becomes c.
        val split = payment.value?.url?.split("/")
        if (split != null && split.isNotEmpty()) {
            billDest = split[split.size - 1]
            services = split[split.size - 2]
        }

        // The payment URL must be non-null here. The map passes each emission through unchanged
        // and only decodes its data into redsysModel on success with code 1.
        return Transformations.map(redsysRepository.sendToGateway(payment.value?.url!!, services, billDest, tip)) {
            if (it.status == Resource.Status.SUCCESS) {
                if (it?.data!=null && it.data!!.code == 1) this.redsysModel = Gson().fromJson(it.data!!.data, RedsysModel::class.java)
            }
            it
        }
    }

/**
 * Sends only idPayment; the tip and URL play no part in this request.
 */
fun sendDummy(idPayment: String):  LiveData<Resource<NativePayment>> =
            Transformations.map(redsysRepository.dummyRedsys(idPayment)) {
                if (it.status == Resource.Status.SUCCESS) {
                    if (it.data!=null && it.data!!.code == 1) this.redsysModel = Gson().fromJson(it.data!!.data, RedsysModel::class.java)
                }
                it
            }

    fun saveCreditCardData(cardNumber: String, expiredDate: String, cvv: String):LiveData<Resource<NativePayment>> {
        val repositoryWS = RedsysWebServiceRepository()
        val modelView = MutableLiveData<Resource<NativePayment>>()
        // A payment id is required; without one this throws before any request is made. A failure
        // in either step, or no decoded model, yields a 500 error on modelView.
        return Transformations.switchMap(sendDummy(payment.value?.id?:throw NullPointerException())) {
                val creditCard = CreditCard(cardNumber, expiredDate, cvv, redsysModel?.xml, redsysModel?.signature)
                return@switchMap if (it.status == Resource.Status.SUCCESS && redsysModel != null) {
                    Transformations.switchMap(repositoryWS.sendData(creditCard.getSoapString())) { res ->
                        if (res.status == Resource.Status.SUCCESS && res.data != null) {
                            redsysRepository.processResponseWS(res.data!!)
                        } else {
                            modelView.value = Resource.error(Error("Error", 500))
                            modelView
                        }
                    }
                } else {
                    modelView.value = Resource.error(Error("Error", 500))
                    modelView
                }
            }
    }

    fun sendCreditCardData(cardNumber: String, expiredDate: String, cvv: String):LiveData<Resource<NativePayment>> {
        val repositoryWS = RedsysWebServiceRepository()
        val modelView = MutableLiveData<Resource<NativePayment>>()
        // Same chain as saveCreditCardData, but it starts from sendToGateway instead of sendDummy.
        return Transformations.switchMap(sendToGateway()) {
            val creditCard = CreditCard(cardNumber, expiredDate, cvv, redsysModel?.xml, redsysModel?.signature)
            return@switchMap if (it.status == Resource.Status.SUCCESS && redsysModel != null) {
                Transformations.switchMap(repositoryWS.sendData(creditCard.getSoapString())) { res ->
                    if (res.status == Resource.Status.SUCCESS && res.data != null) {
                        redsysRepository.processResponseWS(res.data!!)
                    } else {
                        modelView.value = Resource.error(Error("Error", 500))
                        modelView
                    }
                }
            } else {
                modelView.value = Resource.error(Error("Error", 500))
                modelView
            }
        }
    }

}
