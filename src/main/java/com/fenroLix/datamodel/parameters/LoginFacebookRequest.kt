/*
 * Holds ten nullable fields annotated for Gson; two secondary constructors build it, one from
 * mail, fbUid and agrupacionId, the other with every field null.
 */
package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LoginFacebookRequest(

    @Expose
    @SerializedName("email")
    var email: String? = null,
    @Expose
    @SerializedName("fb_uid")
    var fb_uid: String? = null,
    @Expose
    @SerializedName("agrupacion_id")
    var agrupacion_id: String? = null,
    @SerializedName("taxi_license")
    var taxi_license: String?,
    @SerializedName("name")
    var name: String?,
    @Expose
    @SerializedName("phone")
    var phone: String?,
    @SerializedName("country")
    var country: String?,
    @Expose
    @SerializedName("utc_offset")
    var utc_offset: Int?,
    @Expose
    @SerializedName("nif")
    var nif: String?,
    @Expose
    @SerializedName("promo_code")
    var promo_code: String?
) {

    /**
     * The first three arguments are named in their own positions, so the seven positional nulls
     * fill the remaining fields.
     */
    constructor(mail: String, fbUid: String, agrupacionId: String) : this(
        email = mail,
        fb_uid = fbUid,
        agrupacion_id = agrupacionId,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    )

    constructor() : this(null, null, null, null, null, null, null, null, null, null)

}
