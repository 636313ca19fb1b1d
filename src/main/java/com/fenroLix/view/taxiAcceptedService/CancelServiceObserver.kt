/*
 * Supplies one shared, stateless observer for cancellation results, whose callback takes no
 * action.
 */
package com.fenroLix.view.taxiAcceptedService

import androidx.lifecycle.Observer

import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ServiceCacelated

object CancelServiceObserver : Observer<Resource<ServiceCacelated>> {
    override fun onChanged(result: Resource<ServiceCacelated>?) {

    }
}
