/*
 * Gson target pairing a currency string and a tip step with the parsed Payment methods list.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

class PaymentsAvailable(
        @SerializedName("currency") val currency: String,
        @SerializedName("tip_step") val tipStep: Float,
        @SerializedName("methods") val payments: ArrayList<Payment>
)
