/*
 * Request body pairing an origin and a destination Position for Gson.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class FareRequest(

    @SerializedName("origin") val origin: Position,
    @SerializedName("destination") val destination: Position
)
