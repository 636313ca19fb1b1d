/*
 * Holds an address with Spanish JSON keys for Gson and passes it between Android components as a
 * Parcelable. The companion's CREATOR rebuilds an instance by reading nine strings in the same
 * order that writeToParcel writes them, so the two sequences must stay aligned field for field.
 * The companion's addressOrigin copies a datamodel Address into a fresh instance, composing a
 * display name from street, number, locality and province when the source has no name.
 */
package com.fenroLix

import android.os.Parcel
import android.os.Parcelable
import com.fenroLix.datamodel.Address
import com.google.gson.annotations.SerializedName

data class AddressOrigin(
    @SerializedName("nombre")
    var name:String?,
    @SerializedName("numero")
    var number:String?,
    @SerializedName("piso")
    var floor:String?,
    @SerializedName("localidad")
    var locality:String?,
    @SerializedName("provincia")
    var province:String?,
    @SerializedName("pais")
    var country:String?,
    @SerializedName("datos_extra")
    var extraData:String?,
    @SerializedName("latitud")
    var latitude:String?,
    @SerializedName("longitud")
    var longitude:String? = null
): Parcelable {

    /**
     * The no-argument form starts all nine fields as null; addressOrigin relies on it and then
     * assigns each field.
     */
    constructor(): this(null,null,null,null,null,null,null,null,null)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AddressOrigin> = object : Parcelable.Creator<AddressOrigin> {
            override fun createFromParcel(parcel: Parcel): AddressOrigin {
                // Reads the strings positionally in writeToParcel's order; swapping either side
                // would silently put values into the wrong fields, for example latitude into
                // longitude.
                return AddressOrigin(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }


            override fun newArray(size: Int): Array<AddressOrigin?> {
                return arrayOfNulls(size)
            }
        }

        fun addressOrigin(address: Address):AddressOrigin{
            val addressOrigin = AddressOrigin()
            addressOrigin.province = address.province
            addressOrigin.number = address.number
            if(!address.name.isNullOrEmpty()) addressOrigin.name = address.name
            else {
                // Without a name, build one from street, number, locality and province
                val myAddress = StringBuilder()
                if (!address.street.isNullOrEmpty()) myAddress.append(address.street)
                // A separator is added only when the builder already has text. Street "Main",
                // number "12", locality "X" and province "Y" give "Main 12, X, Y"; only locality
                // and province give "X, Y"; if all four are empty the name becomes "".
                if (!address.number.isNullOrEmpty()) myAddress.append(if (myAddress.toString().isEmpty()) address.number else " " + address.number)
                if (!address.locality.isNullOrEmpty()) myAddress.append(if (myAddress.toString().isEmpty()) address.locality else ", " + address.locality)
                if (!address.province.isNullOrEmpty()) myAddress.append(if (myAddress.toString().isEmpty()) address.province else ", " + address.province)
                addressOrigin.name = myAddress.toString()
            }
            addressOrigin.floor = address.floor
            addressOrigin.locality = address.locality
            addressOrigin.country = address.country
            addressOrigin.extraData = address.extraData
            addressOrigin.latitude = address.latitude
            addressOrigin.longitude = address.longitude

            return addressOrigin
        }
    }
    /**
     * Returns 0 because only strings are flattened, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
      }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Null fields are written as null strings and come back as null in createFromParcel.
        parcel.writeString(name);
        parcel.writeString(number);
        parcel.writeString(floor);
        parcel.writeString(locality);
        parcel.writeString(province);
        parcel.writeString(country);
        parcel.writeString(extraData);
        parcel.writeString(latitude);
        parcel.writeString(longitude);
    }

}
