/*
 * Holds a date and a time string, read by Gson from the JSON keys fecha and hora, and carries them
 * between Android components as a Parcelable.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Schedule(

    @SerializedName("fecha")
    val date: String?,

    @SerializedName("hora")
    val time:String?

):Parcelable{
    override fun describeContents(): Int  = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(time)
    }

    companion object CREATOR : Parcelable.Creator<Schedule> {
        /**
         * Reads date and then time, the same order writeToParcel writes them; a different order
         * would swap the two fields.
         */
        override fun createFromParcel(parcel: Parcel): Schedule {
            return Schedule(
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<Schedule?> {
            return arrayOfNulls(size)
        }
    }

}
