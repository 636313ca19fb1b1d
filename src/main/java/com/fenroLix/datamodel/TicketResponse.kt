/*
 * Reads the support_ticket_id JSON field into a non-null ticketId.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class TicketResponse(
        @SerializedName("support_ticket_id")
        val ticketId: String
)
