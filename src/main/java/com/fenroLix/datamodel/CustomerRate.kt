/*
 * Holds a customer rating (rate, 0.0 by default) and an optional comment. They are parceled as a
 * float followed by a string, and the Parcel constructor must read them back in that same order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

class CustomerRate() :Parcelable {
    var rate = 0.0f
    var comment: String? = null

    constructor(parcel: Parcel) : this() {
        rate = parcel.readFloat()
        comment = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(rate)
        parcel.writeString(comment)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomerRate> {
        override fun createFromParcel(parcel: Parcel): CustomerRate {
            return CustomerRate(parcel)
        }

        override fun newArray(size: Int): Array<CustomerRate?> {
            return arrayOfNulls(size)
        }
    }
}
