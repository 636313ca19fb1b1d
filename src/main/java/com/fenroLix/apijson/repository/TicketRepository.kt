/*
 * Wraps four ticket endpoints: creating a report, listing tickets, fetching one ticket and posting
 * an answer. Each method enqueues one Retrofit call and returns a MutableLiveData typed as
 * LiveData, empty at first. The callback then sets a success Resource when the status is 2xx and
 * the body is present. Otherwise it sets an error Resource built from ErrorUtils.validateError and
 * the HTTP code. A transport failure becomes an error with code 500, whose text is the exception
 * message, or the localized connection message when that message is null. No state is kept between
 * calls, and each caller gets its own LiveData.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.TicketResponse
import com.fenroLix.datamodel.Tickets
import com.fenroLix.utils.UtilsFunction
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TicketRepository{

    /**
     * Subject and content are required parts, while idService, type and files may be null. The
     * service receives the arguments in a different order than they are declared here, with
     * idService before files.
     */
    fun sendReport(subject: RequestBody, content: RequestBody, files: Array<MultipartBody.Part>?, idService: RequestBody?, type: RequestBody?): LiveData<Resource<TicketResponse>> {
        val mutableResponse = MutableLiveData<Resource<TicketResponse>>()

        // A null apiService skips the call entirely, and the returned LiveData then never gets a
        // value.
        ApiServiceConexion.apiService?.sendReport(subject, content, idService, files, type)?.enqueue(object : Callback<TicketResponse> {
            override fun onResponse(call: Call<TicketResponse>, response: Response<TicketResponse>) {

                // Assigning value inside the callback relies on the callback running on the main
                // thread, as LiveData requires for setValue.
                mutableResponse.value = if (response.isSuccessful && response.body() != null) {
                    Resource.success(response.body())
                } else {
                    Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<TicketResponse>, t: Throwable) {
                mutableResponse.value = Resource.error(Error(t.message?: FenrolixApplication.context?.getString(R.string.failed_conexion), 500))
            }

        })

        return mutableResponse
    }


    /**
     * The agrupation id is not a parameter; it is read from UtilsFunction.agrupationID when the
     * call is built, so whatever that holds at that moment is sent with offset and the optional
     * status.
     */
    fun getTickets(offset: String, status: String?): LiveData<Resource<ArrayList<Tickets>>>{
        val mutableResponse = MutableLiveData<Resource<ArrayList<Tickets>>>()
        ApiServiceConexion.apiService?.getTickets(offset, UtilsFunction.agrupationID, status)?.enqueue(object: Callback<ArrayList<Tickets>> {
            override fun onResponse(call: Call<ArrayList<Tickets>>, response: Response<ArrayList<Tickets>>) {
                // A 2xx response with no body is reported as an error, so success always carries a
                // non-null list.
                mutableResponse.value = if (response.isSuccessful && response.body() != null) {
                    Resource.success(response.body())
                } else {
                    Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }

            }

            override fun onFailure(call: Call<ArrayList<Tickets>>, t: Throwable) {
                mutableResponse.value = Resource.error(Error(t.message ?: FenrolixApplication.context?.getString(R.string.failed_conexion), 500))            }
        })

        return mutableResponse
    }

    fun showTicket(id: String): LiveData<Resource<Tickets>> {
        val mutableResponse = MutableLiveData<Resource<Tickets>>()

        // Each call to showTicket creates a fresh LiveData, so repeated requests for the same id
        // are not shared or cached.
        ApiServiceConexion.apiService?.showTicket(id)?.enqueue(object: Callback<Tickets> {
            override fun onResponse(call: Call<Tickets>, response: Response<Tickets>) {
                mutableResponse.value = if (response.isSuccessful && response.body() != null) {
                    Resource.success(response.body())
                } else {
                    Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Tickets>, t: Throwable) {
                mutableResponse.value = Resource.error(Error(t.message ?: FenrolixApplication.context?.getString(R.string.failed_conexion), 500))
            }

        })

        return mutableResponse
    }

    //Answer ticket
    fun setAnswer(id: String, content: RequestBody, files: Array<MultipartBody.Part>?): LiveData<Resource<TicketResponse>>{
        // Posts content and optional attachments as an answer to ticket id, and reports the result
        // with the same TicketResponse type as sendReport.
        val mutableResopnse = MutableLiveData<Resource<TicketResponse>>()

        ApiServiceConexion.apiService?.answerTicket(id, content, files)?.enqueue(object: Callback<TicketResponse> {
            override fun onResponse(call: Call<TicketResponse>, response: Response<TicketResponse>) {
                mutableResopnse.value = if (response.isSuccessful && response.body() != null) {
                    Resource.success(response.body())
                } else {
                    Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            // Here the exception message takes priority, and the localized text is used only when
            // that message is null.
            override fun onFailure(call: Call<TicketResponse>, t: Throwable) {
                mutableResopnse.value = Resource.error(Error(t.message ?: FenrolixApplication.context?.getString(R.string.failed_conexion), 500))
            }

        })
        return mutableResopnse
    }
}
