/*
 * Wraps five message endpoints of the shared Retrofit service in LiveData so callers can observe
 * their outcomes. Each method creates its own MutableLiveData, enqueues one asynchronous request
 * and returns the LiveData at once, before any value is set. When the request ends, the Retrofit
 * callback sets a single Resource: success with the body, or error with a message and code. No
 * state is kept between calls, so each invocation sends a new request and yields an independent
 * LiveData.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.MessagesList
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessagesRepository {

    /**
     * The offset string is passed unchanged to getMessagesListing.
     */
    fun getMessagesList(offset:String): LiveData<Resource<MessagesList>> {
        val liveData = MutableLiveData<Resource<MessagesList>>()
        // When apiService is null, the ?. calls skip enqueue, so the returned LiveData never
        // receives a value and observers wait indefinitely.
        val call = ApiServiceConexion.apiService?.getMessagesListing(offset)
        call?.enqueue(object: Callback<MessagesList> {
            override fun onResponse(call: Call<MessagesList>, response: Response<MessagesList>) {
                // A 2xx status alone is not enough: a 204 or any other reply with an empty body
                // goes to the error branch, so a success Resource always carries a non-null
                // MessagesList.
                if (response.isSuccessful && response.body() != null) {
                    liveData.value = response.body()?.let { Resource.success(it) }
                } else {
                    // For non-2xx or bodyless replies, the message comes from
                    // ErrorUtils.validateError with "error" as its second argument. The real HTTP
                    // code is kept, so a 404 is reported as 404.
                    liveData.value = Resource.error(Error(ErrorUtils.validateError(
                        response,
                        "error"
                    ), response.code()))
                }
            }
            // Runs on transport or conversion failure, where no HTTP code exists, so a fixed 500
            // is reported. The text is the failed_conexion string, or the throwable's message when
            // the application context is null; if that message is also missing, it becomes the
            // text "null".
            override fun onFailure(call: Call<MessagesList>, t: Throwable) {
                liveData.value= Resource.error(
                    Error(
                        FenrolixApplication.context?.getString(R.string.failed_conexion)?:t.message.toString(),
                        500
                    )
                )
            }
        })
        // Returned before the request completes, so observers see nothing until a callback assigns
        // a value. Assigning value directly requires the callback to run on the main thread, which
        // is Retrofit's default on Android.
        return liveData
    }


    /**
     * Same request-and-map flow as the listing, for one message looked up by id through
     * getMessageDetails.
     */
    fun getMessageDetail(id:String): LiveData<Resource<Messages>> {
        val liveData = MutableLiveData<Resource<Messages>>()
        val call = ApiServiceConexion.apiService?.getMessageDetails(id)
        call?.enqueue(object: Callback<Messages> {
            override fun onResponse(call: Call<Messages>, response: Response<Messages>) {
                if (response.isSuccessful && response.body() != null) {
                    liveData.value = response.body()?.let { Resource.success(it) }
                } else {
                    liveData.value = Resource.error(Error(ErrorUtils.validateError(
                        response,
                        "error"
                    ), response.code()))
                }
            }
            override fun onFailure(call: Call<Messages>, t: Throwable) {
                liveData.value=Resource.error(
                    Error(
                        FenrolixApplication.context?.getString(R.string.failed_conexion)?:t.message.toString(),
                        500
                    )
                )
            }

        })
        return liveData
    }

    /**
     * Sends the id to putMessageReaded and exposes the ResponseModel result; an empty success body
     * is still reported as an error.
     */
    fun readedMessage(id:String): LiveData<Resource<ResponseModel>> {
        val liveData = MutableLiveData<Resource<ResponseModel>>()
        val call = ApiServiceConexion.apiService?.putMessageReaded(id)
        call?.enqueue(object: Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    liveData.value = response.body()?.let { Resource.success(it) }
                } else {
                    liveData.value = Resource.error(Error(ErrorUtils.validateError(
                        response,
                        "error"
                    ), response.code()))
                }
            }
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                liveData.value=Resource.error(
                    Error(
                        FenrolixApplication.context?.getString(R.string.failed_conexion)?:t.message.toString(),
                        500
                    )
                )
            }

        })
        return liveData
    }

    /**
     * Same flow for deleteMessage. A non-2xx reply surfaces as an error carrying its own status
     * code, though a server 500 and a network failure end up with the same code.
     */
    fun deleteMessage(id:String): LiveData<Resource<ResponseModel>> {
        val liveData = MutableLiveData<Resource<ResponseModel>>()
        val call = ApiServiceConexion.apiService?.deleteMessage(id)
        call?.enqueue(object: Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    liveData.value = response.body()?.let { Resource.success(it) }
                } else {
                    liveData.value = Resource.error(Error(ErrorUtils.validateError(
                        response,
                        "error"
                    ), response.code()))
                }
            }
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                liveData.value=Resource.error(
                    Error(
                        FenrolixApplication.context?.getString(R.string.failed_conexion)?:t.message.toString(),
                        500
                    )
                )
            }

        })
        return liveData
    }

    /**
     * Sends the ReplyMessage as given and expects the resulting Messages object in the body;
     * failures are mapped exactly as in the other methods.
     */
    fun replyMessage(message:ReplyMessage): LiveData<Resource<Messages>> {
        val liveData = MutableLiveData<Resource<Messages>>()
        val call = ApiServiceConexion.apiService?.replyMessage(message)
        call?.enqueue(object: Callback<Messages> {
            override fun onResponse(call: Call<Messages>, response: Response<Messages>) {
                if (response.isSuccessful && response.body() != null) {
                    liveData.value = response.body()?.let { Resource.success(it) }
                } else {
                    liveData.value = Resource.error(Error(ErrorUtils.validateError(
                        response,
                        "error"
                    ), response.code()))
                }
            }
            override fun onFailure(call: Call<Messages>, t: Throwable) {
                liveData.value=Resource.error(
                    Error(
                        FenrolixApplication.context?.getString(R.string.failed_conexion)?:t.message.toString(),
                        500
                    )
                )
            }

        })
        return liveData
    }

}
