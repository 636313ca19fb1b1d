/*
 * Gson target for a payment method list plus the flag read from aggregatable_payment_methods.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

class PaymentsAvailableForCustomer (
        @SerializedName("methods") val payments: ArrayList<Payment>,
        @SerializedName("aggregatable_payment_methods") val areMorePayments: Boolean
)
