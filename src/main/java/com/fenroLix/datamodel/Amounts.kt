/*
 * Holds a set of payment figures, each kept as a string, that Gson fills from the JSON keys named
 * in the annotations. As a Parcelable, Android can pass it between components. The secondary
 * constructor reads eleven strings in the same order that writeToParcel writes them, and CREATOR
 * hands that constructor to the framework.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Amounts (

  @SerializedName("total"                        ) val total                        : String,
  @SerializedName("amount"                       ) val amount                       : String,
  @SerializedName("gateway"                      ) val gateway                      : String,
  @SerializedName("toll"                         ) val toll                         : String,
  @SerializedName("other_amount"                 ) val other_amount                 : String,
  @SerializedName("paid"                         ) val paid                         : String,
  @SerializedName("pending"                      ) val pending                      : String,
  @SerializedName("tip"                          ) val tip                          : String,
  @SerializedName("total_amount_without_tip"     ) val total_amount_without_tip     : String,
  @SerializedName("total_amount_with_commission" ) val total_amount_with_commission : String,
  @SerializedName("libercab_commission"          ) val libercab_commission          : String

): Parcelable {
  /**
   * Each readString is asserted non-null with !!, so a null string in the parcel throws here;
   * reads must follow the write order field by field.
   */
  constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!,
    parcel.readString()!!) {
  }

  /**
   * This order defines the parcel layout, so a new field must be added at the same position here
   * and in the constructor.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(total)
    parcel.writeString(amount)
    parcel.writeString(gateway)
    parcel.writeString(toll)
    parcel.writeString(other_amount)
    parcel.writeString(paid)
    parcel.writeString(pending)
    parcel.writeString(tip)
    parcel.writeString(total_amount_without_tip)
    parcel.writeString(total_amount_with_commission)
    parcel.writeString(libercab_commission)
  }

  /**
   * Returns 0 because no file descriptors are written.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Android looks up this companion by the name CREATOR to rebuild instances from a parcel.
   */
  companion object CREATOR : Parcelable.Creator<Amounts> {
    override fun createFromParcel(parcel: Parcel): Amounts {
      return Amounts(parcel)
    }

    override fun newArray(size: Int): Array<Amounts?> {
      return arrayOfNulls(size)
    }
  }
}
