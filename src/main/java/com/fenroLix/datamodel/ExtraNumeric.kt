/*
 * Parcelable label and float amount of an extra, written and read field by field so it can be
 * passed between screens.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

/**
 * An extra amount of a service, with its label.
 */
data class ExtraNumeric(val label: String?, val value: Float) : Parcelable {

    /**
     * Writes a string, then a float; createFromParcel must read a string, then a float, in exactly
     * this order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeFloat(value)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ExtraNumeric> {
        override fun createFromParcel(parcel: Parcel) = ExtraNumeric(parcel.readString(), parcel.readFloat())
        override fun newArray(size: Int): Array<ExtraNumeric?> = arrayOfNulls(size)
    }
}
