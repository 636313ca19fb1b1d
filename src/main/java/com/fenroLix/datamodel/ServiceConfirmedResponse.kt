/*
 * Gson response for a confirmed service, carrying the taxi, the time and distance data, and the
 * flag read from use_ivr_to_call_taxi.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ServiceConfirmedResponse(
    @SerializedName("taxi")
    val taxi: Taxi?,
    @SerializedName("times_and_distances")
    val timeAndDistances: TimeDistances?,
    @SerializedName("use_ivr_to_call_taxi")
    val isUvrToCallTaxi: Boolean
) {

}
