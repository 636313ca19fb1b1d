/*
 * Asks the backend to start password recovery for an email within an agrupation and exposes the
 * result as observable state. rememberPass returns its LiveData at once, before any network
 * result, and the Retrofit callback later sets exactly one success or error Resource on it.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiClient
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RememberPassRepository {

    fun rememberPass(
        email : String,
        agrupationId : String
    ): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        // When apiService is null, no call is built or enqueued, so the returned LiveData never
        // receives a value.
        val apiService: ApiClient? = ApiServiceConexion.apiService

        val call : Call<ResponseModel>? = apiService?.recoverPassword(email, agrupationId)
        call?.enqueue(object : Callback<ResponseModel?> {

            override fun onFailure(call: Call<ResponseModel?>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }

            override fun onResponse(
                call: Call<ResponseModel?>,
                response: Response<ResponseModel?>
            ) {
                // A 2xx status with an empty body, such as 204, falls into the error branch and is
                // reported with that status code.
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
}
