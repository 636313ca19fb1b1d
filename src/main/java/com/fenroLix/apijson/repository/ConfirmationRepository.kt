/*
 * Wraps the account-confirmation and resend-code requests as asynchronous Retrofit calls whose
 * results are published through LiveData. Each method creates a fresh MutableLiveData, enqueues
 * the call and returns the LiveData at once, before any result exists. The callback later sets
 * either a success Resource holding the body or an error Resource holding a message and a status
 * code. The two methods share no state and can be called in any order.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfirmationRepository {

    /**
     * If apiService is null, no call is made and the returned LiveData never receives a value, so
     * observers simply see nothing.
     */
    fun confirmation(confirmationRequest: ConfirmationRequest): LiveData<Resource<Client>> {
        val data: MutableLiveData<Resource<Client>> = MutableLiveData()

        val call = ApiServiceConexion.apiService?.confirm(confirmationRequest)

        call?.enqueue(object : Callback<Client> {
            override fun onResponse(call: Call<Client>, response: Response<Client>) {
                val code = response.code()

                // A 2xx status with an empty body falls through to the error branch, so a success
                // Resource always carries a non-null Client.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    val responseBodyError = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(responseBodyError, code))
                }
            }

            override fun onFailure(call: Call<Client>, t: Throwable) {
                // Network or conversion failures have no HTTP status, so 500 is used. The
                // localized message is preferred, and the throwable's text is used only when no
                // application context is available.
                data.value =
                        Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })

        return data
    }

    /**
     * Follows the same flow as confirmation, but yields a ResponseModel.
     */
    fun reSendCode(confirmationRequest: ConfirmationRequest): LiveData<Resource<ResponseModel>> {
        val data: MutableLiveData<Resource<ResponseModel>> = MutableLiveData()

        val call = ApiServiceConexion.apiService?.resendCode(confirmationRequest)

        call?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                val code = response.code()

                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    val responseBodyError = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(responseBodyError, code))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                data.value =
                        Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })

        return data
    }


}
