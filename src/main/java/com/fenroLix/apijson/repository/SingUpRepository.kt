/*
 * Backs the sign-up flow with three remote requests: checking whether a phone is still available,
 * checking the same for a mail, and the registration itself, which yields a Client. Each method
 * creates a fresh LiveData, enqueues one Retrofit call on the shared ApiServiceConexion.apiService
 * and returns immediately. Callers observe that LiveData, which receives a single Resource once
 * the call ends. No state is kept between calls, so the availability checks and singUp can run in
 * any order.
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
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SingUpRepository {

    fun isPhoneAvailable(phone: String): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        val serviceConexion = ApiServiceConexion.apiService

        // A null service skips enqueueing entirely, leaving observers of the returned LiveData
        // with no value.
        val call : Call<ResponseModel>? = serviceConexion?.phoneAvailable(phone)
        call?.enqueue(object : Callback<ResponseModel?> {

            override fun onFailure(call: Call<ResponseModel?>, t: Throwable) {
                // Every transport or parsing failure is mapped to code 500. The message is the
                // localized connection error when an application context exists; otherwise it is
                // the throwable's message, which becomes the text null if there is none.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }

            override fun onResponse(
                call: Call<ResponseModel?>,
                response: Response<ResponseModel?>
            ) {
                // On success the ResponseModel body is passed through without being read here.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    val errorMsg: String = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(errorMsg, response.code()))
                }
            }
        })

        return data
    }

    fun isMailAvailable(mail: String): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        val serviceConexion = ApiServiceConexion.apiService

        val call : Call<ResponseModel>? = serviceConexion?.emailAvailable(mail)
        call?.enqueue(object : Callback<ResponseModel?> {

            override fun onFailure(call: Call<ResponseModel?>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }

            override fun onResponse(
                call: Call<ResponseModel?>,
                response: Response<ResponseModel?>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    val errorMsg: String = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(errorMsg, response.code()))
                }
            }

        })

        return data
    }

    fun singUp(registrationData: RegistrationData): LiveData<Resource<Client>> {
        val data = MutableLiveData<Resource<Client>>()
        val serviceConexion = ApiServiceConexion.apiService

        // registrationData is passed to signup unchanged, with no check in this method.
        val call : Call<Client>? = serviceConexion?.signup(registrationData)
        call?.enqueue(object : Callback<Client> {

            override fun onFailure(call: Call<Client>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }

            override fun onResponse(
                call: Call<Client>,
                response: Response<Client>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // For a non-2xx status such as 409, ErrorUtils builds the text from the
                    // response with Error as its fallback, and the resulting Error carries 409.
                    val errorMsg: String = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(errorMsg, response.code()))
                }
            }

        })

        return data
    }
}
