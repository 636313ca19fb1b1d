/*
 * Gson target for an attachment's id and label, each null when its key is missing.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class Attachments(
  @SerializedName("id") var id: Int? = null,
  @SerializedName("label") var label: String? = null


)
