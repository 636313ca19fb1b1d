/*
 * Parcelable pair of coordinates, either of which may be null.
 */
package com.fenroLix.datamodel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the parcel code from the two constructor fields.
 */
@Parcelize
data class Position(
    @SerializedName("latitude")
    val latitude: Double?,
    @SerializedName("longitude")
    val longitude: Double?
) : Parcelable
