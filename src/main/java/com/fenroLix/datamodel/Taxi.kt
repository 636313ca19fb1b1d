/*
 * Holds one taxi decoded by Gson from JSON and lets it cross Android component boundaries as a
 * Parcelable. writeToParcel writes the thirteen properties in constructor order, and
 * CREATOR.createFromParcel reads them back in that same order. Adding, removing or reordering a
 * property therefore means changing both methods together. The rating may arrive under either the
 * "rate" or the "rating" JSON key.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Taxi(
    @SerializedName("permalink")
    val permalink: String?,
    @SerializedName("name")
    val name: String?,
    val avatar: String?,
    val license: String?,
    @SerializedName("latitude")
    val latitude: String?,
    @SerializedName("longitude")
    val longitude: String?,
    @SerializedName("model")
    val model: String?,
    @SerializedName("distance")
    val distance: String?,
    @SerializedName("time")
    val time: String?,
    val plate: String?,
    val telephone: String?,
    @SerializedName(value = "rate", alternate = ["rating"])
    val rating: Double?,
    @SerializedName("extra_options_description")
    val extraOptionsDescription: String?
): Parcelable {
    /**
     * Gives a Taxi with every property null.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(permalink)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeString(license)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeString(model)
        parcel.writeString(distance)
        parcel.writeString(time)
        parcel.writeString(plate)
        parcel.writeString(telephone)
        // A presence flag precedes the nullable rating
        if (rating != null) {
            // Example: a rating of 4.5 writes 1 and then 4.5, while null writes only 0, so the
            // reader must test the flag before reading a double.
            parcel.writeInt(1)
            parcel.writeDouble(rating)
        } else {
            parcel.writeInt(0)
        }
        // Written last, so it must also stay the last read in createFromParcel.
        parcel.writeString(extraOptionsDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild Taxi objects.
     */
    companion object CREATOR : Parcelable.Creator<Taxi> {
        override fun createFromParcel(parcel: Parcel): Taxi {
            // Kotlin evaluates arguments left to right, so each read lines up with its matching
            // write.
            return Taxi(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readDouble() else null,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Taxi?> {
            return arrayOfNulls(size)
        }
    }
}
