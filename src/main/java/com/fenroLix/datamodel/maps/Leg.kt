/*
 * Describes one leg of a route: its steps plus its start and end coordinates. It writes the step
 * count, each Step, then the start and end MapsLocation. createFromParcel must read fields in
 * exactly that order, because a Parcel has no field names.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Leg(@SerializedName("steps") private val steps : MutableList<Step>,
          @SerializedName("start_location") val startLocation : MapsLocation,
          @SerializedName("end_location") val endLocation: MapsLocation) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The steps come first, so the reader must consume all of them before the two locations.
        // For example, 2 steps means two Step records followed by four doubles, two for each
        // location.
        parcel.writeInt(steps.size)
        for(step in steps){
            step.writeToParcel(parcel, 0)
        }
        startLocation.writeToParcel(parcel,0)
        endLocation.writeToParcel(parcel,0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Leg> {
        override fun createFromParcel(parcel: Parcel): Leg {
            var size = parcel.readInt()
            val steps = arrayListOf<Step>()
            while(size!=0){
                steps.add(Step.createFromParcel(parcel))
                --size
            }
            return Leg(steps, MapsLocation.createFromParcel(parcel), MapsLocation.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Leg?> {
            return arrayOfNulls(size)
        }
    }
}
