/*
 * Gson reply listing nearby taxis, accepted under any of three field names.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class NearestTaxi(
    @SerializedName("nearestTaxi", alternate = ["nearest_taxi", "taxis"])
    val nearestTaxi: List<Taxi>?
)
