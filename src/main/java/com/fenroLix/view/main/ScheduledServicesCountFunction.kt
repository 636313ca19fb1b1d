/*
 * Counts the services whose rawStatus is 13 in a successful resource, returning 0 for any other
 * status or missing data.
 */
package com.fenroLix.view.main

import androidx.arch.core.util.Function

import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

object ScheduledServicesCountFunction : Function<Resource<ArrayList<Service>>, Int> {
    override fun apply(resource: Resource<ArrayList<Service>>): Int {

        return if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
            // For example, statuses [13, 3, 13] give 2.
            resource.data.filter { it.rawStatus == 13 }.size
        } else {
            0
        }
    }
}
