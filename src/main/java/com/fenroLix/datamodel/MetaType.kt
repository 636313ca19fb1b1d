package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Kind of wallet movement, with the text and icon that explain it.
 */
data class MetaType(
    val name: String?,
    val description: String?,
    @SerializedName("iconUrl", alternate = ["icon_url"])
    val iconUrl: String?
)
