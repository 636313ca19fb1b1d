package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * An inbox message with its replies.
 */
data class Messages(
    val id: String?,
    val subject: String?,
    val body: String?,
    val sender: String?,
    val date: String?,
    val time: String?,
    val readed: Boolean = false,
    @SerializedName("can_replies", alternate = ["canReplies"])
    val canReplies: Boolean = false,
    val metadata: MessageMetadata? = null,
    val replies: List<Messages>? = null
)

data class MessageMetadata(val call_number: String?)

data class MessagesList(val messages: ArrayList<Messages>)

/**
 * Body of POST messages: the reply to the message with this id.
 */
data class ReplyMessage(val id: String, val subject: String, val body: String)
