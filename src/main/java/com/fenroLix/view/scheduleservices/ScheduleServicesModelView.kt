package com.fenroLix.view.scheduleservices

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.fenroLix.apijson.repository.MapsRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.UrlSigner

class ScheduleServicesModelView : ViewModel() {
    private val mapsRepository = MapsRepository()
    private val servicesRepository = ServiceRepository()
    var mediator = MediatorLiveData<ArrayList<Service>>()
    // The newest list received; a route reply for an older list publishes nothing.
    private var lastServices: ArrayList<Service>? = null

    // Get the scheduled services while the route of each one is calculated from the Maps API.
    // When a route is found it is set on its service, the mediator is updated with the list
    // and the route source is removed from the mediator.
    fun getScheduleServices(): LiveData<ArrayList<Service>> {
        val scheduleServices = servicesRepository.getScheduleServices()
        // Every emission returns the same mediator, so route sources from an earlier list stay
        // attached until they reply; those replies are dropped.
        return Transformations.switchMap(scheduleServices) { result ->
            val serviceCurrent = result.data
            lastServices = serviceCurrent
            // A list where no service has a destination latitude waits for no route reply.
            if (serviceCurrent.isNullOrEmpty() || serviceCurrent.none { it.destination?.latitude != null }) {
                mediator.value = serviceCurrent
            } else {
                serviceCurrent.forEach {
                    // Services without a destination latitude get no route request; they are
                    // published with the replies of the others.
                    if(it.destination?.latitude != null) {
                        val route = getRoute(it)
                        mediator.addSource(route) { responseRoute ->
                            if (serviceCurrent !== lastServices) {
                                mediator.removeSource(route)
                                return@addSource
                            }
                            if (responseRoute?.status == Resource.Status.SUCCESS) {
                                if (responseRoute.data != null) {
                                    // A ZERO_RESULTS reply leaves the route as it was, but the
                                    // list is still published below.
                                    if (responseRoute.data.status != "ZERO_RESULTS") {
                                        it.route = responseRoute.data
                                    }
                                }
                            }
                            // Don't empty the list that is about to be published again
                            if (mediator.value !== serviceCurrent) {
                                mediator.value?.clear()
                            }
                            // The same list is published again after every route reply, so
                            // observers see one update per service with a destination.
                            mediator.value = serviceCurrent
                            // Only the first reply of each route is handled; later values from
                            // that source are ignored.
                            mediator.removeSource(route)
                        }
                    }
                }
            }
            return@switchMap mediator
        }
    }

    var selectedScheduled = MutableLiveData<Service>()

    fun deleteService(id: String): LiveData<Resource<ServiceCacelated>> {
        return servicesRepository.cancelService(id, "")
    }

    fun getRoute(service: Service): LiveData<Resource<DirectionsResponse>> {
        // A null address or coordinate is written as "null" in the query.
        val origin = "${service.address?.latitude},${service.address?.longitude}"
        val destination = "${service.destination?.latitude},${service.destination?.longitude}"
        val url = MapsUtils.getUrlToSing(origin, destination)
        val signature: String = UrlSigner().signRequest(url)
        return mapsRepository.getRoute(origin, destination, signature) as LiveData<Resource<DirectionsResponse>>
    }

    fun getPaymentAvailable(idService: String): LiveData<Resource<PaymentsAvailable>> {
        return servicesRepository.getPaymentsAvailable(idService)
    }
}
