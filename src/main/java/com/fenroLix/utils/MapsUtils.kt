package com.fenroLix.utils

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.fenroLix.R
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.fenroLix.services.ServiceMaps
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil

object MapsUtils {

    private const val MAPS_CLIENT_ID = "YOUR_MAPS_CLIENT_ID"
    private const val BOUNDS_PADDING = 120
    private const val LINE_WIDTH = 10f

    /**
     * Fits the camera to the bounds, padded by a share of the map view when its size is known.
     */
    fun moveCamera(mapView: View?, map: GoogleMap?, bounds: LatLngBounds) {
        val padding = mapView?.width?.takeIf { it > 0 }?.let { minOf(it, mapView.height) / 6 } ?: BOUNDS_PADDING
        map?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
    }

    fun addPolyLine(map: GoogleMap?, mapView: View?, points: List<LatLng>) {
        val context = mapView?.context ?: return
        map?.addPolyline(line(context, points))
    }

    /**
     * The first route's overview line, or null without a route.
     */
    fun addPolyLine(context: Context, route: DirectionsResponse): PolylineOptions? {
        val encoded = route.routes.firstOrNull()?.overviewPolyline?.points ?: return null
        return line(context, PolyUtil.decode(encoded))
    }

    fun addPolyLine(context: Context, points: ArrayList<LatLng>): PolylineOptions? =
        if (points.isEmpty()) null else line(context, points)

    private fun line(context: Context, points: List<LatLng>) =
        PolylineOptions().addAll(points).color(ContextCompat.getColor(context, R.color.colorPrimary)).width(LINE_WIDTH)

    /**
     * The Directions request that UrlSigner signs; the same origin and destination go to getRoute.
     */
    fun getUrlToSing(origin: String, destination: String): String =
        "${ServiceMaps.url}json?origin=$origin&destination=$destination&mode=driving&client=$MAPS_CLIENT_ID"
}
