/*
 * Fetches an audio URL for a chat item and uploads an audio file as a multipart form, exposing
 * each outcome as a LiveData of Resource. getUrlAudioChat goes through the shared apiService,
 * while uploadAudioChat turns the UploadFields into text parts and posts them, with the file, to
 * the given URL using the client from apiWithOutHeader. Both return their LiveData before the
 * request ends; the Retrofit callback later fills it with a success, an HTTP error or a transport
 * error coded 500. The two methods share no state.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication.Companion.context
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseAudioChat
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.UploadFields
import io.sentry.Sentry
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatRepository {

    /**
     * If apiService returns null, nothing is enqueued and the returned LiveData stays without
     * a value.
     */
    fun getUrlAudioChat(id: String): LiveData<Resource<ResponseAudioChat>>{
        val chat = MutableLiveData<Resource<ResponseAudioChat>>()
        val call = ApiServiceConexion.apiService?.getUrlAudioChat(id)

        if (call != null) {
            call.enqueue(object : Callback<ResponseAudioChat> {
                override fun onResponse(
                    call: Call<ResponseAudioChat>,
                    response: Response<ResponseAudioChat>
                ) {
                    if (response.isSuccessful && response.body() != null) {
                        chat.value = Resource.success(response.body())
                    } else {
                        // The fallback text here is lower-case "error", whereas the other
                        // repositories pass "Error". A 404 reply yields Resource.error with code
                        // 404 and whatever message validateError derives.
                        val message = ErrorUtils.validateError(response, "error")
                        chat.value = Resource.error(Error(message, response.code()))
                    }
                }

                override fun onFailure(call: Call<ResponseAudioChat>, t: Throwable) {
                    chat.value = Resource.error(
                        Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                    )
                }
            })
        }

        return chat
    }

    fun uploadAudioChat(url: String, file: MultipartBody.Part?, fields: UploadFields): LiveData<Resource<ResponseModel>>{
        // Each upload field becomes a text/plain part. They are passed positionally, so the order
        // below must follow the parameters declared by uploadAudioChat.
        val key = RequestBody.create(MediaType.parse("text/plain"), fields.key)
        val storageClass = RequestBody.create(MediaType.parse("text/plain"), fields.storageClass)
        val acl = RequestBody.create(MediaType.parse("text/plain"), fields.acl)
        val policy = RequestBody.create(MediaType.parse("text/plain"), fields.policy)
        val credential = RequestBody.create(MediaType.parse("text/plain"), fields.credential)
        val algorithm = RequestBody.create(MediaType.parse("text/plain"), fields.algorithm)
        val date = RequestBody.create(MediaType.parse("text/plain"), fields.date)
        val securityToken = RequestBody.create(MediaType.parse("text/plain"), fields.securityToken)
        val signature = RequestBody.create(MediaType.parse("text/plain"), fields.signature)

        val audio = MutableLiveData<Resource<ResponseModel>>()

        // This client is not nullable, unlike apiService, so this request is always enqueued.
        val client = ApiServiceConexion.apiWithOutHeader()
        client.uploadAudioChat(
            url,
            key,
            storageClass,
            acl,
            policy,
            credential,
            algorithm,
            date,
            securityToken,
            signature,
            file,
            ).enqueue(object : Callback<ResponseModel>{
            override fun onResponse(
                call: Call<ResponseModel>,
                response: Response<ResponseModel>
            ) {
                // Any 2xx counts as success and the body is ignored, so even an empty reply yields
                // the fixed ResponseModel("success").
                if(response.isSuccessful){
                    audio.value = Resource.success(ResponseModel("success"))
                } else {
                    // errorBody().string() reads and consumes the body, so it can be read only
                    // once. Its text goes to Sentry, and the LiveData gets a fixed Spanish message
                    // with the HTTP code.
                    Sentry.captureException(Throwable(response.errorBody()?.string()))
                    audio.value = Resource.error(Error(
                        "Error al enviar audio", response.code()
                    ))
                }
            }

            // As in the other callbacks, 500 flags a network failure rather than a server status.
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                audio.value = Resource.error(
                    Error(context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500)
                )
            }

        })


        return audio
    }





}
