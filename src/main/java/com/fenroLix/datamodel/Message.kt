/*
 * A single-field JSON body whose property maps to the "message" key.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class Message (
    @SerializedName("message")
    val message: String
)
