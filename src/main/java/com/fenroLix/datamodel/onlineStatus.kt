/*
 * Chat message telling whether the sender in from is online. Event and timestamp go to
 * MessageChat.
 */
package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

class onlineStatus(
                   val online: Boolean,
                   @SerializedName("from")
                   val from: String,
                   event: String,
                   timestamp: String
): MessageChat(event, timestamp)
