/*
 * Describes one payment method as read by Gson from the SerializedName keys and carried through
 * Android Parcels. writeToParcel and the private Parcel constructor handle the thirteen
 * constructor values in the same order. Booleans travel as ints 1 or 0, and the expiration date
 * sits behind a presence flag.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Payment(
        @SerializedName("id") val id: String,
        @SerializedName("class_name") val className: String,
        @SerializedName("name") val name: String,
        @SerializedName("url") val url: String?,
        @SerializedName("token_available") val tokenAvailable: Boolean,
        @SerializedName("require_credit_card") val requireCreditCard: Boolean,
        @SerializedName("conditions_url") val conditionsURl: String?,
        @SerializedName("default") var default: Boolean,
        @SerializedName("can_be_deleted") val canBeDeleted: Boolean,
        var isProcess: Boolean,
        @SerializedName("expiration_date") val expiresDate: ExpirationDate? = null,
        @SerializedName("image") val image: String?,
        @SerializedName("prepaid_recharge_url") val prepaidRechargeUrl: String?

): Parcelable {
    /**
     * Declared outside the constructor, so it is not parcelled and comes back false from
     * createFromParcel. It is also left out of the data class's equals, hashCode and copy.
     */
    var isSelected: Boolean = false

    /**
     * The first three strings are asserted non-null with !!, so a parcel holding null for id,
     * className or name throws here.
     */
    private constructor(`in`: Parcel): this(
        `in`.readString()!!,
        `in`.readString()!!,
        `in`.readString()!!,
        `in`.readString(),
        `in`.readInt() != 0,
        `in`.readInt() != 0,
        `in`.readString(),
        `in`.readInt() != 0,
        `in`.readInt() != 0,
        `in`.readInt() != 0,
        if (`in`.readInt() == 0) null else ExpirationDate.CREATOR.createFromParcel(`in`),
        `in`.readString(),
        `in`.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(className)
        dest.writeString(name)
        dest.writeString(url)
        dest.writeInt(if (tokenAvailable) 1 else 0)
        dest.writeInt(if (requireCreditCard) 1 else 0)
        dest.writeString(conditionsURl)
        dest.writeInt(if (default) 1 else 0)
        dest.writeInt(if (canBeDeleted) 1 else 0)
        dest.writeInt(if (isProcess) 1 else 0)
        // Flag 1 precedes ExpirationDate's own fields, while 0 alone means null, matching the
        // reader's readInt check.
        expiresDate?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, 0)
        } ?: dest.writeInt(0)
        dest.writeString(image)
        dest.writeString(prepaidRechargeUrl)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR: Parcelable.Creator<Payment> {
        override fun createFromParcel(source: Parcel): Payment {
            return Payment(source)
        }

        override fun newArray(size: Int): Array<Payment?> {
            return arrayOfNulls(size)
        }
    }
}
