/*
 * Reacts to a new destination position by starting a reverse-geocode lookup and attaching its
 * LiveData to addresDestinationDecode through AddressDestinationResultObserver; a null position
 * clears the decoded destination to empty.
 */
package com.fenroLix.view.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.fenroLix.datamodel.GeoResponse

import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters

class GeoReverseDestinationObserver(val modelView: MainModelView) : Observer<Position> {

    override fun onChanged(position: Position?) {

        position?.let {
            val geoCodeParameters = GeocodeReverseParameters(it)

            // geoCode holds the latest lookup, and the !! below relies on it having just been set.
            modelView.geoCode = modelView.geoRepository.geoCodeReverse(geoCodeParameters) as LiveData<Resource<GeoResponse>>
            modelView.addresDestinationDecode.addSource(modelView.geoCode!!,
                AddressDestinationResultObserver(this))
        } ?: run {
            modelView.addresDestinationDecode.value = Resource.empty()
        }

    }
}
