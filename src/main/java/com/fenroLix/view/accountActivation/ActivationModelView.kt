package com.fenroLix.view.accountActivation

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.ConfirmationRepository
import com.fenroLix.apijson.repository.PaymentsRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.managers.PreferencesManager
import com.fenroLix.utils.UtilsFunction

class ActivationModelView(application: Application): AndroidViewModel(application), LifecycleObserver {

    // Observer for confirmation network call.
    private var confirmation: LiveData<Resource<Client>>? = null

    // Repository network call
    private var repository: ConfirmationRepository = ConfirmationRepository()

    // Observer for resend code network call.
    private var resend: LiveData<Resource<ResponseModel>>? = null


    /**
     * Confirmation request
     *
     * @param confirmationRequest code and phone to confirm.
     * @return Observer for the confirmed client.
     */
    fun confirmation(confirmationRequest: ConfirmationRequest): LiveData<Resource<Client>> {
        if (confirmation == null) {
            confirmation = MutableLiveData<Resource<Client>>()
        }
        // Each call replaces the field with a new repository LiveData, so every click gets its own
        // stream.
        confirmation = repository.confirmation(confirmationRequest)
        // The map only runs while the returned LiveData is observed. The client is saved before
        // the activity sees the success, so the token is set before checkPayment runs.
        return Transformations.map<Resource<Client>, Resource<Client>>(confirmation!!) {networkResourceResult ->
            if (networkResourceResult.status === Resource.Status.SUCCESS && networkResourceResult.data != null) {
                saveData(networkResourceResult.data)
            }
            networkResourceResult
        }
    }

    /**
     * Looks up the available redsys payment method, or null if there is none.
     *
     */
    fun addCreditCard(): LiveData<Payment> {

        val apiPayment = PaymentsRepository()

        val observerPayments = apiPayment.getPaymentsAvailable(UtilsFunction.getPermalink(), "", "")

        // Each emission yields a fresh LiveData holding the first payment whose className is
        // "redsys". It holds null on failure, on an empty list, or when nothing matches. For
        // example, [card, redsys] gives redsys and [card] gives null.
        return Transformations.switchMap(observerPayments) {
            val paymentObserverResult = MutableLiveData<Payment>()

            if (it?.status === Resource.Status.SUCCESS && it.data != null && !it.data.payments.isEmpty()) {
                 for (payment in it.data.payments){
                    if (payment.className == "redsys"){
                        paymentObserverResult.value = payment
                        break
                    } else {
                        paymentObserverResult.value = null
                    }
                }
            } else {
                paymentObserverResult.value = null
            }

            paymentObserverResult
        }
    }


    /**
     * Saves the confirmed client in preferences and in the application state.
     *
     * @param client client returned by the api.
     */
    private fun saveData(client: Client?) {
        // A null client is ignored, and nothing is stored.
        if (client != null) {
            // The client is marked selected before it is stored, so the persisted copy and the
            // application state agree.
            client.selected = true
            val prefs = PreferencesManager(getApplication())
            prefs.client = client
            FenrolixApplication.client = client
            // The auth_token is handed to the HTTP layer before the follow-up payments request is
            // made.
            ApiServiceConexion.setTokenInteceptorToHttp(client.auth_token)
            UtilsFunction.validateClients(client)
        }
    }

    /**
     * Resend code request
     *
     * @param confirmationRequest code and phone to resend the code to.
     * @return Observer for the resend response.
     */
    fun reSendCode(confirmationRequest: ConfirmationRequest): LiveData<Resource<ResponseModel>> {
        if (resend == null) {
            resend = MutableLiveData<Resource<ResponseModel>>()
        }
        // Replaced on every call, like confirmation, so each resend returns a new stream.
        resend = repository.reSendCode(confirmationRequest)
        return resend!!
    }
}
