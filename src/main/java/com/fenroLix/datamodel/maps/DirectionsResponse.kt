/*
 * Carries a status string and the list of routes parsed from a directions JSON reply. It is
 * written to a Parcel as the status, then a route count, then each Route in turn, and
 * createFromParcel reads that same sequence back.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class DirectionsResponse(@SerializedName("status") val status : String,
                         @SerializedName("routes") val routes : MutableList<Route>) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        // The count comes before the routes so the reader knows how many Route records to pull.
        // With zero routes nothing follows the count, and the rebuilt list is empty.
        parcel.writeInt(routes.size)
        for (route in routes){
            route.writeToParcel(parcel, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DirectionsResponse> {
        override fun createFromParcel(parcel: Parcel): DirectionsResponse {
            val status: String?=parcel.readString()
            var size: Int=parcel.readInt()
            val routes = arrayListOf<Route>()
            while(size!=0){
                routes.add(Route.createFromParcel(parcel))
                --size
            }
            return DirectionsResponse(status!!, routes)
        }

        override fun newArray(size: Int): Array<DirectionsResponse?> {
            return arrayOfNulls(size)
        }
    }

}
