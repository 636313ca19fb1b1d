/*
 * Wraps the object under the JSON key error, which stays null when that key is absent.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ApiError(
    @SerializedName("error")
    val arrayError : ArrayErrorResponse?
)
