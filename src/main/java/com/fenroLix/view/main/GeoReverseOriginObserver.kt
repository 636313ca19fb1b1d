/*
 * Reacts to a new origin position by starting a reverse-geocode lookup, keeping it in
 * geoCodeOrigin and attaching it to addresOriginDecode through AddressOriginResultObserver, which
 * later detaches it through that field.
 */
package com.fenroLix.view.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.fenroLix.datamodel.GeoResponse

import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters

class GeoReverseOriginObserver(val modelView: MainModelView) : Observer<Position> {

    override fun onChanged(position: Position?) {

        // Unlike the destination observer, a null position changes nothing here.
        position?.let {
            val geoCodeParameters = GeocodeReverseParameters(it)

            modelView.geoCodeOrigin = modelView.geoRepository.geoCodeReverse(geoCodeParameters) as LiveData<Resource<GeoResponse>>
            modelView.addresOriginDecode.addSource(modelView.geoCodeOrigin!!,
                AddressOriginResultObserver(this))
        }
    }
}
