/*
 * Error body whose message list Gson reads from errors, or from authentication when that key
 * appears instead.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class ArrayErrorResponse(

  @SerializedName("title")
  val title: String? = null,
  @SerializedName("errors", alternate = ["authentication"])
  val errors: ArrayList<String>? = null

)
