/*
 * FareResponse wraps the distance and time strings, plus an optional Fare, from a fare lookup. It
 * parcels them in the order distance, time, then a presence flag followed by the nested Fare.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class FareResponse(

    @SerializedName("distance") var distance: String? = "",
    @SerializedName("time") var time: String? = "",
    @SerializedName("fare") var fare: Fare?
) : Parcelable {
    /**
     * The defaults of "" apply only to Kotlin calls that omit those arguments. Here the values
     * read from the Parcel, including null, are passed straight through.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        if (source.readInt() != 0) Fare.CREATOR.createFromParcel(source) else null
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(distance)
            writeString(time)
            // Copying the var property into a local lets the compiler treat it as non-null inside
            // the if.
            val fare = fare
            if (fare != null) {
                writeInt(1)
                fare.writeToParcel(this, 0)
            } else {
                writeInt(0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FareResponse> = object : Parcelable.Creator<FareResponse> {
            override fun createFromParcel(source: Parcel): FareResponse = FareResponse(source)
            override fun newArray(size: Int): Array<FareResponse?> = arrayOfNulls(size)
        }
    }
}
