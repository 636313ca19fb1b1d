/*
 * Tracks one location and the current service context for the payment-methods screen, and turns
 * them into repository requests. initExtras and initLocation fill lastLocation from a service
 * origin, an origin address or the device. paymentsAvailables reloads whenever that location
 * changes, while paymentsToAdd and the add, delete and set-default calls read its current value
 * once. Each request uses the service's agrupationId, or UtilsFunction.getPermalink() when there
 * is none.
 */
package com.fenroLix.view.paymentMethods

import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.PaymentsRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.utils.UtilsFunction
import com.google.android.gms.maps.model.LatLng

class PaymentsMethodModelView : ViewModel() {
    val paymentRepository = PaymentsRepository()
    private var lastLocation : MutableLiveData<LatLng> = MutableLiveData()
    private var serviceApplication : ServiceApplication? = null
    /**
     * Each read builds a new switchMap. Nothing is fetched until lastLocation holds a value and
     * the result is observed, and every later location runs getPaymentsForCustomer again.
     */
    val paymentsAvailables : LiveData<Resource<PaymentsAvailableForCustomer>>
        get() = Transformations.switchMap(lastLocation){ location ->
            val agrupation = serviceApplication?.agrupationId?: UtilsFunction.getPermalink()
            paymentRepository.getPaymentsForCustomer(agrupation,location?.latitude.toString(),location?.longitude.toString(), false)
        }


    fun initLocation(entity: Location?) {
        // The device position is taken only when initExtras has stored no service, so a loaded
        // service keeps its own origin. A null location is ignored.
        if (entity != null && serviceApplication == null) {
            lastLocation.value = LatLng(entity.latitude,entity.longitude)
        }
    }

    val paymentsToAdd: LiveData<Resource<PaymentsAvailable>>
        get() {
            val agrupation = serviceApplication?.agrupationId?: UtilsFunction.getPermalink()
            // Reads lastLocation once per access; when no location has been set, Kotlin turns both
            // coordinates into the text "null".
            return paymentRepository.getPaymentsAvailable(agrupation,lastLocation.value?.latitude.toString(),lastLocation.value?.longitude.toString())
        }

    fun setMethodPaymentDefault(selected : Payment): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val agrupation = serviceApplication?.agrupationId?: UtilsFunction.getPermalink()
        return paymentRepository.setDefaultPaymentMethod(selected,agrupation,lastLocation.value?.latitude.toString(),lastLocation.value?.longitude.toString())
    }

    fun deleteMethodPaymentDefault(selected : Payment): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val agrupation = serviceApplication?.agrupationId?: UtilsFunction.getPermalink()
        return paymentRepository.deleteDefaultPaymentMethod(selected,agrupation,lastLocation.value?.latitude.toString(),lastLocation.value?.longitude.toString())

    }

    fun addMethodPaymentDefault(selected : Payment): LiveData<Resource<PaymentsAvailableForCustomer>> {
        val agrupation = serviceApplication?.agrupationId?: UtilsFunction.getPermalink()
        return paymentRepository.addPaymentMethod(selected,agrupation,lastLocation.value?.latitude.toString(),lastLocation.value?.longitude.toString())
    }

    fun initExtras(extras: Bundle?) {
        extras?.let{
            // Assigned even when the key is absent, which leaves serviceApplication null for this
            // bundle.
            serviceApplication = extras.getParcelable("service_application")
            serviceApplication?.let {
                serviceApplication?.originDirection?.let{
                    if(!TextUtils.isEmpty(serviceApplication!!.originDirection!!.latitude)){
                        lastLocation.value = LatLng(serviceApplication!!.originDirection!!.latitude!!.toDouble(),serviceApplication!!.originDirection!!.longitude!!.toDouble())
                        return
                    }
                }
            }
            // Reached when there is no service or its origin has an empty latitude; an address
            // with a null latitude leaves lastLocation unchanged.
            extras.getParcelable<Address>("extra_origin")?.let{ origin ->
                if(origin.latitude != null) {
                    lastLocation.value = LatLng(origin.latitude.toDouble(), origin.longitude!!.toDouble())
                }
            }
        }
    }
}
