package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /customer/signup.
 */
data class RegistrationData(
    @SerializedName("company")
    val company: Boolean,
    @SerializedName("country")
    val country: String?,
    @SerializedName("utc_offset")
    val utcOffset: Int?,
    @SerializedName("promo_code")
    val promoCode: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("password")
    val password: String,
    @SerializedName("password_confirmation")
    val repeatPassword: String,
    @SerializedName("email")
    val email: String?,
    @SerializedName("nif")
    val nif: String,
    @SerializedName("agrupacion_id")
    val agrupationId: String?
)
