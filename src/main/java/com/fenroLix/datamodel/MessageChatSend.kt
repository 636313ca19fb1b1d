/*
 * An outgoing chat payload in which command defaults to "message" and the id is serialized as
 * client_message_id.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

data class MessageChatSend (
    val command: String = "message",
    @SerializedName("client_message_id")
    val clientMessageId: String,
    val body: MessageBody
)
