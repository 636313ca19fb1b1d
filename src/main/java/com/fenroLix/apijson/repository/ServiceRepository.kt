/*
 * Wraps service endpoints of ApiServiceConexion.apiService in methods that start an asynchronous
 * Retrofit call and return a LiveData for its single outcome. Every method creates a fresh
 * MutableLiveData, enqueues the call and returns at once, before any value is set. The callback
 * later stores Resource.success with the body, or Resource.error with an Error holding a message
 * and a code. HTTP failures take their message from ErrorUtils.validateError and their code from
 * the status, while transport failures get a localized text and the fixed code 500. No state is
 * kept between calls, so each invocation sends its own request.
 */
package com.fenroLix.apijson.repository

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.maps.PositionsResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds no fields, so methods are independent; each call makes a new request and a new LiveData
 * that receives at most one value.
 */
class ServiceRepository {
    /**
     * Fetches the list of services in process; the returned LiveData stays empty until the
     * response or the failure arrives.
     */
    fun getServiceInProcessList(): LiveData<Resource<List<Service>>> {
        val data = MutableLiveData<Resource<List<Service>>>()
        // If apiService is null the call is never made and the LiveData is never given a value, so
        // observers wait with nothing to receive; the same holds for every method below.
        ApiServiceConexion.apiService?.serviceInProcessList()?.enqueue(object:
            Callback<List<Service>> {
            override fun onResponse(
                call: Call<List<Service>>,
                response: Response<List<Service>>
            ) {
                // A 2xx status alone is not enough: a successful response with a null body, such
                // as 204 No Content, falls to the error branch, so the !! below never meets null.
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    // The message comes from ErrorUtils.validateError given the response and the
                    // text "No servie"; the code is the real HTTP status, e.g. 404, or 204 for an
                    // empty 2xx.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "No servie"), response.code()))
                }
            }

            // Runs when no usable HTTP response exists, such as no connectivity, a timeout or a
            // body that cannot be converted, so there is no status code to report.
            override fun onFailure(call: Call<List<Service>>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                // Uses the failed_conexion string when the application context is set; otherwise
                // uses the throwable's message, which becomes the text "null" when that message is
                // null, because toString is called on a nullable String.
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                // 500 is a fixed code, not one received from the server, so observers cannot tell
                // a transport failure from a real HTTP 500 by code alone.
                data.value = Resource.error(Error(message, 500))
            }
        })
        // Returned before the callback runs; assigning value requires the main thread, so this
        // relies on Retrofit delivering callbacks there.
        return data
    }

    /**
     * Asks for the single service currently in progress, with the same success and error rules as
     * the list request and "Error" as the text given to validateError.
     */
    fun getServiceInProgress(): LiveData<Resource<Service>> {
        val data = MutableLiveData<Resource<Service>>()
        ApiServiceConexion.apiService?.seviceInProgress()?.enqueue(object:
            Callback<Service> {
            override fun onResponse(
                call: Call<Service>,
                response: Response<Service>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Sends the ServiceApplication as the createService request and publishes the Service the
     * server returns.
     */
    fun setNewService(serviceApplication: ServiceApplication): LiveData<Resource<Service>> {
        val data = MutableLiveData<Resource<Service>>()
        ApiServiceConexion.apiService?.createService(serviceApplication)?.enqueue(object:
            Callback<Service> {
            override fun onResponse(
                call: Call<Service>,
                response: Response<Service>
            ) {
                // Logs the request body object under the tag "+call" on every response, successful
                // or not, before the result is examined.
                Log.d("+call", "B" + call.request().body())
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response,"Error"), response.code()))

                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Looks up one service by id; idService is forwarded unchanged, so an empty string still
     * triggers a request.
     */
    fun getServiceStatus(idService: String) : LiveData<Resource<Service>> {
        val data = MutableLiveData<Resource<Service>>()
        ApiServiceConexion.apiService?.serviceStatus(idService)?.enqueue(object:
            Callback<Service> {
            override fun onResponse(
                call: Call<Service>,
                response: Response<Service>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Unlike the other methods, idService may be null; then no request is sent and the returned
     * LiveData never receives a value, so observers get no callback.
     */
    fun cancelService(idService: String?, reasonKey: String): LiveData<Resource<ServiceCacelated>> {
        val data = MutableLiveData<Resource<ServiceCacelated>>()
        // The null check guards only the enqueue; the LiveData is created and returned in both
        // cases.
        if (idService != null) ApiServiceConexion.apiService?.cancelService(idService, reasonKey)?.enqueue(object:
            Callback<ServiceCacelated> {
            override fun onResponse(
                call: Call<ServiceCacelated>,
                response: Response<ServiceCacelated>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ServiceCacelated>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Confirms the service with the given id and publishes the Service from the response.
     */
    fun confirmService(idService: String) : LiveData<Resource<Service>> {
        val data = MutableLiveData<Resource<Service>>()
        ApiServiceConexion.apiService?.confirmService(idService)?.enqueue(object:
            Callback<Service> {
            override fun onResponse(
                call: Call<Service>,
                response: Response<Service>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Service>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Calls the callTaxi endpoint for this service and publishes the Message it returns.
     */
    fun callTaxiUsingIVR(idService: String) : LiveData<Resource<Message>> {
        val data = MutableLiveData<Resource<Message>>()
        ApiServiceConexion.apiService?.callTaxi(idService)?.enqueue(object:
            Callback<Message> {
            override fun onResponse(
                call: Call<Message>,
                response: Response<Message>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response,"Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<Message>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Fetches the payment options for the given service.
     */
    fun getPaymentsAvailable(idService: String) : LiveData<Resource<PaymentsAvailable>> {
        val data = MutableLiveData<Resource<PaymentsAvailable>>()
        ApiServiceConexion.apiService?.getPaymentsAvailable(idService)?.enqueue(object:
            Callback<PaymentsAvailable> {
            override fun onResponse(
                call: Call<PaymentsAvailable>,
                response: Response<PaymentsAvailable>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response,"Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PaymentsAvailable>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Loads one page of service history; offset is a string forwarded unchanged to seviceList.
     */
    fun getServicesHistory(offset : String): LiveData<Resource<ArrayList<Service>>> {
        val data = MutableLiveData<Resource<ArrayList<Service>>>()
        // The page size passed to seviceList is fixed at 10; callers cannot change it through this
        // method.
        ApiServiceConexion.apiService?.seviceList(10, offset)?.enqueue(object:
            Callback<ArrayList<Service>> {
            override fun onResponse(
                call: Call<ArrayList<Service>>,
                response: Response<ArrayList<Service>>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ArrayList<Service>>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Fetches scheduled services as an ArrayList, like getServicesHistory but without paging
     * arguments.
     */
    fun getScheduleServices(): LiveData<Resource<ArrayList<Service>>> {
        val data = MutableLiveData<Resource<ArrayList<Service>>>()
        ApiServiceConexion.apiService?.scheduleServices()?.enqueue(object:
            Callback<ArrayList<Service>> {
            override fun onResponse(
                call: Call<ArrayList<Service>>,
                response: Response<ArrayList<Service>>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ArrayList<Service>>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Fetches the detail of one service as a ServiceDetail, a different type from the Service
     * returned by getServiceStatus.
     */
    fun getServiceStatusDetail(idService: String): LiveData<Resource<ServiceDetail>> {
        val data = MutableLiveData<Resource<ServiceDetail>>()
        ApiServiceConexion.apiService?.serviceDetail(idService)?.enqueue(object:
            Callback<ServiceDetail> {
            override fun onResponse(
                call: Call<ServiceDetail>,
                response: Response<ServiceDetail>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ServiceDetail>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }

    /**
     * Fetches position data for a service; since each call builds a new request and LiveData,
     * refreshing positions means calling this again and observing the new LiveData.
     */
    fun getPositions(idService: String): LiveData<Resource<PositionsResponse>> {
        val data = MutableLiveData<Resource<PositionsResponse>>()
        ApiServiceConexion.apiService?.getPositions(idService)?.enqueue(object:
            Callback<PositionsResponse> {
            override fun onResponse(
                call: Call<PositionsResponse>,
                response: Response<PositionsResponse>
            ) {
                if (response.isSuccessful && response.body() != null)
                    data.value = Resource.success(response.body()!!)
                else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "Error"), response.code()))
                }
            }

            override fun onFailure(call: Call<PositionsResponse>, t: Throwable) {
                val context: Context? = FenrolixApplication.context
                val message = context?.getString(R.string.failed_conexion)?: t.message.toString()
                // As in every failure handler here, the result is an error with code 500 and no
                // data, even if earlier calls for the same service succeeded.
                data.value = Resource.error(Error(message, 500))
            }
        })
        return data
    }
}
