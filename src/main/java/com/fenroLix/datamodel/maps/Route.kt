/*
 * Models one route as its bounds, its legs and an overview polyline. Writing it nests the other
 * model types: first Bound's two corners, then a leg count and each Leg (which writes its own
 * steps), and finally the polyline string. createFromParcel rebuilds them in the same order.
 */
package com.fenroLix.datamodel.maps

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class Route(@SerializedName("bounds") val bound : Bound,
            @SerializedName("legs") val legs : MutableList<Leg>,
            @SerializedName("overview_polyline") val overviewPolyline : OverviewPolyLine) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        bound.writeToParcel(parcel, 0)
        parcel.writeInt(legs.size)
        for (leg in legs){
            leg.writeToParcel(parcel, 0)
        }
        overviewPolyline.writeToParcel(parcel,0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Route> {
        override fun createFromParcel(parcel: Parcel): Route {
            // Bound must be read before the leg count because writeToParcel writes it first. Any
            // change to this order would shift every later read.
            val bound = Bound.createFromParcel(parcel)
            var size = parcel.readInt()
            val legs = arrayListOf<Leg>()
            while(size!=0){
                legs.add(Leg.createFromParcel(parcel))
                --size
            }
            return Route(bound,legs, OverviewPolyLine.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Route?> {
            return arrayOfNulls(size)
        }
    }

}
