/*
 * Returns the received agrupation resource itself, with its status and data unchanged, so it acts
 * as an identity mapping.
 */
package com.fenroLix.view.main

import androidx.arch.core.util.Function

import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Resource

object RelatedAgrupationsWithScheduledFunction : Function<Resource<ArrayList<Agrupation>>, Resource<ArrayList<Agrupation>>> {
    override fun apply(resource: Resource<ArrayList<Agrupation>>): Resource<ArrayList<Agrupation>> {

        return resource
    }
}
