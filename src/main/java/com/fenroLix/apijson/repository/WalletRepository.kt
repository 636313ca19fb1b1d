/*
 * Fetches a grouping's balance and its movement list from ApiServiceConexion.apiService and
 * exposes each result as LiveData. Each fetch method builds a new MutableLiveData, enqueues the
 * Retrofit call and returns immediately, and the callback sets the value later. A successful
 * response with a body becomes Resource.success. Any other response becomes Resource.error with
 * the HTTP code, and a transport failure becomes Resource.error with the throwable's message and
 * code 500.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Movement
import com.fenroLix.datamodel.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.coroutines.CoroutineContext

class WalletRepository {

    //creamos el Job padre
    private val parentJob = Job()

    //creamos un Scope para las corrutinas
    private val scope = CoroutineScope(getCoroutineContext())

    private fun getCoroutineContext(): CoroutineContext {
        // Combining the parent Job with Dispatchers.Default means that cancelling parentJob
        // cancels every coroutine launched in scope.
        return parentJob + Dispatchers.Default
    }

    fun getBalance(agrupationId: String) : LiveData<Resource<Agrupation>>{
        // No loading value is posted, so the LiveData holds nothing until the callback runs. If
        // apiService is null, it never receives a value.
        val balance = MutableLiveData<Resource<Agrupation>>()
        val service = ApiServiceConexion.apiService
        val call = service?.getAgrupation(agrupationId)
        call?.enqueue(object : Callback<Agrupation> {
            override fun onResponse(call: Call<Agrupation>, response: Response<Agrupation>) {
                // A successful reply with no body is treated as an error and keeps its status
                // code.
                if(response.isSuccessful && response.body() != null)
                    balance.value = Resource.success(response.body())
                else{
                    val error = ErrorUtils.validateError(response, "Error")
                    balance.value = Resource.error(com.fenroLix.datamodel.Error(error, response.code()))
                }
            }

            override fun onFailure(call: Call<Agrupation>, t: Throwable) {
                // Unlike UserRepository, this passes the raw throwable message through, and that
                // message may be null.
                val error = Resource.error<Agrupation>(com.fenroLix.datamodel.Error(t.message, 500))
                balance.value = error
            }
        })
        return balance
    }

    /**
     * The id, dataNewer and dataOlder are forwarded unchanged to getMovements, and either date
     * argument may be null.
     */
    fun getMovements(id:String, dataNewer:String?, dataOlder:String?): LiveData<Resource<ArrayList<Movement>>> {
        val movements = MutableLiveData<Resource<ArrayList<Movement>>>()
        val service = ApiServiceConexion.apiService
        val call = service?.getMovements(id, dataNewer, dataOlder)
        call?.enqueue(object : Callback<ArrayList<Movement>> {
            override fun onResponse(
                call: Call<ArrayList<Movement>>,
                response: Response<ArrayList<Movement>>
            ) {
                if(response.isSuccessful && response.body() != null)
                    movements.value = Resource.success(response.body())
                else{
                    val error = ErrorUtils.validateError(response, "Error")
                    movements.value = Resource.error(com.fenroLix.datamodel.Error(error, response.code()))
                }
            }

            override fun onFailure(call: Call<ArrayList<Movement>>, t: Throwable) {
                val error = Resource.error<ArrayList<Movement>>(com.fenroLix.datamodel.Error(t.message, 500))
                movements.value = error
            }
        })
        return movements
    }


    fun getMovement(): LiveData<Resource<ArrayList<Movement>>> {
        val movements = MutableLiveData<Resource<ArrayList<Movement>>>()
        return movements
    }
}
