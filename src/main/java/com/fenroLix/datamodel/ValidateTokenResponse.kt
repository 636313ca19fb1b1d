/*
 * Gson result holding an optional message and a renewPrivacy flag that defaults to true.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ValidateTokenResponse(
    @SerializedName("message")
    var message: String? = null,

    @SerializedName("renew_privacy")
    var renewPrivacy: Boolean = true
)
