/*
 * Runs the sign-up network calls through SingUpRepository and exposes their results as LiveData.
 * isAvailableMailPhone chains a phone availability check into a mail availability check. signUp
 * stores a successful client before observers see the result.
 */
package com.fenroLix.view.singup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.repository.SingUpRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction

class SingUpModelView(application: Application): AndroidViewModel(application) {
    private var repository = SingUpRepository()
    private var clientSingUp : LiveData<Resource<Client>>? = null
    private var availableMail : LiveData<Resource<ResponseModel>>? = null

    var mailClient : MutableLiveData<String>? = null
    var phoneClient : MutableLiveData<String>? = null

    fun signUp(registrationData: RegistrationData) : LiveData<Resource<Client>>? {
        if (clientSingUp == null){
            clientSingUp = MutableLiveData()
        }

        // The map passes each result on unchanged, and saving is a side effect of it; as with any
        // Transformations.map, it runs only while the returned LiveData has an active observer.
        clientSingUp = Transformations.map(repository.singUp(registrationData)) {
            if (it.status == Resource.Status.SUCCESS && it.data != null) {
                saveData(it.data)
            }
            it
        }
        return clientSingUp
    }

    /**
     * Marks the client as selected and makes it the current one in preferences and in the
     * application object, and installs its token for later HTTP requests.
     */
    private fun saveData(data: Client){
        data.selected = true
        prefs.client = data
        FenrolixApplication.client = data
        ApiServiceConexion.setTokenInteceptorToHttp(data.auth_token)
        UtilsFunction.validateClients(data)
    }

    fun isAvailableMailPhone(email: String, phone: String) : LiveData<Resource<ResponseModel>> {
        // The phone request is made when this method is called, before anyone observes the result.
        val phoneAvailable = repository.isPhoneAvailable(phone)
        if (availableMail == null){
            availableMail = MutableLiveData()
        }
        // Check the phone first; only check the mail if the phone check did not fail
        return Transformations.switchMap(phoneAvailable){
            // Only an error that carries no data ends the chain, with a one-shot error LiveData.
            // Any other phone result, even an error that still carries data, switches to the mail
            // check, whose result then replaces the phone result for observers.
            if (it.status == Resource.Status.ERROR && it.data == null){
                val error = MutableLiveData<Resource<ResponseModel>>()
                error.value = Resource.error(it.error)
                return@switchMap error
            } else {
                return@switchMap repository.isMailAvailable(email)
            }
        }.also {
            availableMail = it
        }
    }
}
