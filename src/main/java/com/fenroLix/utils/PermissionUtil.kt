/*
 * Checks whether location is switched on and whether runtime permissions are granted, both before
 * a request and on its result.
 */
package com.fenroLix.utils

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

object PermissionUtil {

    fun isLocationEnabled(context: Context): Boolean {
        // With no LocationManager the answer is false; either the GPS provider or the network
        // provider being on counts as enabled.
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * True when every permission is granted.
     */
    fun hasPermissions(context: Context?, permissions: Array<String>): Boolean =
        context != null && permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * A vararg compiles to an array, so without its own JVM name this overload would clash with
     * the Array version it forwards to.
     */
    @JvmName("hasPermissionsVararg")
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean = hasPermissions(context, arrayOf(*permissions))

    /**
     * True when a permission request came back with every permission granted.
     */
    fun verifyPermissions(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
