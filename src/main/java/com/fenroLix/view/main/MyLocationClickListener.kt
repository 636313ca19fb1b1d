/*
 * Handles a tap on the my-location control by flagging it on the activity, then either asks the
 * fused location client for the last location, which MyLocationSuccessListener handles, or falls
 * back to the activity's cached mLastKnownLocation. In both paths, origin-selection mode moves the
 * selected position, while any other mode only animates the map camera.
 */
package com.fenroLix.view.main

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import androidx.core.app.ActivityCompat
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng

class MyLocationClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.isMyLocationSelected = true
        // Both fine and coarse permission must be granted; if either is missing, the cached
        // location is used instead.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            activity.fusedLocationClient
                .lastLocation
                .addOnSuccessListener(MyLocationSuccessListener(this))
        } else {
            val latitude: Double? = activity.mLastKnownLocation?.latitude
            val longitude: Double? = activity.mLastKnownLocation?.longitude

            if (latitude != null && longitude != null) {
                val status = activity.modelView.getSelectionMode().value
                if ( status == SELECIONMODE_ORIGIN) {
                    activity.updatePosition(latitude, longitude)
                }
                else {
                    // mMap may be null, in which case the camera does not move.
                    activity.mMap?.animateCamera(
                        CameraUpdateFactory
                            .newLatLngZoom(
                                LatLng(latitude, longitude),
                                17f
                            )
                    )
                }


            }
        }
    }
}
