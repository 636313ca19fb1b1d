/*
 * Builds a multipart profile update from form fields and an optional picture file, then sends it
 * through the user repository. When the result succeeds, it copies the returned client into
 * preferences, into the application-wide client and into the shared client list. The picture is
 * included only if absolutePathCamera is set before updateProfile is called. Account deletion is
 * passed straight to the repository.
 */
package com.fenroLix.view.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.FenrolixApplication
import com.fenroLix.apijson.repository.UserRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.prefs
import com.fenroLix.utils.UtilsFunction
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileModelView : ViewModel(){
    private val profileRepository = UserRepository()
    /**
     * Read only inside updateProfile, so it must be assigned before that call. Null means no
     * picture part is sent.
     */
    var absolutePathCamera : String? = null
    //user_info
    fun getUser() : Client? {
        // Returns the same application-wide object that updateData writes into. It is null if no
        // client is loaded.
        return FenrolixApplication.client
    }

    fun updateProfile(name: String, cnif: String, addres: String, addressInvoice: String, invoice: Boolean) : LiveData<Resource<Client>>  {
        // Company accounts upload the picture under the field name "logo" and all others under
        // "avatar". A null client gives false for the check, so it falls to "avatar".
        val titleFile = if(FenrolixApplication.client?.isCompany==true) "logo" else "avatar"

        val logoFile: MultipartBody.Part? = absolutePathCamera?.let { _absolutePathCamera ->
            File(_absolutePathCamera)
                .let { RequestBody.create(MediaType.parse("image/*"), it) }
                .let {
                    // The part's filename is the last path segment, e.g. "/x/photo.jpg" gives
                    // "photo.jpg". A null path leaves logoFile null, and that null is handed to
                    // the repository.
                    MultipartBody.Part.createFormData(titleFile, File(_absolutePathCamera).name, it)
                }
        }

        // Each text field becomes its own text/plain part. Strings are sent exactly as given, so
        // an empty string becomes an empty part.
        val requestBodyNombre = RequestBody.create(MediaType.parse("text/plain"), name)

        val requestBodyNDocument = RequestBody.create(MediaType.parse("text/plain"), cnif)

        val requestBodyAddress = RequestBody.create(MediaType.parse("text/plain"), addres)

        val requestBodylocalidadFactura = RequestBody.create(MediaType.parse("text/plain"), addressInvoice)


        // The boolean is sent as the text "true" or "false".
        val requestCheckEmpresaFactura = RequestBody.create(MediaType.parse("text/plain"), invoice.toString())

        // The mapping runs on each emission, but only while the returned LiveData is observed.
        // Every resource is passed through unchanged, so callers still see non-success states.
        return Transformations.map(profileRepository.updateProfile(requestBodyNombre,requestBodyNDocument,requestBodyAddress,requestBodylocalidadFactura,requestCheckEmpresaFactura,logoFile)) {
            // Only a success that carries data updates local copies. Failures leave preferences
            // and the client untouched.
            if (it.status == Resource.Status.SUCCESS && it.data != null) {
                updateData(it.data)
            }
            it
        }
    }

    private fun updateData(client: Client) {
        // Preferences store "" for null text, while the in-memory client keeps the null, so the
        // two copies can differ.
        prefs.nameClient = client.name ?: ""
        prefs.company = client.isCompany
        prefs.logoClient = client.logo ?: ""
        prefs.avatarClient = client.avatar ?: ""
        prefs.invoiceClient = client.invoice
        prefs.invoiceAddresClient = client.invoiceAddress ?: ""
        prefs.addressClient = client.address ?: ""
        prefs.nifClient = client.cifnif ?: ""

        // If the application client is null, these assignments are skipped, but preferences and
        // the client list are still updated.
        FenrolixApplication.client?.name = client.name
        FenrolixApplication.client?.isCompany = client.isCompany
        FenrolixApplication.client?.logo = client.logo
        FenrolixApplication.client?.avatar = client.avatar
        FenrolixApplication.client?.invoice = client.invoice
        FenrolixApplication.client?.invoiceAddress = client.invoiceAddress
        FenrolixApplication.client?.address = client.address
        FenrolixApplication.client?.cifnif = client.cifnif

        UtilsFunction.updateListClients(client)
    }


    fun deleteUser(): LiveData<Resource<ResponseModel>> = profileRepository.deleteUser()
}
