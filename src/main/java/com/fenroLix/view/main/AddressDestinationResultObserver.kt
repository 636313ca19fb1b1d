/*
 * Receives the reverse-geocode result that GeoReverseDestinationObserver attached to
 * addresDestinationDecode and publishes the destination address from it, or an empty resource when
 * nothing usable came back.
 */
package com.fenroLix.view.main

import androidx.lifecycle.Observer

import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.Resource

class AddressDestinationResultObserver(val outer: GeoReverseDestinationObserver) : Observer<Resource<GeoResponse>?> {
    override fun onChanged(resourceGeo: Resource<GeoResponse>?) {

        val geoResponse = resourceGeo?.data
        if (resourceGeo?.status == Resource.Status.SUCCESS &&
            geoResponse != null) {

            if (geoResponse.arryAddress.size > 0) {
                outer.modelView.addresDestinationDecode.value =
                    Resource.success(geoResponse.arryAddress[0])

                // The published value and the search options both take only the first address in
                // the list.
                outer.modelView.searchOptionsModel.addresDestination = geoResponse.arryAddress[0]

            } else {
                outer.modelView.addresDestinationDecode.value = Resource.empty()
            }
        } else {
            outer.modelView.addresDestinationDecode.value = Resource.empty()
        }
    }
}
