/*
 * Exposes the favorite-address and recent-address endpoints in two styles. The suspend functions
 * hand the raw Retrofit Response to a coroutine caller, while createFavorite enqueues a callback
 * and reports its result through LiveData. Every suspend function returns null when apiService is
 * null, so callers must check for null and check the HTTP status themselves.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class FavoriteRepository {

    suspend fun getFavorites(): Response<ArrayList<Favorite>>? = ApiServiceConexion.apiService?.getFavorites()

    suspend fun getLastAddress(): Response<ArrayList<LastAddresses>>? = ApiServiceConexion.apiService?.getLastAddresses()

    fun createFavorite(jsonFavorite: String): LiveData<Resource<Message>> {
        // The JSON string is sent unchanged as the request body with a UTF-8 JSON media type;
        // nothing here checks that it is valid JSON.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonFavorite)

        val data: MutableLiveData<Resource<Message>> = MutableLiveData()
        val call = ApiServiceConexion.apiService?.createFavorite(body)

        call?.enqueue(object : Callback<Message> {
            override fun onResponse(call: Call<Message>, response: Response<Message>) {
                val code = response.code()

                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    val responseBodyError = ErrorUtils.validateError(response, "Error")
                    data.value = Resource.error(Error(responseBodyError, code))
                }
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                // A failure maps to status 500 with the localized connection message, as in the
                // other repositories.
                data.value =
                        Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })

        return data
    }

    suspend fun deleteFavorite(id: String): Response<Message>? = ApiServiceConexion.apiService?.deleteFavorite(id)

    /**
     * Builds the body the same way as createFavorite, then returns the server response directly
     * instead of wrapping it in a Resource.
     */
    suspend fun updateFavorite(id: String, jsonFavorite: String): Response<Message>? {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonFavorite)

        return ApiServiceConexion.apiService?.updateFavorite(id, body)
    }
}
