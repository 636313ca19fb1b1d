/*
 * Holds the state of the service history screens and hands out repository LiveData for history
 * pages, payment options, positions, details, status and ratings. setExtras must run before
 * isShowDetailService. The id that setExtras stores decides whether isShowDetailService returns a
 * live status request or an already-empty result. The selected service and the update flag are
 * kept here as LiveData, and updateService and update refresh them.
 */
package com.fenroLix.view.servicesHistory

import android.os.Bundle
import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.RatingRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.maps.PositionsResponse

class ServiceHistoryModelView : ViewModel() {

    private val serviceRepository: ServiceRepository = ServiceRepository()
    private val servicesRepository: ServiceRepository = ServiceRepository()
    var selectedService = MutableLiveData<Service>()
    /**
     * Set only by setExtras from the "id" extra. It stays null when the screen is opened without
     * one.
     */
    var idExtraPayService: String? = null
    var isPayNow: Boolean = false
    var isPayProcess: Boolean= false
    private val isUpdateInfo = MutableLiveData<Boolean>()

    fun getServiceList(offset: String): LiveData<Resource<ArrayList<Service>>> {
        return servicesRepository.getServicesHistory(offset)
    }

    fun getPaymentAvailable(idService: String): LiveData<Resource<PaymentsAvailable>> {
        return serviceRepository.getPaymentsAvailable(idService)
    }

    /**
     * Any non-null "id" value is turned into text with toString, so an Int extra 42 becomes "42".
     * isPayNow is set only when "id" is present and "action" equals "pay", and nothing here resets
     * it to false.
     */
    fun setExtras(extras: Bundle?) {
        if (extras?.get("id") != null) {
            idExtraPayService = extras.get("id").toString()
            if (extras?.get("action") == "pay")
                isPayNow = true
        }
    }

    /**
     * With a stored id, returns the repository's status request for it. Otherwise it returns
     * LiveData whose value is already Resource.empty(), so an observer gets an empty result at
     * once.
     */
    fun isShowDetailService(): LiveData<Resource<Service>> {
        val liveData = MutableLiveData<Resource<Service>>()
        idExtraPayService?.let {
            return servicesRepository.getServiceStatus(idExtraPayService!!)
        }
        liveData.value = Resource.empty()
        return liveData
    }

    fun getPositions(idService: String): LiveData<Resource<PositionsResponse>> {
        return serviceRepository.getPositions(idService)
    }

    fun sendRating(rate: Int, service: Service): LiveData<Resource<Message>> {
        return RatingRepository().setRating(service, rate)
    }

    /**
     * Throws if no service has been selected, because of the !! on its id. The mapping runs only
     * while the returned LiveData is observed. Each result carrying data replaces selectedService,
     * and the Resource is passed on unchanged.
     */
    fun updateService(): LiveData<Resource<Service>> {
        return Transformations.map(servicesRepository.getServiceStatus(selectedService.value?.id!!), Function { input ->
            input?.let {
                it.data?.let {
                    selectedService.value = it
                }

            }
            return@Function input
        })

    }

    fun setSelectedService(service: Service) {
        selectedService.value = service
    }

    /**
     * Read-only view of the flag; writes go through update.
     */
    fun isUpdateInfo(): LiveData<Boolean> {
        return isUpdateInfo
    }

    fun update(isUpdate: Boolean) {
        isUpdateInfo.value = isUpdate
    }

    fun getServiceDetail(id: String): LiveData<Resource<ServiceDetail>>{
        return serviceRepository.getServiceStatusDetail(id)
    }
}
