package com.fenroLix.utils

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

object PermissionUtil {

    /**
     * True when either the GPS or the network location provider is on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * True only when every permission is granted; a null context has none.
     */
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean {
        if (context == null) return false
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * True only for a non-empty result where every permission was granted; an empty result means
     * the request was cancelled.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean {
        return grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    }
}
