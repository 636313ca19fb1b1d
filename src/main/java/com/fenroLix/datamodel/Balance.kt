/*
 * Carries an account balance with its update time and currency, filled by Gson and passed between
 * Android components as a Parcelable. Because a nullable float has no direct parcel form,
 * writeToParcel puts an int flag before it. The constructor reads that flag to decide whether a
 * float follows, then reads the two strings in the same order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Balance (
    @SerializedName("balance")
    val balance : Float? = null,
    @SerializedName("updated_at")
    val updateDate : String? = null,
    @SerializedName("currency")
    val currency : String? = null
) : Parcelable {
    /**
     * The leading int is the flag from writeToParcel: 1 means a float follows, and 0 means none,
     * so a null balance reads back as null rather than 0.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readFloat() else null,
        parcel.readString(),
        parcel.readString()) {
    }

    /**
     * Leaves currency out of the text.
     */
    override fun toString(): String {
        return "Balance(balance=$balance, updateDate=$updateDate)"
    }

    /**
     * Example: balance 12.5 writes 1, 12.5 and then the two strings, while a null balance writes 0
     * and then only the strings.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (balance != null){
        parcel.writeInt(1)
            parcel.writeFloat(balance)
        }  else {
            parcel.writeInt(0)
        }
        parcel.writeString(updateDate)
        parcel.writeString(currency)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Balance> {
        override fun createFromParcel(parcel: Parcel): Balance {
            return Balance(parcel)
        }

        override fun newArray(size: Int): Array<Balance?> {
            return arrayOfNulls(size)
        }
    }

}
