/*
 * Sends payment-method requests through the shared ApiServiceConexion service and reports each
 * outcome as a Resource inside a LiveData. Every method follows the same path. It creates its own
 * MutableLiveData and enqueues one asynchronous call. The callback then fills that LiveData with a
 * success, an error built from the HTTP response, or a connection-failure error. Two methods send
 * only an agrupation id and coordinates, the other three also send the selected Payment's id, and
 * four of the five expect PaymentsAvailableForCustomer back. No state is kept between calls, so
 * they need no particular order.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps the payment endpoints. Each method returns a new LiveData that holds no value until its
 * request finishes, so callers must observe the instance from each call. If apiService
 * returns null, no request is sent and that LiveData never emits.
 */
class PaymentsRepository {

    /**
     * The only method typed on PaymentsAvailable rather than PaymentsAvailableForCustomer. Its
     * three string arguments go to the service unchanged, with no parsing or validation here.
     */
    fun getPaymentsAvailable(agrupationId: String, lat: String, lng: String): LiveData<Resource<PaymentsAvailable>> {
        val paymentsData = MutableLiveData<Resource<PaymentsAvailable>>()

        ApiServiceConexion.apiService?.getPaymentsAvailableForAgrupation(
                agrupationId,
                lat,
                lng
        )?.enqueue(object : Callback<PaymentsAvailable> {
            override fun onResponse(call: Call<PaymentsAvailable>, response: Response<PaymentsAvailable>) {
                // Success needs both a 2xx status and a non-null body. For example, a 204 response
                // with no body is isSuccessful yet lands in the else branch and is reported as an
                // error with code 204. Assigning value directly requires this callback to run on
                // the main thread.
                if (response.isSuccessful && response.body() != null) {
                    paymentsData.value = Resource.success(response.body())

                } else {
                    val message = ErrorUtils.validateError(response, "Error")
                   
                    // The error carries the real HTTP status from response.code(), so an observer
                    // can tell a 401 from a 404. The onFailure path below cannot be told apart
                    // this way.
                    paymentsData.value = Resource.error(Error(message, response.code()))
                }

            }

            override fun onFailure(call: Call<PaymentsAvailable>, t: Throwable) {
                // Retrofit calls onFailure when no usable response arrives, such as a network
                // error or a body that fails to convert, so a fixed 500 is used. If the
                // application context is null, the throwable's message is shown instead, and a
                // null message becomes the text "null" through toString.
                paymentsData.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })

        return paymentsData
    }

    /**
     * isReload is passed to the service unchanged; nothing in this repository branches on it.
     * Result handling is identical to getPaymentsAvailable: success only with a 2xx status and a
     * body, the HTTP code kept on errors, and 500 on failure.
     */
    fun getPaymentsForCustomer(agrupationId: String, lat: String, lng: String, isReload: Boolean): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val paymentsData = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()

        ApiServiceConexion.apiService?.getPaymentsAvailableForCustomer(
                agrupationId,
                lat,
                lng,
                isReload
        )?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                if (response.isSuccessful && response.body() != null) {
                    paymentsData.value = Resource.success(response.body())

                } else {
                    val message = ErrorUtils.validateError(response, "Error")
                   
                    paymentsData.value = Resource.error(Error(message, response.code()))
                }

            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                paymentsData.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })

        return paymentsData
    }

    /**
     * Only selected.id is read from the Payment; its other fields are never sent.
     */
    fun setDefaultPaymentMethod(selected: Payment, agrupationId: String, lat: String, lng: String): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val paymentsData = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()

        ApiServiceConexion.apiService?.setDefaultPaymentMethod(
                selected.id,
                agrupationId,
                lat,
                lng
        )?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                // Same rule as the other methods: a successful status with an empty body is
                // reported as an error.
                if (response.isSuccessful && response.body() != null) {
                    paymentsData.value = Resource.success(response.body())

                } else {
                    val message = ErrorUtils.validateError(response, "Error")
                   
                    paymentsData.value = Resource.error(Error(message, response.code()))
                }

            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                // Same fixed 500 code and context-or-throwable message as every other failure path
                // in this class.
                paymentsData.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))

            }
        })

        return paymentsData
    }

    /**
     * Sends the same four values in the same order as setDefaultPaymentMethod, differing only in
     * the service method called.
     */
    fun deleteDefaultPaymentMethod(selected: Payment, agrupationId: String, lat: String, lng: String): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val paymentsData = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()

        ApiServiceConexion.apiService?.deleteDefaultPaymentMethod(
                selected.id,
                agrupationId,
                lat,
                lng
        )?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                if (response.isSuccessful && response.body() != null) {
                    paymentsData.value = Resource.success(response.body())

                } else {
                    val message = ErrorUtils.validateError(response, "Error")
                   
                    paymentsData.value = Resource.error(Error(message, response.code()))
                }

            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                paymentsData.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))

            }
        })

        return paymentsData
    }

    /**
     * Like the two methods above, only selected.id leaves the Payment, and the result is the same
     * type the other customer calls return.
     */
    fun addPaymentMethod(selected: Payment, agrupationId: String, lat: String, lng: String): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val paymentsData = MutableLiveData<Resource<PaymentsAvailableForCustomer>>()

        ApiServiceConexion.apiService?.addPaymentMethod(
                selected.id,
                agrupationId,
                lat,
                lng
        )?.enqueue(object : Callback<PaymentsAvailableForCustomer> {
            override fun onResponse(call: Call<PaymentsAvailableForCustomer>, response: Response<PaymentsAvailableForCustomer>) {
                // Identical callback handling to the methods above, so changing the success or
                // error rules means editing all five copies.
                if (response.isSuccessful && response.body() != null) {
                    paymentsData.value = Resource.success(response.body())

                } else {
                    val message = ErrorUtils.validateError(response, "Error")
                   
                    paymentsData.value = Resource.error(Error(message, response.code()))
                }

            }

            override fun onFailure(call: Call<PaymentsAvailableForCustomer>, t: Throwable) {
                paymentsData.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))

            }
        })

        return paymentsData
    }

}
