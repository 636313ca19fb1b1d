/*
 * Carries activation code, phone and agrupacion_id for Gson; camelCase fields map to snake_case
 * keys.
 */
package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.SerializedName

data class ConfirmationRequest(
    @SerializedName("activation_code")
    var activationCode: String? = null,
    @SerializedName("phone")
    var phone: String? = null,
    @SerializedName("agrupacion_id")
    var agrupacionId: String? = null
)
