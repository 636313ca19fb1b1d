/*
 * Receives the last location fetched after a my-location tap and caches it on the activity. It
 * then acts on it the way MyLocationClickListener does with a cached fix: origin-selection mode
 * moves the selected position, and any other mode animates the camera there at zoom 17.
 */
package com.fenroLix.view.main

import android.location.Location
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

class MyLocationSuccessListener(private val listener: MyLocationClickListener) : OnSuccessListener<Location> {

    override fun onSuccess(location: Location?) {
        // With no cached fix yet the task succeeds with null: there is nothing to store or show.
        if (location == null) return
        // The fix is cached so that a later tap without permissions can still use it.
        listener.activity.mLastKnownLocation = location
        val status = listener.activity.modelView.getSelectionMode().value
        if ( status == SELECIONMODE_ORIGIN) {
            listener.activity.updatePosition(location.latitude, location.longitude)
        } else{
            listener.activity.mMap?.animateCamera(
                CameraUpdateFactory
                    .newLatLngZoom(
                        LatLng(location.latitude,
                            location.longitude
                        ),
                        17f
                    )
            )
        }

    }
}
