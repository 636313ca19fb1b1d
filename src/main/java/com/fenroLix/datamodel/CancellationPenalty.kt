/*
 * Holds a cancellation penalty's amount and currency, which Gson reads from JSON and Android
 * passes as a Parcelable. Both fields may be null.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CancellationPenalty(
        @SerializedName("amount")
        val amount: String?,
        @SerializedName("currency")
        val currency: String?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(amount)
        parcel.writeString(currency)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CancellationPenalty> {
        /**
         * Reads the two strings in the order writeToParcel wrote them, amount first.
         */
        override fun createFromParcel(parcel: Parcel) = CancellationPenalty(parcel.readString(), parcel.readString())
        override fun newArray(size: Int): Array<CancellationPenalty?> = arrayOfNulls(size)
    }
}
