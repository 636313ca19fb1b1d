/*
 * Holds an address that Gson fills from Spanish or English keys and that Android can pass between
 * components as a Parcelable, typed as a Suggestion of TYPE_SUGGESTION. writeToParcel and the
 * Parcel constructor move its twelve nullable strings in one fixed order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson writes each field under the first name given and, when reading, also accepts the alternate;
 * extra has no annotation, so it maps to the key extra.
 */
data class Address(
    @SerializedName(
        "nombre",
        alternate = ["name"]
    ) val name: String? = null,
    @SerializedName(
        "numero",
        alternate = ["number"]
    ) val number: String? = null,
    @SerializedName(
        "piso",
        alternate = ["floor"]
    ) val floor: String? = null,
    @SerializedName(
        "calle",
        alternate = ["street"]
    ) var street: String? = null,
    @SerializedName(
        "localidad",
        alternate = ["locality"]
    ) val locality: String? = null,
    @SerializedName(
        "provincia",
        alternate = ["province"]
    ) val province: String? = null,
    @SerializedName(
        "pais",
        alternate = ["country"]
    ) val country: String? = null,
    @SerializedName(
        "datos_extra",
        alternate = ["extra_data"]
    ) var extraData: String? = null,
    @SerializedName(
        "latitud",
        alternate = ["latitude"]

    ) val latitude: String? = null,
    @SerializedName(
        "longitud",
        alternate = ["longitude"]
    ) val longitude: String? = null,
    val extra: String? = null,
    @SerializedName("location_id")
    val locationId: String? = null
) : Suggestion(Suggestion.TYPE_SUGGESTION), Parcelable {
    /**
     * Reads the strings positionally into the primary constructor, so the read order must match
     * writeToParcel exactly; adding or moving a field without changing both shifts every later
     * value.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString()
    )

    companion object {
        // @JvmField exposes CREATOR as the static field Android looks up to rebuild Address
        // objects.
        @JvmField
        val CREATOR: Parcelable.Creator<Address> = object : Parcelable.Creator<Address> {
            override fun createFromParcel(source: Parcel): Address {
                return Address(source)
            }

            override fun newArray(size: Int): Array<Address?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Zero, because the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Null fields are written as null strings and read back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(number)
        dest.writeString(floor)
        dest.writeString(street)
        dest.writeString(locality)
        dest.writeString(province)
        dest.writeString(country)
        dest.writeString(extraData)
        dest.writeString(latitude)
        dest.writeString(longitude)
        dest.writeString(extra)
        dest.writeString(locationId)
    }
}
