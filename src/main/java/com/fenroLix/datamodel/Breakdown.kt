/*
 * Carries one breakdown entry, which Gson fills from JSON keys and Android passes between
 * components as a Parcelable. The writer and CREATOR handle label, value, key and numeric in that
 * same order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Breakdown(
        @SerializedName("label")
        val label: String?,
        @SerializedName("value")
        val value: String,
        @SerializedName("key")
        val key: String?,
        @SerializedName("numeric")
        val numeric: Float?
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeString(value)
        parcel.writeString(key)
        // A nullable float has no direct parcel form, so an int flag comes first: 2.5f writes 1
        // then 2.5f, and null writes only 0.
        if (numeric != null) {
            parcel.writeInt(1)
            parcel.writeFloat(numeric)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Breakdown> {
        override fun createFromParcel(parcel: Parcel): Breakdown {
            return Breakdown(
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    if (parcel.readInt()!=0) parcel.readFloat() else null
            )
        }

        override fun newArray(size: Int): Array<Breakdown?> {
            return arrayOfNulls(size)
        }
    }
}
