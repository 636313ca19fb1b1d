package com.fenroLix.view.main

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class PlatformInformation(private val context: Context) {

    /**
     * True only when Google Play services are installed and usable on the device.
     */
    val isGooglePlayServicesAvailable: Boolean
        get() = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
