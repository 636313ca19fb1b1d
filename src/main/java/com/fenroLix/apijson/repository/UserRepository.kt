/*
 * Wraps the profile, avatar and account-deletion endpoints of ApiServiceConexion.apiService so
 * that each one hands back a LiveData for the caller to observe. Every method creates a new
 * MutableLiveData, enqueues the Retrofit call and returns at once, and the callback fills in the
 * value later. A 2xx response with a body becomes Resource.success, any other response becomes
 * Resource.error carrying the HTTP code, and a transport failure becomes Resource.error with code
 * 500. No state is kept between calls.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserRepository {
    fun updateProfile(
        name: RequestBody,
        cif: RequestBody,
        address: RequestBody,
        addressInvoice: RequestBody,
        invoice: RequestBody,
        avatar: MultipartBody.Part?
    ): LiveData<Resource<Client>> {
        val data = MutableLiveData<Resource<Client>>()
        // Loading is emitted synchronously, so observers see it before any result. If apiService
        // is null, no request is made and loading stays the last value.
        data.setValue(Resource.loading())
        val service = ApiServiceConexion.apiService
        val call = service?.updateProfile(name, cif, address, addressInvoice, invoice, avatar)
        call?.enqueue(object : Callback<Client> {
            override fun onResponse(
                call: Call<Client>,
                response: Response<Client>
            ) {
                // Both checks matter: a 2xx reply with an empty body, such as 204, falls into the
                // error branch and is reported with code 204.
                if (response.isSuccessful && response.body() != null) {
                    data.setValue(Resource.success(response.body()))
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    data.setValue(Resource.error(com.fenroLix.datamodel.Error(error, response.code())))
                }
            }

            override fun onFailure(call: Call<Client>, t: Throwable) {
                val context = FenrolixApplication.context
                // The localized connection-failure text is preferred, and the throwable's message
                // is used only when the application context is null.
                val message = context?.getString(R.string.failed_conexion) ?: t.message.toString()
                data.setValue(Resource.error(com.fenroLix.datamodel.Error(message, 500)))
            }
        })
        return data
    }

    /**
     * Calls the single-argument updateProfile overload, which sends only the avatar part.
     * Otherwise it follows the same loading, success and error path as updateProfile.
     */
    fun updateAvatar(avatar: MultipartBody.Part?): MutableLiveData<Resource<Client>> {
        val data = MutableLiveData<Resource<Client>>()
        data.setValue(Resource.loading())
        val service = ApiServiceConexion.apiService
        val call = service?.updateProfile(avatar)
        call?.enqueue(object : Callback<Client> {
            override fun onResponse(
                call: Call<Client>,
                response: Response<Client>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.setValue(Resource.success(response.body()))
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    data.setValue(Resource.error(com.fenroLix.datamodel.Error(error, response.code())))
                }
            }

            override fun onFailure(call: Call<Client>, t: Throwable) {
                val context = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion) ?: t.message.toString()
                data.setValue(Resource.error(com.fenroLix.datamodel.Error(message, 500)))
            }
        })
        return data
    }

    fun deleteUser(): MutableLiveData<Resource<ResponseModel>> {
        // Unlike the two update methods, this sets no loading value, so observers see nothing
        // until the callback runs.
        val data = MutableLiveData<Resource<ResponseModel>>()
        val service = ApiServiceConexion.apiService
        val call = service?.deleteUSer()
        call?.enqueue(object : Callback<ResponseModel>{
            override fun onResponse(
                call: Call<ResponseModel>,
                response: Response<ResponseModel>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    data.setValue(Resource.success(response.body()))
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    data.setValue(Resource.error(com.fenroLix.datamodel.Error(error, response.code())))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                var res = t.message.toString()
                if (res == null) {
                    val context = FenrolixApplication.context
                    if (context != null)
                        res = context.getString(R.string.failed_conexion)
                }
                // Transport failures are reported with the fixed code 500 rather than an HTTP
                // status.
                data.setValue(Resource.error(com.fenroLix.datamodel.Error(res, 500)))
            }

        })
        return data
    }
}
