/*
 * A serializable base for chat events, with a fixed event name and a mutable timestamp.
 */
package com.fenroLix.datamodel

import java.io.Serializable

open class MessageChat(
    val event: String,
    var timestamp: String) : Serializable
