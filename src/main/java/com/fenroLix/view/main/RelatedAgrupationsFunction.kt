/*
 * An identity mapping: apply hands back the same resource it receives, so whatever it maps passes
 * through unchanged.
 */
package com.fenroLix.view.main

import androidx.arch.core.util.Function

import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Resource

object RelatedAgrupationsFunction : Function<Resource<ArrayList<Agrupation>>, Resource<ArrayList<Agrupation>>> {
    override fun apply(resource: Resource<ArrayList<Agrupation>>): Resource<ArrayList<Agrupation>> {

        return resource
    }
}
