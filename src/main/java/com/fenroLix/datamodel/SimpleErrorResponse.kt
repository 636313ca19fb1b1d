/*
 * Gson error body whose text comes from whichever of error, message or status the JSON holds; it
 * is null if none are present.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class SimpleErrorResponse(@SerializedName(alternate = ["message", "status"], value = "error") val error: String? = null)
