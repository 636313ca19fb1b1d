/*
 * Chat message that records its sender and hands event and timestamp to MessageChat.
 */
package com.fenroLix.datamodel

class WritingReceived (
    val from: String,
    event: String,
    timestamp: String
) : MessageChat(event, timestamp)
