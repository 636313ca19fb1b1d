/*
 * Registers and removes a device token on the server, each operation enqueuing one Retrofit call
 * and returning LiveData that the callback fills later with a Resource of the server's Message.
 * sendToken wraps the string in a Token object, while deleteToken passes the string itself to the
 * service. Both map a 2xx status with a body to success and anything else to an error built by
 * ErrorUtils.validateError with the HTTP code.
 */
package com.fenroLix.apijson.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Token
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TokenRepository {

    fun sendToken(token: String): LiveData<Resource<Message>> {
        val mutableMessage = MutableLiveData<Resource<Message>>()
        val newToken = Token(token)

        // If apiService is null, no request is made and the returned LiveData stays without a
        // value.
        ApiServiceConexion.apiService?.sendToken(newToken)?.enqueue(object : Callback<Message> {
            override fun onResponse(call: Call<Message>, response: Response<Message>) {

                if (response.isSuccessful && response.body() != null) {
                    mutableMessage.value = Resource.success(response.body())
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    mutableMessage.value = Resource.error(Error(error, response.code()))
                }
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                // The localized connection text is preferred. t.message.toString() turns a null
                // message into the text "null", but that fallback is reached only when the
                // application context is null.
                mutableMessage.value = Resource.error(Error((FenrolixApplication.context?.getString(R.string.failed_conexion))?: t.message.toString(), 500))
            }
        })

        return mutableMessage
    }

    fun deleteToken(token: String) : LiveData<Resource<Message>> {
        val mutableMessage = MutableLiveData<Resource<Message>>()

        ApiServiceConexion.apiService?.deleteToken(token)?.enqueue(object : Callback<Message> {
            override fun onResponse(call: Call<Message>, response: Response<Message>) {
                // Logs the request line of the delete call under the ++token tag before the result
                // is handled.
                Log.d("++token", "delete${call.request()}")
                Log.d("++token", "delete${call.request()}")
                // As in sendToken, a 2xx status with a missing body is treated as an error, and
                // its message comes from validateError with "Error" as the default text.
                if (response.isSuccessful && response.body() != null) {
                    mutableMessage.value = Resource.success(response.body())
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    mutableMessage.value = Resource.error(Error(error, response.code()))
                }
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                mutableMessage.value = Resource.error(Error((FenrolixApplication.context?.getString(R.string.failed_conexion)) ?: t.message.toString(), 500))
            }
        })

        return mutableMessage
    }
}
