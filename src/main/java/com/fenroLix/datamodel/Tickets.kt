/*
 * Mutable Gson model of a support ticket with its status, type, attachments and answers.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor, and keys missing from
 * the JSON keep these values: null for scalars and empty lists for attachments and answers.
 */
data class Tickets(
    @SerializedName("id")
    var id: String? = null,
    @SerializedName("permalink")
    var permalink: String? = null,
    @SerializedName("status")
    var status: KeyDescription? = null,
    @SerializedName("ticket_type")
    var ticketType: KeyDescription? = null,
    @SerializedName("content")
    var content: String? = null,
    @SerializedName("agrupation")
    var agrupation: String? = null,
    @SerializedName("subject")
    var subject: String? = null,
    @SerializedName("service")
    var service: Int? = null,
    @SerializedName("agent")
    var agent: String? = null,
    @SerializedName("petitioner")
    var petitioner: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("agrupacion_id")
    var agrupationId: Int? = null,
    @SerializedName("attachments")
    var attachments: List<Attachments> = emptyList(),
    @SerializedName("answers")
    var answers: List<Answers> = emptyList()
)
