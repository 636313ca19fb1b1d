/*
 * Gson response body for a cancelled service, holding a message and the cancellation penalty.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

class ServiceCacelated(
    @SerializedName("message")
    val message: String,
    @SerializedName("cancellation_penalty")
    val cancellationPenalty: CancelationPenalty
)
