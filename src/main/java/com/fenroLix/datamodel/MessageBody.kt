package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Body of a chat message: text, a position (lat/lon) or an audio (duration and download url).
 */
class MessageBody(
    val text: String?,
    @SerializedName("lat")
    val latitude: String?,
    @SerializedName("lon")
    val longitude: String?,
    val duration_ms: Int?,
    val url: String?
) : Serializable {
    val lat: String? get() = latitude
    val lon: String? get() = longitude
}
