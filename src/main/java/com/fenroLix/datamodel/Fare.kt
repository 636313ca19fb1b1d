/*
 * Fare holds one fare quote that Gson fills from the JSON keys named in each SerializedName. It
 * crosses Android process and component boundaries as a Parcel: writeToParcel writes the fields in
 * a fixed order, and the private Parcel constructor must read them back in exactly that order.
 * Nullable numbers and lists are preceded by an int flag, 1 for present and 0 for absent, because
 * a Parcel cannot store null for a primitive. Strings go through writeString and readString, which
 * carry null themselves. Nested Breakdown and Info items are written inline through their own
 * writeToParcel.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Fare(

    @SerializedName("type") val type: String?,
    @SerializedName("currency") val currency: String,
    @SerializedName("estimate") val estimate: Float?,
    @SerializedName("low_estimate") val lowEstimate: Float?,
    @SerializedName("high_estimate") val highEstimate: Float?,
    @SerializedName("scheduled") val scheduled: String?,
    @SerializedName("scheduled_amount") val scheduledAmount: Float?,
    @SerializedName("fare") val fare: String?,
    @SerializedName("amount") val amount: Float?,
    @SerializedName("amount_without_discount") val amountWithoutDiscount: Float?,
    @SerializedName("breakdown") val breakdown: ArrayList<Breakdown>?,
    @SerializedName("info") val info: ArrayList<Info>?,
    @SerializedName("authenticity") val authenticity: String?
) : Parcelable {
    /**
     * Reads the layout that writeToParcel produces, field by field. For example, if estimate is
     * null and lowEstimate is 2.5, the parcel holds 0, then 1 and 2.5f, so the first flag yields
     * null and the second yields 2.5. currency is read with !!, so a null string in that position
     * throws.
     */
    private constructor(source: Parcel) : this(
        source.readString(),
        source.readString()!!,
        if (source.readInt() != 0) source.readFloat() else null,
        if (source.readInt() != 0) source.readFloat() else null,
        if (source.readInt() != 0) source.readFloat() else null,
        source.readString(),
        if (source.readInt() != 0) source.readFloat() else null,
        source.readString(),
        if (source.readInt() != 0) source.readFloat() else null,
        if (source.readInt() != 0) source.readFloat() else null,
        if (source.readInt() != 0) {
            // Element count followed by the elements, each without a presence flag
            val size = source.readInt()
            // The list is created with capacity equal to the count. Each element is decoded by
            // Breakdown.CREATOR, mirroring item.writeToParcel in the writer.
            ArrayList<Breakdown>(size).also { list ->
                repeat(size) { list.add(Breakdown.CREATOR.createFromParcel(source)) }
            }
        } else null,
        if (source.readInt() != 0) {
            val size = source.readInt()
            // Info items are rebuilt from four consecutive strings rather than through a creator.
            // The layout written by Info.writeToParcel must therefore be exactly these four
            // strings in this order, with the third one non-null.
            ArrayList<Info>(size).also { list ->
                repeat(size) { list.add(Info(source.readString(), source.readString(), source.readString()!!, source.readString())) }
            }
        } else null,
        source.readString()
    )

    override fun describeContents() = 0

    /**
     * Any field added, removed or reordered here must be changed the same way in the Parcel
     * constructor, or every later field is misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(type)
            writeString(currency)
            // Writes a presence flag before the value. For a null value only the 0 flag is
            // written, so the reader skips the float.
            if (estimate != null) {
                writeInt(1)
                writeFloat(estimate)
            } else {
                writeInt(0)
            }
            if (lowEstimate != null) {
                writeInt(1)
                writeFloat(lowEstimate)
            } else {
                writeInt(0)
            }
            if (highEstimate != null) {
                writeInt(1)
                writeFloat(highEstimate)
            } else {
                writeInt(0)
            }
            writeString(scheduled)
            if (scheduledAmount != null) {
                writeInt(1)
                writeFloat(scheduledAmount)
            } else {
                writeInt(0)
            }
            writeString(fare)
            if (amount != null) {
                writeInt(1)
                writeFloat(amount)
            } else {
                writeInt(0)
            }
            if (amountWithoutDiscount != null) {
                writeInt(1)
                writeFloat(amountWithoutDiscount)
            } else {
                writeInt(0)
            }
            // A list is written as flag 1, then its size, then each element without a flag of its
            // own. For two items the sequence is 1, 2, item, item.
            if (breakdown != null) {
                writeInt(1)
                writeInt(breakdown.size)
                for (item in breakdown) {
                    item.writeToParcel(this, 0)
                }
            } else {
                writeInt(0)
            }
            if (info != null) {
                writeInt(1)
                writeInt(info.size)
                for (item in info) {
                    item.writeToParcel(this, 0)
                }
            } else {
                writeInt(0)
            }
            // authenticity is written last and read last, closing the layout.
            writeString(authenticity)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Fare> = object : Parcelable.Creator<Fare> {
            override fun createFromParcel(source: Parcel): Fare = Fare(source)
            override fun newArray(size: Int): Array<Fare?> = arrayOfNulls(size)
        }
    }
}
