/*
 * Holds a rectangle given by its northeast and southwest corners, read from the JSON keys of the
 * same names. It is written to a Parcel as the two corners in a fixed order.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Bound(@SerializedName("northeast") val northeast : MapsLocation,
            @SerializedName("southwest") val southwest : MapsLocation) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Northeast goes first because createFromParcel reads the two corners by position: the
        // first MapsLocation read becomes northeast.
        northeast.writeToParcel(parcel, 0)
        southwest.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Bound> {
        override fun createFromParcel(parcel: Parcel): Bound {
            return Bound(MapsLocation.createFromParcel(parcel),
                    MapsLocation.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Bound?> {
            return arrayOfNulls(size)
        }
    }

}
