/*
 * Parcelable holder of a card's expiry month and year, both kept as text, so they can be passed
 * between screens.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

/**
 * Expiry month and year of a stored card.
 */
data class ExpirationDate(val month: String?, val year: String?) : Parcelable {

    /**
     * Writes month, then year; createFromParcel reads in the same order, so any new field must be
     * added at the same place in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(month)
        parcel.writeString(year)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ExpirationDate> {
        override fun createFromParcel(parcel: Parcel) = ExpirationDate(parcel.readString(), parcel.readString())
        override fun newArray(size: Int): Array<ExpirationDate?> = arrayOfNulls(size)
    }
}
