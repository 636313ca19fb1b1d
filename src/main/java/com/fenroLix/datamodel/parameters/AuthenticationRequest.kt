/*
 * Carries phone, password and a remember flag under the Gson keys shown; remember defaults to
 * true.
 */
package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.SerializedName

data class AuthenticationRequest(
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("password")
    var password: String? = null,
    @SerializedName("remember")
    var remember: Boolean = true
)
