/*
 * Gson model for an upload setup response: a token, a maximum file size, an upload URL and its
 * form fields.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ResponseAudioChat(
    @SerializedName("token")
    var token: String?,
    @SerializedName("max_file_size")
    var maxFileSize: Long = 0,
    @SerializedName("upload_url")
    var uploadUrl: String?,
    @SerializedName("upload_fields")
    var uploadFields: UploadFields?
)
