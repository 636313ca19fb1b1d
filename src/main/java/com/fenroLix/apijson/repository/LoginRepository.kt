/*
 * Sends the two kinds of login to the backend, by credentials or by a Facebook-derived request,
 * and exposes each outcome as a LiveData of Resource<Client>. Each call creates its own LiveData,
 * enqueues the request on ApiServiceConexion.apiService, and sets one result from the Retrofit
 * callback, which Retrofit on Android delivers on the main thread, as setting value requires. Only
 * login emits a loading state first. When apiService is null, no request is sent and the LiveData
 * keeps whatever it held at return.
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
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.LoginFacebookRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginRepository {
    fun login(aunthenticationRequest: AuthenticationRequest): LiveData<Resource<Client>> {
        val loginLiveData = MutableLiveData<Resource<Client>>()
        // Set synchronously before enqueueing, so an observer that attaches to the returned
        // LiveData sees loading until the callback replaces it.
        loginLiveData.value = Resource.loading()

        ApiServiceConexion.apiService?.login(aunthenticationRequest)
            ?.enqueue(object: Callback<Client> {
                override fun onResponse(call: Call<Client>, response: Response<Client>) {
                    // Success needs both a 2xx code and a non-null body; otherwise the Error
                    // carries the real HTTP code and a message from ErrorUtils.validateError.
                    if (response.isSuccessful && response.body() != null) {
                        loginLiveData.value = Resource.success(response.body())
                    }else{
                        loginLiveData.value = Resource.error(
                            error = Error(
                                message = ErrorUtils.validateError(response,"Error"),
                                statusCode = response.code()
                            )
                        )
                    }
                }

                override fun onFailure(call: Call<Client>, t: Throwable) {
                    loginLiveData.value = Resource.error(
                        error = Error(
                            message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?:t.message.toString(),
                            statusCode = 500
                        )
                    )
                }
            })
        return loginLiveData
    }

    /**
     * Unlike login, this posts no loading value, so observers see nothing until the server answers
     * or the call fails.
     */
    fun loginFacebook(loginFacebookRequest: LoginFacebookRequest): LiveData<Resource<Client>> {
        val loginLiveData = MutableLiveData<Resource<Client>>()

        ApiServiceConexion.apiService?.loginFacebook(loginFacebookRequest)
            ?.enqueue(object: Callback<Client> {
                override fun onResponse(call: Call<Client>, response: Response<Client>) {
                    if (response.isSuccessful && response.body() != null) {
                        loginLiveData.value = Resource.success(response.body())
                    }else if (response.code() == 400) {
                        loginLiveData.value = Resource.error(
                            error = Error(
                                message = ErrorUtils.validateError(response,"Error"),
                                statusCode = response.code()
                            )
                        )
                    }else{
                        // Reached for codes other than 400 and for a 2xx response with a null
                        // body; the Error is built the same way as in the 400 branch.
                        loginLiveData.value = Resource.error(
                            error = Error(
                                message = ErrorUtils.validateError(response,"Error"),
                                statusCode = response.code()
                            )
                        )
                    }
                }

                override fun onFailure(call: Call<Client>, t: Throwable) {
                    loginLiveData.value = Resource.error(
                        error = Error(
                            message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?:t.message.toString(),
                            statusCode = 500
                        )
                    )
                }
            })
        return loginLiveData
    }
}
