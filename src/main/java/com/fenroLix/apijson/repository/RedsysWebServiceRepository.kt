package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.services.ServiceRedsys
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
  inyeccion de la clase encargada de la llamadas a servicios.
  Metodo encargado de despachar una peticion al servicio de Redsys
  Consume el servicio y Trata la respuesta tanto si es exitosa com o fallida
 */
class RedsysWebServiceRepository {
    /**
     * One service instance is built per repository and reused by every sendData call.
     */
    private val serviceMaps = ServiceRedsys.create()

    fun sendData(xmlSoap: String): LiveData<Resource<String?>> {
        val data = MutableLiveData<Resource<String?>>()

        val call = serviceMaps.sendData(xmlSoap)
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                if (response.isSuccessful && response.body() != null) {
                data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                // t.message may be null and is passed on unchanged.
                data.value = Resource.error(Error(t.message, 500))
            }
        })

        return data
    }
}
