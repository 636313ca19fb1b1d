/*
 * Asks the server for the taxis nearest to a coordinate pair within a given agrupation id and
 * exposes the outcome as LiveData. getTaxisNearest returns its LiveData at once, with no value,
 * and the Retrofit callback later fills it with a success or error Resource; emptyNearest returns
 * LiveData that already holds an empty Resource.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.NearestTaxi
import com.fenroLix.datamodel.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TaxisRepository {
    fun getTaxisNearest(agrupationId: String, lat: String, lng: String): LiveData<Resource<NearestTaxi>> {
        val mutableTaxisLiveData = MutableLiveData<Resource<NearestTaxi>>()

        // If apiService is null, the safe-call chain skips the request, so the returned LiveData
        // never receives a value.
        ApiServiceConexion.apiService?.getTaxiNearest(agrupationId, lat, lng)?.enqueue(object : Callback<NearestTaxi> {
            override fun onResponse(call: Call<NearestTaxi>, response: Response<NearestTaxi>) {
                // A 2xx status with a null body goes to the error branch, so a success Resource
                // here always carries a body.
                if (response.isSuccessful && response.body() != null) {
                    mutableTaxisLiveData.value = Resource.success(response.body())
                } else {
                    val error = ErrorUtils.validateError(response, "Error")
                    mutableTaxisLiveData.value = Resource.error(Error(error, response.code()))
                }
            }

            override fun onFailure(call: Call<NearestTaxi>, t: Throwable) {
                // getString never returns null, so the exception message is used only when the
                // application context is null; the code is 500 because there is no HTTP status.
                mutableTaxisLiveData.value = Resource.error(Error((FenrolixApplication.context?.getString(R.string.failed_conexion)) ?: t.message.toString(), 500))
            }
        })

        return mutableTaxisLiveData
    }

    fun emptyNearest(): LiveData<Resource<NearestTaxi>>{
        val emptyNearest = MutableLiveData<Resource<NearestTaxi>>()
        // The value is set synchronously, so this must run on the main thread, and observers get
        // the empty state as soon as they subscribe.
        emptyNearest.value = Resource.empty()
        return emptyNearest
    }
}
