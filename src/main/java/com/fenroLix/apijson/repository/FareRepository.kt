/*
 * Requests a fare estimate between two positions for a given grouping id and reports the result
 * through LiveData. The call is enqueued and the LiveData is returned at once. The callback later
 * sets a success Resource with the FareResponse, an error Resource with the server's error text
 * and status, or an error with status 500 on a connection failure.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FareRepository {

    fun getFare(origin: Position, destination: Position, idAgrupation: String): LiveData<Resource<FareResponse>> {
        val data: MutableLiveData<Resource<FareResponse>> = MutableLiveData()
        // If any of the four coordinates is null, the !! operators throw NullPointerException on
        // the caller's thread before any request is made.
        val call = ApiServiceConexion.apiService?.getFare(
            origin.latitude!!,
            origin.longitude!!,
            destination.latitude!!,
            destination.longitude!!,
            idAgrupation
        )

        call?.enqueue(object : Callback<FareResponse> {
            override fun onResponse(call: Call<FareResponse>, response: Response<FareResponse>) {
                val code = response.code()

                // An empty body is treated as an error even when the status is 2xx.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    val responseBodyError = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(responseBodyError, code))
                }
            }

            override fun onFailure(call: Call<FareResponse>, t: Throwable) {
                data.value =
                        Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })

        return data
    }

}
