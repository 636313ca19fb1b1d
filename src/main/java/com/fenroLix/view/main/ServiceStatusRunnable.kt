/*
 * Requests the current status of the service held in serviceStatus when that value is a success
 * with data. It attaches the reply to serviceInProcess through ServiceStatusResultObserver, which
 * removes it after its first value.
 */
package com.fenroLix.view.main

import androidx.lifecycle.LiveData

import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

class ServiceStatusRunnable(val modelView: MainModelView) : Runnable {
    override fun run() {

        var service: Service? = modelView.serviceStatus?.value?.data

        if (modelView.serviceStatus != null && modelView.serviceStatus?.value?.status ==
            Resource.Status.SUCCESS && service != null) {

            var statusServiceT: LiveData<Resource<Service>> =
                modelView.serviceRepository.getServiceStatus(service.id!!)

            modelView.serviceInProcess?.addSource(statusServiceT,
                ServiceStatusResultObserver(this, statusServiceT)
            )
        }
    }
}
