/*
 * Holds nine float amount fields plus an optional list of ExtraNumeric items, filled by Gson
 * through the SerializedName keys and passed between Android components as a Parcelable.
 * writeToParcel writes the floats in declaration order and then the extras block. The private
 * Parcel constructor, reached through CREATOR.createFromParcel, reads them back in that same
 * order, so the two must change together.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NumericAmount(@SerializedName("numeric_total") val numericTotal: Float,
                         @SerializedName("numeric_amount") val numericAmount: Float,
                         @SerializedName("numeric_gateway") val numericGateway: Float,
                         @SerializedName("numeric_toll") val numeriToll: Float,
                         @SerializedName("numeric_other_amount") val numericOtherAmount: Float,
                         @SerializedName("numeric_paid") val numericPaid: Float,
                         @SerializedName("numeric_pending") val numericPending: Float,
                         @SerializedName("numeric_tip") val numericTip: Float,
                         @SerializedName("numeric_total_amount_without_tip") val numericTtotalAmountWithoutTip: Float,
                         val extras: ArrayList<ExtraNumeric>? = null): Parcelable{
    /**
     * Fields are read by position, so any field added, removed or reordered here must be mirrored
     * in writeToParcel or every later value shifts.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        // A presence flag, then the item count, then each item
        if (parcel.readInt()==0) null else parcel.readInt().let { count ->
            ArrayList<ExtraNumeric>(count).apply {
                // An empty list is written as flag 1 and count 0, so it comes back as an empty
                // list, not null.
                repeat(count) {
                    // Each item is read by ExtraNumeric's own CREATOR, so its layout must match
                    // what ExtraNumeric.writeToParcel writes.
                    add(ExtraNumeric.CREATOR.createFromParcel(parcel))
                }
            }
        })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(this.numericTotal)
        parcel.writeFloat(this.numericAmount)
        parcel.writeFloat(this.numericGateway)
        parcel.writeFloat(this.numeriToll)
        parcel.writeFloat(this.numericOtherAmount)
        parcel.writeFloat(this.numericPaid)
        parcel.writeFloat(this.numericPending)
        parcel.writeFloat(this.numericTip)
        parcel.writeFloat(this.numericTtotalAmountWithoutTip)
        // For example, null extras add a single int 0 after the nine floats, while two extras add
        // 1, then 2, then both items.
        extras?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { model ->
                model.writeToParcel(parcel, 0)
            }
        }?: parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR: Parcelable.Creator<NumericAmount> {

        override fun createFromParcel(parcel: Parcel): NumericAmount {

            return NumericAmount(parcel)
        }

        override fun newArray(size: Int): Array<NumericAmount?> {
            return arrayOfNulls(size)
        }
    }

}
