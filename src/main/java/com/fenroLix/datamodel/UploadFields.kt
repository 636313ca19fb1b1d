/*
 * Holds upload fields that Gson fills from JSON keys such as key, acl, policy and the x-amz
 * values. Each property is non-null in Kotlin, yet Gson can still leave one null when its key is
 * absent.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class UploadFields(
    @SerializedName("key")
    var key: String,

    @SerializedName("x-amz-storage-class")
    var storageClass: String,

    @SerializedName("acl")
    var acl: String,

    @SerializedName("policy")
    var policy: String,

    @SerializedName("x-amz-credential")
    var credential: String,

    @SerializedName("x-amz-algorithm")
    var algorithm: String,

    @SerializedName("x-amz-date")
    var date: String,

    @SerializedName("x-amz-security-token")
    var securityToken: String,

    @SerializedName("x-amz-signature")
    var signature: String
)
