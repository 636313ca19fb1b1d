/*
 * Bundles the optional travel and to-passenger time and distance items from JSON, and makes them
 * Parcelable by nesting each item's own parcel form inside this one. Writing and reading both
 * handle travel first, then toPassenger, so the two methods must keep that order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class TimeDistances(
        @SerializedName("travel")
        val travel: TimeDistancesItem?,
        @SerializedName("to_passenger")
        val toPassenger: TimeDistancesItem?
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each nullable item is preceded by a presence flag
        if (travel != null) {
            parcel.writeInt(1)
            // The item writes its fields directly into this parcel, so createFromParcel must read
            // them right after the flag.
            travel.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (toPassenger != null) {
            parcel.writeInt(1)
            toPassenger.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TimeDistances> {
        override fun createFromParcel(parcel: Parcel): TimeDistances {
            // Example: a null travel and a set toPassenger write 0, then 1 and the item data;
            // reading 0 yields null, and the following 1 triggers the item read.
            return TimeDistances(
                if (parcel.readInt() != 0) TimeDistancesItem.CREATOR.createFromParcel(parcel) as TimeDistancesItem else null,
                if (parcel.readInt() != 0) TimeDistancesItem.CREATOR.createFromParcel(parcel) as TimeDistancesItem else null)
        }

        override fun newArray(size: Int): Array<TimeDistances?> {
            return arrayOfNulls(size)
        }
    }
}
