/*
 * Receives the reverse-geocode result that GeoReverseOriginObserver attached to addresOriginDecode
 * and publishes the first origin address, or an empty resource when the lookup failed or found
 * nothing.
 */
package com.fenroLix.view.main

import androidx.lifecycle.Observer

import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.Resource

class AddressOriginResultObserver(val outer: GeoReverseOriginObserver) : Observer<Resource<GeoResponse>?> {
    override fun onChanged(resourceGeo: Resource<GeoResponse>?) {

        val geoResponse = resourceGeo?.data
        if (resourceGeo?.status == Resource.Status.SUCCESS &&
            geoResponse != null ) {

            if (geoResponse.arryAddress.size > 0){
                outer.modelView.addresOriginDecode.value =
                    Resource.success(geoResponse.arryAddress[0])
                // Once an address arrives, the lookup is detached, so later emissions of that
                // source no longer reach addresOriginDecode; the empty branches keep it attached.
                outer.modelView.addresOriginDecode.removeSource(outer.modelView.geoCodeOrigin!!)

                outer.modelView.searchOptionsModel.addressOrigin = geoResponse.arryAddress[0]

            } else {
                outer.modelView.addresOriginDecode.value = Resource.empty()
            }
        } else {
            outer.modelView.addresOriginDecode.value = Resource.empty()
        }

    }
}
