/*
 * Requests a driving route between two places from the maps directions service and returns it as a
 * LiveData Resource. The Retrofit service is created once per repository and reused for every
 * getRoute call, while each call gets its own LiveData, which the callback fills once.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.fenroLix.services.ServiceMaps

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MapsRepository {

    private val serviceMaps = ServiceMaps.create()
    fun getRoute(origin:String, destination:String, key:String): LiveData<Resource<DirectionsResponse?>> {
        val directionsLiveData = MutableLiveData<Resource<DirectionsResponse?>>()
        // origin, destination and key pass through unchanged, while the travel mode and the client
        // id are fixed strings.
        serviceMaps.getRoute(origin, destination, "driving", "YOUR_MAPS_CLIENT_ID", key)
            .enqueue(object : Callback<DirectionsResponse?> {
                override fun onResponse(
                    call: Call<DirectionsResponse?>,
                    response: Response<DirectionsResponse?>
                ) {
                    if (response.isSuccessful && response.body() != null) {

                        directionsLiveData.value = Resource.success(response.body())
                    } else {
                        // Unsuccessful or empty responses are recorded with status 500 whatever
                        // the HTTP code was; only the message from ErrorUtils depends on the
                        // response.
                        directionsLiveData.setValue(
                            Resource.error(
                                Error(
                                    message = ErrorUtils.validateError(response, "Error"),
                                    statusCode = 500
                                )
                            )
                        )
                    }
                }
                // Network failures also use status 500, and the localized connection message is
                // preferred over t.message.
                override fun onFailure(call: Call<DirectionsResponse?>, t: Throwable) {
                    directionsLiveData.setValue(
                        Resource.error(
                            Error(
                                message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?:t.message.toString(),
                                statusCode = 500
                            )
                        )
                    )
                }
            })
        return directionsLiveData
    }
}
