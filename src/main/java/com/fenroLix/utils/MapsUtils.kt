package com.fenroLix.utils

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.fenroLix.R
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil

object MapsUtils {

    private const val POLYLINE_WIDTH = 10f

    /**
     * Fits the bounds inside the map, keeping a margin of a tenth of the map view's smaller side.
     */
    fun moveCamera(mapView: View?, map: GoogleMap?, bounds: LatLngBounds) {
        val padding = Math.min(mapView?.width ?: 0, mapView?.height ?: 0) / 10
        map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding))
    }

    /**
     * The path and query that UrlSigner signs: the same request ServiceMaps sends for this origin
     * and destination ("lat,lng" texts).
     */
    fun getUrlToSing(origin: String, destination: String): String {
        return "/maps/api/directions/json?origin=$origin&destination=$destination&mode=driving&client=YOUR_MAPS_CLIENT_ID"
    }

    /**
     * Draws the points as one line on the map; fewer than two points draw nothing.
     */
    fun addPolyLine(map: GoogleMap?, mapView: View?, points: List<LatLng>) {
        val context = mapView?.context ?: return
        addPolyLine(context, points)?.let { map?.addPolyline(it) }
    }

    /**
     * The first route's overview polyline, decoded; null when the response has no route or line.
     */
    fun addPolyLine(context: Context, route: DirectionsResponse): PolylineOptions? {
        val encoded = route.routes.firstOrNull()?.overviewPolyline?.points
        if (encoded.isNullOrEmpty()) return null
        return addPolyLine(context, PolyUtil.decode(encoded))
    }

    fun addPolyLine(context: Context, points: List<LatLng>): PolylineOptions? {
        if (points.size < 2) return null
        return PolylineOptions()
            .addAll(points)
            .color(ContextCompat.getColor(context, R.color.colorPrimary))
            .width(POLYLINE_WIDTH)
    }
}
