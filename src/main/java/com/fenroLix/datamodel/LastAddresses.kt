/*
 * Holds a previously used address and makes it Parcelable by hand, so that it can be written to
 * and rebuilt from a Parcel.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Passes TYPE_LAST_ADDRESS to Suggestion. Coordinates are kept as strings and may be null.
 */
data class LastAddresses(
    @SerializedName("name")
    val name: String?,
    @SerializedName("street")
    val street: String?,
    @SerializedName("locality")
    val locality: String?,
    @SerializedName("province")
    val province: String?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("latitude")
    val latitude: String?,
    @SerializedName("longitude")
    val longitude: String?
) : Suggestion(Suggestion.TYPE_LAST_ADDRESS), Parcelable {
    /**
     * Reads the seven strings in exactly the order writeToParcel writes them. If a field is added
     * or moved in only one of the two places, every later value shifts into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(street)
        parcel.writeString(locality)
        parcel.writeString(province)
        parcel.writeString(country)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
    }

    /**
     * Returns 0 because the object holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that it compiles to the static CREATOR field, which
     * Android's Parcel looks up reflectively when it unmarshals this class.
     */
    companion object CREATOR : Parcelable.Creator<LastAddresses> {
        override fun createFromParcel(parcel: Parcel): LastAddresses {
            return LastAddresses(parcel)
        }

        override fun newArray(size: Int): Array<LastAddresses?> {
            return arrayOfNulls(size)
        }
    }

}
