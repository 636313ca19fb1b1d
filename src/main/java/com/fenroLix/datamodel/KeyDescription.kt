/*
 * A mutable key and description pair read from JSON, where both fields default to null.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class KeyDescription(
    @SerializedName("key")
    var key: String? = null,
    @SerializedName("description")
    var description: String? = null
)
