/*
 * Wraps two asynchronous geocoding calls, a forward search by address and a reverse lookup, and
 * returns each as a fresh LiveData that the Retrofit callback fills once with a success or error
 * Resource. Both methods take the same path: they enqueue the request on
 * ApiServiceConexion.apiService, then turn a successful non-empty body into Resource.success and
 * anything else into Resource.error carrying an Error. No state is shared between calls, since
 * every call builds its own LiveData. If apiService is null, nothing is enqueued and the returned
 * LiveData never receives a value.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.GeocodeSearchResult
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GeoCodeRepository {
    /**
     * position is optional; when it is null both coordinates are sent as null, so the search
     * carries only the address and the final true flag.
     */
    fun geoCodeSearch(address: String, position: Position?): LiveData<Resource<GeocodeSearchResult?>>{
        val geoCodeLiveData = MutableLiveData<Resource<GeocodeSearchResult?>>()

        ApiServiceConexion.apiService?.geocodeSearch(
            address,
            position?.latitude,
            position?.longitude,
            true)
            ?.enqueue(object: Callback<GeocodeSearchResult> {
                override fun onResponse(call: Call<GeocodeSearchResult>, response: Response<GeocodeSearchResult>) {
                    // A 2xx response with a null body still counts as an error here, and it is
                    // recorded with the real HTTP code.
                    if (response.isSuccessful && response.body() != null) {
                        geoCodeLiveData.value = Resource.success(response.body())
                    }else{
                        geoCodeLiveData.value = Resource.error(
                            Error(
                                message = ErrorUtils.validateError(response,"Error"),
                                statusCode = response.code()
                            )
                        )
                    }
                }

                override fun onFailure(call: Call<GeocodeSearchResult>, t: Throwable) {
                    // Transport failures get status 500. The message is the localized connection
                    // string, or t.message only when there is no application context; a null
                    // t.message becomes the text "null" through toString.
                    geoCodeLiveData.value = Resource.error(
                        Error(
                            message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?:t.message.toString(),
                            statusCode = 500
                        )
                    )
                }
            })
        return geoCodeLiveData
    }

    fun geoCodeReverse(parameters: GeocodeReverseParameters): LiveData<Resource<GeoResponse?>>{
        val geoCodeLiveData = MutableLiveData<Resource<GeoResponse?>>()

        ApiServiceConexion.apiService?.geocodeReverse(
            parameters)
            ?.enqueue(object: Callback<GeoResponse> {
                override fun onResponse(call: Call<GeoResponse>, response: Response<GeoResponse>) {
                    if (response.isSuccessful && response.body() != null) {
                        geoCodeLiveData.value = Resource.success(response.body())
                    }else{
                        geoCodeLiveData.value = Resource.error(
                            Error(
                                message = ErrorUtils.validateError(response,"Error"),
                                statusCode = response.code()
                            )
                        )
                    }
                }

                override fun onFailure(call: Call<GeoResponse>, t: Throwable) {
                    geoCodeLiveData.value = Resource.error(
                        Error(
                            message = FenrolixApplication.context?.getString(R.string.failed_conexion) ?:t.message.toString(),
                            statusCode = 500
                        )
                    )
                }
            })
        return geoCodeLiveData
    }
}
