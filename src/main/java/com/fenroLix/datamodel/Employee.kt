/*
 * Parcelable holder of an employee's id and name, so it can be passed in intents and bundles.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

/**
 * The employee a company client acts as.
 */
data class Employee(val id: String?, val name: String?) : Parcelable {

    /**
     * Writes id, then name; createFromParcel reads them back in this same order, so the two must
     * change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Employee> {
        override fun createFromParcel(parcel: Parcel) = Employee(parcel.readString(), parcel.readString())
        override fun newArray(size: Int): Array<Employee?> = arrayOfNulls(size)
    }
}
