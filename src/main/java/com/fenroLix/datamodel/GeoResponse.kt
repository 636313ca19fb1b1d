/*
 * Gson wrapper for the list under the addresses key.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class GeoResponse(@SerializedName("addresses") val arryAddress : ArrayList<Address>)
