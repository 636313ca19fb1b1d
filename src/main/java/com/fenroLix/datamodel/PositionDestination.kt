package com.fenroLix.datamodel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Coordinates of a service's destination, sent as "destination" of POST /services.
 */
@Parcelize
data class PositionDestination(
    @SerializedName("latitude")
    val latitude: Double?,
    @SerializedName("longitude")
    val longitude: Double?
) : Parcelable
