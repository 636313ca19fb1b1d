/*
 * Holds a list of position strings from a JSON "positions" array. It is written to a Parcel as a
 * count followed by each string.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class PositionsResponse(@SerializedName("positions") val positions : ArrayList<String> ) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(positions.size)
        for(position in positions){
            parcel.writeString(position)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PositionsResponse> {
        override fun createFromParcel(parcel: Parcel): PositionsResponse {
            // The count read here drives the loop, and each pass reads one string. A count of 3
            // reads exactly three strings, and a count of 0 gives an empty list.
            var size = parcel.readInt()
            val positions = arrayListOf<String>()
            while(size!=0){
                positions.add(parcel.readString()!!)
                size--
            }
            return PositionsResponse(positions)
        }

        override fun newArray(size: Int): Array<PositionsResponse?> {
            return arrayOfNulls(size)
        }
    }

}
