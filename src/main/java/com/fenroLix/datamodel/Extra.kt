package com.fenroLix.datamodel

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A service option, a taxi language or a cancellation reason, identified by its key.
 */
@Parcelize
data class Extra(
    @SerializedName("key")
    val key: String,
    @SerializedName("description")
    var description: String? = null,
    @SerializedName("show")
    val show: Boolean = false,
    var typeOfExtra: TYPE? = null
) : Parcelable
