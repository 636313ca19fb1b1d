/*
 * Wraps a polyline's encoded points string, which may be null, and writes it to a Parcel as a
 * single string.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class OverviewPolyLine(@SerializedName("points") val points : String? = null): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(points)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<OverviewPolyLine> {
        override fun createFromParcel(parcel: Parcel): OverviewPolyLine {
            // readString gives back null when null was written, so a missing points value survives
            // the round trip.
            return OverviewPolyLine(parcel.readString())
        }

        override fun newArray(size: Int): Array<OverviewPolyLine?> {
            return arrayOfNulls(size)
        }
    }

}
