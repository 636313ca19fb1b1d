/*
 * Handles one status reply for the service in progress: a rawStatus of 3 triggers confirmService,
 * then the reply is published to serviceInProcess and its source is detached, so each request is
 * heard once.
 */
package com.fenroLix.view.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

class ServiceStatusResultObserver(val outer: ServiceStatusRunnable,
                                      private val statusServiceT: LiveData<Resource<Service>
        >) : Observer<Resource<Service>?>{
    override fun onChanged(serviceResource: Resource<Service>?) {
        serviceResource?.let {
            serviceResource.data?.let {
                if ((it.rawStatus == 3))  {
                    outer.modelView.confirmService()
                }
            }

        }
        outer.modelView.serviceInProcess?.value = serviceResource

        // Because the source is detached here, a later run must add a new source.
        outer.modelView.serviceInProcess!!.removeSource(statusServiceT)
    }

}
