/*
 * Wraps remote grouping lookups in LiveData. getAgrupation and agrupations each create a fresh
 * MutableLiveData, enqueue a Retrofit call from ApiServiceConexion.apiService and return at once;
 * the callback later stores a Resource. A 2xx reply with a body becomes success, any other reply
 * becomes an error carrying the HTTP code, and a transport failure becomes an error coded 500. No
 * state is shared between calls, so each invocation sends its own request.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication.Companion.context
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AgrupationsRepository {

    /**
     * Sends no request: the LiveData already holds an error with code 500 when it is returned.
     * Assigning value must happen on the main thread, so this has to be called from there.
     */
    fun emptyAgrupations(): LiveData<Resource<ArrayList<Agrupation>>>{
        val agrupations = MutableLiveData<Resource<ArrayList<Agrupation>>>()

        agrupations.value = Resource.error(Error("No agrupations", 500))

        return agrupations
    }
    fun getAgrupation(
        agrupationId: String
    ): LiveData<Resource<Agrupation>> {
        val agrupation = MutableLiveData<Resource<Agrupation>>()
        // If apiService returns null, no request is sent and the returned LiveData never
        // receives a value.
        val call: Call<Agrupation>? = ApiServiceConexion.apiService?.getAgrupation(agrupationId)

        if (call != null) {
            call.enqueue(object : Callback<Agrupation>{
                override fun onResponse(
                    call: Call<Agrupation>,
                    response: Response<Agrupation>
                ) {
                    // A 2xx reply with a null body, such as 204, falls to the else branch and is
                    // reported as an error carrying that 2xx code.
                    if(response.isSuccessful && response.body() != null) {
                        // Retrofit on Android delivers callbacks on the main thread, which is why
                        // value can be assigned directly here instead of through postValue.
                        agrupation.value = Resource.success(response.body())
                    } else {
                        val message = ErrorUtils.validateError(response, "Error")
                        agrupation.value = Resource.error(Error(message, response.code()))
                    }
                }

                override fun onFailure(call: Call<Agrupation>, t: Throwable) {
                    // Code 500 here marks a transport failure, not a server reply. The localized
                    // text is used when the application context exists; otherwise the throwable's
                    // message, which becomes the text "null" if it has none.
                    agrupation.value = Resource.error(
                        Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                    )
                }
            })
        }

        return agrupation
    }

    /**
     * at and ignoreAvailable default to null and, like the other arguments, are handed
     * positionally to agrupationsSearch; the coordinates and locator may be null too. If
     * apiService is null, the LiveData is returned without ever receiving a value.
     */
    fun agrupations(
        agrupationId: String,
        latOrigin: String?,
        longOrigin: String?,
        latDesti: String?,
        longDesti: String?,
        accounting: Boolean,
        locator: String?,
        at: String? = null,
        ignoreAvailable: Boolean? = null
    ): LiveData<Resource<ArrayList<Agrupation>>> {
        val agrupations: MutableLiveData<Resource<ArrayList<Agrupation>>> = MutableLiveData<Resource<ArrayList<Agrupation>>>()
        val call: Call<ArrayList<Agrupation>>? = ApiServiceConexion.apiService?.agrupationsSearch(
            agrupationId, latOrigin ,longOrigin, latDesti, longDesti, accounting, locator, at, ignoreAvailable
        )
        if (call != null) {
            call.enqueue(object : Callback<ArrayList<Agrupation>>{
                override fun onResponse(
                    call: Call<ArrayList<Agrupation>>,
                    response: Response<ArrayList<Agrupation>>
                ) {
                    if(response.isSuccessful && response.body() != null) {
                        agrupations.value = Resource.success(response.body())
                    } else {
                        val message = ErrorUtils.validateError(response, "Error")
                        agrupations.value = Resource.error(Error(message, response.code()))
                    }
                }

                override fun onFailure(call: Call<ArrayList<Agrupation>>, t: Throwable) {
                    agrupations.value = Resource.error(
                        Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                    )
                }
            })
        }

        return agrupations
    }


}
