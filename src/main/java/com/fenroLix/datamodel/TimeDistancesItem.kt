/*
 * Holds a nullable time and distance pair as a Parcelable so it can pass between Android
 * components. writeToParcel writes time, then distance, and the nested Creator reads them back in
 * that same order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

data class TimeDistancesItem(val time: String?,
                             val distance: String?): Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
       parcel.writeString(time)
        parcel.writeString(distance)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeDistancesItem> = Creator()
    }
    class Creator: Parcelable.Creator<TimeDistancesItem> {
        override fun createFromParcel(parcel: Parcel): TimeDistancesItem {
            // The reads must keep the write order, time first, or the two values come back
            // swapped.
            return TimeDistancesItem(parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<TimeDistancesItem?> {
            return  arrayOfNulls(size)
        }

    }


}
