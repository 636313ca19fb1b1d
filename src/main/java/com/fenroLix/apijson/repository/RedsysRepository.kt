package com.fenroLix.apijson.repository

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RedsysRepository {
    /*
        Método que llama ala clase encargara de realizar peticiones al los servicios rest.
        obtiene una llamada de la clase encargada de esta funcionalidad.
        genera el call asocia referencia de la respuesta.
        ejecuta el encolado y espera respuesta de manera asincrona
        si hay respuesta exitosa se obtiene la informacion dentro del cuerpo,
        de lo contrario se genera un mensaje de error
     */
    fun sendToGateway(
        url: String,
        id: String,
        tipo: String,
        tip: Float
    ): LiveData<Resource<NativePayment>> {
        // The LiveData is returned empty and filled later by the callback. Observers get one value
        // per call, or none if the service is null.
        val data = MutableLiveData<Resource<NativePayment>>()
        val serviceRedsys = ApiServiceConexion.apiService

        // Only url and tip reach the service. A null service leaves call null, so nothing is
        // enqueued and the LiveData never emits.
        val call : Call<NativePayment>? = serviceRedsys?.sendToGateway(url, tip)
        call?.enqueue(object : Callback<NativePayment> {

            override fun onFailure(call: Call<NativePayment>, t: Throwable) {
                // Falls back to the throwable message when no application context exists. A null
                // message becomes the text "null".
                // Transport failures carry code 500, so by code alone they cannot be told apart
                // from a real server 500.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }

            override fun onResponse(
                call: Call<NativePayment>,
                response: Response<NativePayment>
            ) {
                // A 2xx reply with no body, for example 204, is handled as an error carrying that
                // code.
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

    /**
     * Same flow as sendToGateway, with only the id sent.
     */
    fun dummyRedsys(
        id: String,
    ): LiveData<Resource<NativePayment>> {
        val data = MutableLiveData<Resource<NativePayment>>()
        val serviceRedsys = ApiServiceConexion.apiService

        val call : Call<NativePayment>? = serviceRedsys?.redsysDummy(id)
        call?.enqueue(object : Callback<NativePayment> {

            override fun onFailure(call: Call<NativePayment>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }

            override fun onResponse(
                call: Call<NativePayment>,
                response: Response<NativePayment>
            ) {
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

    fun processResponseWS(
        response: String
    ): LiveData<Resource<NativePayment>> {
        val data = MutableLiveData<Resource<NativePayment>>()
        val service = ApiServiceConexion.apiService

        val call : Call<NativePayment>? = service?.processResponseWS(response)
        call?.enqueue(object : Callback<NativePayment> {
            override fun onFailure(call: Call<NativePayment>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
                // Unlike the other two methods, failures here are also logged.
                Log.d("+gate", "error" + t.message)
            }

            override fun onResponse(
                call: Call<NativePayment>,
                response: Response<NativePayment>
            ) {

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
