package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Both fields are nullable, so either may be absent.
 */
data class CancellationPenalty(
        @SerializedName("amount")
        val amount: String?,
        @SerializedName("currency")
        val currency: String?
)
