/*
 * Stores a latitude and longitude pair mapped from the JSON keys "lat" and "lng". It is written to
 * a Parcel as two doubles, latitude first.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class MapsLocation(@SerializedName("lat") val latitude : Double, @SerializedName("lng") val longitude : Double) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapsLocation> {
        override fun createFromParcel(parcel: Parcel): MapsLocation {
            // Kotlin evaluates arguments left to right, so the first double read becomes latitude,
            // which matches the write order.
            return MapsLocation(parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<MapsLocation?> {
            return arrayOfNulls(size)
        }
    }

}
