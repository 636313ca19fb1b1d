/*
 * Gson wrapper that maps the addresses key to addressList.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class GeocodeSearchResult(

    @SerializedName("addresses") val addressList: ArrayList<Address>
)
