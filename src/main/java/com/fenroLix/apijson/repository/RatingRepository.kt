/*
 * Sends a numeric rating for a Service and reports the outcome as a Resource in a new LiveData. It
 * uses the same success, HTTP-error and connection-failure handling as PaymentsRepository. When
 * the service or its id is missing, no request is made and the returned LiveData never receives a
 * value.
 */
package com.fenroLix.apijson.repository

import android.text.TextUtils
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
import com.fenroLix.datamodel.Service
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingRepository {

    /**
     * rate is sent as given, with no range check in this method.
     */
    fun setRating(service: Service?, rate: Int): LiveData<Resource<Message>>{
        val sendRate = MutableLiveData<Resource<Message>>()
        val id = service?.id

        // TextUtils.isEmpty is true for both null and an empty string, so the id!! below only runs
        // on a non-null id. The unbraced if covers just this call, and the return below still runs
        // when it is skipped.
        if(!TextUtils.isEmpty(id))
        ApiServiceConexion.apiService?.rate(
                id!!, rate
        )?.enqueue(object : Callback<Message> {

            override fun onResponse(call: Call<Message>, response: Response<Message>) {
                if (response.isSuccessful && response.body() != null) {
                    sendRate.value = Resource.success(
                            response.body()
                    )
                }else{
                        val message = ErrorUtils.validateError(response, "Error")
                       

                        sendRate.value = Resource.error(Error(message, response.code()))
                    }
                    // Logs whichever value the branch above set; the onFailure path does not log.
                    Log.d("+sendRating", "data" + sendRate.value)

            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                // A fixed 500 marks a connection failure, with the throwable's message used when
                // no application context is available.
                sendRate.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
                   }
        })
        return sendRate
    }

}
