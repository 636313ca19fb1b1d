/*
 * Calls the configuration, validToken and renewPrivacy endpoints, each exposed as a one-shot
 * LiveData of Resource. Every method creates its own MutableLiveData, asks
 * ApiServiceConexion.apiService for a Retrofit call, enqueues it and returns immediately. The
 * callback then stores success for a 2xx reply with a body, an error with the HTTP code otherwise,
 * or an error coded 500 on transport failure. Nothing is kept between calls, so calling a method
 * twice sends two requests and yields two separate LiveData objects.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication.Companion.context
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.utils.UtilsFunction
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConfigurationRepository {

    fun loadConfiguration(): LiveData<Resource<ConfigurationApp>>{
        val configuration = MutableLiveData<Resource<ConfigurationApp>>()

        // getPermalink is read at call time, so the request uses whatever permalink is current
        // when loadConfiguration runs.
        val call: Call<ConfigurationApp>? = ApiServiceConexion.apiService?.configuration(UtilsFunction.getPermalink())

        // If apiService returns null, nothing is enqueued and observers of the returned
        // LiveData never get a value.
        if (call != null) {
            call.enqueue(object : Callback<ConfigurationApp>{
                override fun onResponse(
                    call: Call<ConfigurationApp>,
                    response: Response<ConfigurationApp>
                ) {
                    if(response.isSuccessful && response.body() != null) {
                        // Retrofit on Android runs this callback on the main thread, so assigning
                        // value directly is allowed.
                        configuration.value = Resource.success(response.body())
                    } else {
                        val message = ErrorUtils.validateError(response, "Error")
                        configuration.value = Resource.error(Error(message, response.code()))
                    }
                }

                override fun onFailure(call: Call<ConfigurationApp>, t: Throwable) {
                    configuration.value = Resource.error(
                        Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                    )
                }
            })
        }

        return configuration
    }

    /**
     * The success payload is the Client returned by validToken. A non-2xx reply such as 401
     * becomes Resource.error with code 401 and the validateError message. As with
     * loadConfiguration, a null apiService leaves the LiveData without a value.
     */
    fun checkToken(): LiveData<Resource<Client>>{
        val client = MutableLiveData<Resource<Client>>()

        val call: Call<Client>? = ApiServiceConexion.apiService?.validToken()

        if (call != null) {
            call.enqueue(object : Callback<Client>{
                override fun onResponse(
                    call: Call<Client>,
                    response: Response<Client>
                ) {
                    if(response.isSuccessful && response.body() != null) {
                        client.value = Resource.success(response.body())
                    } else {
                        val message = ErrorUtils.validateError(response, "Error")
                        client.value = Resource.error(Error(message, response.code()))
                    }
                }

                override fun onFailure(call: Call<Client>, t: Throwable) {
                    // The localized failed_conexion text is preferred. Without an application
                    // context, the throwable's message is used instead, and it turns into "null"
                    // if absent.
                    client.value = Resource.error(
                        Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                    )
                }
            })
        }

        return client
    }

    /**
     * Unlike uploadAudioChat in ChatRepository, this requires a non-null ResponseModel body. A 2xx
     * reply with an empty body is therefore reported as an error carrying that 2xx code.
     */
    fun putPrivacy(): LiveData<Resource<ResponseModel>>{

        val client = MutableLiveData<Resource<ResponseModel>>()

        val call: Call<ResponseModel>? = ApiServiceConexion.apiService?.renewPrivacy()

        if (call != null) {
            call.enqueue(object : Callback<ResponseModel>{
                override fun onResponse(
                    call: Call<ResponseModel>,
                    response: Response<ResponseModel>
                ) {
                    if(response.isSuccessful && response.body() != null) {
                        client.value = Resource.success(response.body())
                    } else {
                        val message = ErrorUtils.validateError(response, "Error")
                        client.value = Resource.error(Error(message, response.code()))
                    }
                }

                override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                    client.value = Resource.error(
                        Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                    )
                }
            })
        }

        return client
    }
}
