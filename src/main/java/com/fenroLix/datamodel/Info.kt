/*
 * A Parcelable key, type, value and color record filled from JSON by Gson, in which only value is
 * non-null.
 */
package com.fenroLix.datamodel

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Info(
    @SerializedName("key")
    val key: String?,
    @SerializedName("type")
    val type: String?,
    @SerializedName("value")
    val value: String,
    @SerializedName("color")
    val color: String?
): Parcelable
