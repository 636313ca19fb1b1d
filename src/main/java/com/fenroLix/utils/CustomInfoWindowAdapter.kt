/*
 * Supplies Google Maps marker info windows with a layout inflated from the activity. Returning
 * null from getInfoWindow keeps the default window frame and makes Maps call getInfoContents for
 * the inner view. That view shows the same fixed title and subtitle for every marker, since the
 * marker is not read.
 */
package com.fenroLix.utils

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.fenroLix.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class CustomInfoWindowAdapter(private val context: Activity) : GoogleMap.InfoWindowAdapter {

    // Defines the contents of the InfoWindow
    override fun getInfoContents(marker: Marker): View {
        // Inflated with a null parent, so the layout's root layout params are not applied.
        val infoWindow                  =   context.layoutInflater.inflate(R.layout.layout_custom_info_window, null)
        val tv_title : TextView         = infoWindow.findViewById<View>(R.id.tv_title) as TextView
        val tv_subtitle : TextView      = infoWindow.findViewById<View>(R.id.tv_subtitle) as TextView

        tv_title.text   =   "hola caracola "
        tv_subtitle.text   =   " esto mola yea"

        return infoWindow
    }

    override fun getInfoWindow(marker: Marker): View? {
       return null

    }
}
