/*
 * Gson target for one answer; every parameter has a default, so keys missing from the JSON leave
 * null or an empty attachments list.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class Answers(


  @SerializedName("id") var id: Int? = null,
  @SerializedName("content") var content: String? = null,
  @SerializedName("answered_by") var answeredBy: String? = null,
  @SerializedName("answer_type") var answerType: String? = null,
  @SerializedName("attachments") var attachments: List<Attachments> = listOf()

)
