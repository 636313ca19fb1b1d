/*
 * Represents one step of a leg: its start and end points as android.location.Location values, plus
 * the step's polyline. Unlike the other types, the two locations are written with writeParcelable.
 * That call records their class, so readParcelable can rebuild them with the given class loader.
 */
package com.fenroLix.datamodel.maps

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Step(@SerializedName("start_location") private val startLocation : Location,
           @SerializedName("end_location") private val endLocation: Location,
           @SerializedName("polyline") private val polyline: OverviewPolyLine) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The locations are written before the polyline, which is the order createFromParcel
        // expects. The incoming flags pass through to them, while the polyline gets 0.
        parcel.writeParcelable(startLocation,flags)
        parcel.writeParcelable(endLocation, flags)
        polyline.writeToParcel(parcel,0)
    }

    companion object CREATOR : Parcelable.Creator<Step> {
        override fun createFromParcel(parcel: Parcel): Step {
            // Both reads use Step's class loader to resolve the Location class recorded by
            // writeParcelable.
            return Step(parcel.readParcelable(Step::class.java.classLoader)!!,
                    parcel.readParcelable(Step::class.java.classLoader)!!,
                    OverviewPolyLine.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Step?> {
            return arrayOfNulls(size)
        }
    }

}
