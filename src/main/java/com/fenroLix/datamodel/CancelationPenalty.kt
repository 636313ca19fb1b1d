/*
 * Gson model of a cancellation penalty's amount and currency, without parceling.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class CancelationPenalty(
        @SerializedName("amount")
        val amount: String?,
        @SerializedName("currency")
        val currency: String
)
