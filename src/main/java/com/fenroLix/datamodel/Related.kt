/*
 * Parcelable holder of the related account's id and name, so it can be passed in intents and
 * bundles.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

/**
 * The account a client is related to.
 */
data class Related(val id: String?, val name: String?) : Parcelable {

    /**
     * Writes id, then name; createFromParcel reads in the same order, so both sides must change
     * together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Related> {
        override fun createFromParcel(parcel: Parcel) = Related(parcel.readString(), parcel.readString())
        override fun newArray(size: Int): Array<Related?> = arrayOfNulls(size)
    }
}
