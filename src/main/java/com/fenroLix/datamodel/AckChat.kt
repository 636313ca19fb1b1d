/*
 * Gson-mapped chat acknowledgement giving a status for a client message id, with event and
 * timestamp passed to MessageChat.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

class AckChat(
    @SerializedName("client_message_id")
    val clientMessageId: String,
    @SerializedName("status")
    val status: String,
    event: String,
    timestamp: String
) : MessageChat(
    event = event,
    timestamp = timestamp
) {

}
