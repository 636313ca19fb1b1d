/*
 * A chat event that carries one page of received messages, their total and a next-page token.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

class HistoryChat(
    val items: ArrayList<MessageReceived>,
    val total: Int,
    @SerializedName("next_token")
    val nextToken: String?,
    event: String) : MessageChat(event, "")
