/*
 * Represents one chat message, either parsed from the server by Gson or built locally before it is
 * sent. Each of the three secondary constructors fills a MessageBody for one kind of message
 * (text, position or audio) and leaves the other body fields null. Each one also sets
 * serverMessageId and status to null and tags the event with ChatUtils.COMMAND_MESSAGE. Because
 * the class extends MessageChat, every instance carries the event name and timestamp that
 * HistoryChat pages also hold.
 */
package com.fenroLix.datamodel

import com.fenroLix.utils.ChatUtils
import com.google.gson.annotations.SerializedName

import java.io.File

/**
 * file and upload have no JSON mapping. The audio constructor sets them, while the text and
 * position constructors leave them at null and false.
 */
class MessageReceived (
    @SerializedName("server_message_id")
    val serverMessageId: String?,
    @SerializedName("client_message_id")
    val clientMessageId: String,
    val from: String,
    @SerializedName("type")
    var type: String,
    var body: MessageBody?,
    var status: String?,
    event: String,
    timestamp: String,
    var file: File? = null,
    var upload: Boolean = false) : MessageChat(event, timestamp){
            /**
             * Builds a local text message whose body holds only the given text.
             */
            constructor(
                clientMessageId: String,
                message: String,
                from: String,
                time: String) : this(
                    serverMessageId = null,
                    clientMessageId = clientMessageId,
                    from = from,
                    type = "text",
                    body = MessageBody(
                        text = message,
                        latitude = null,
                        longitude = null,
                        duration_ms = null,
                        url = null
                    ),
                    status = null,
                    event = ChatUtils.COMMAND_MESSAGE,
                    timestamp = time)
            /**
             * Builds a position message in which lat and lon are stored as given, without parsing,
             * and either may be null.
             */
            constructor(
                clientMessageId: String,
                lat: String?,
                lon: String?,
                from: String,
                time: String) : this(
                    serverMessageId = null,
                    clientMessageId = clientMessageId,
                    from = from,
                    type = "position",
                    body = MessageBody(
                        text = null,
                        latitude = lat,
                        longitude = lon,
                        duration_ms = null,
                        url = null
                    ),
                    status = null,
                    event = ChatUtils.COMMAND_MESSAGE,
                    timestamp = time)
            /**
             * Builds an audio message whose body url is the file's absolute path, so that url and
             * file point at the same recording. For example, a File("/data/rec.m4a") gives the url
             * "/data/rec.m4a", and a null file gives a null url.
             */
            constructor(
                clientMessageId: String,
                duration_ms: Int,
                from: String,
                time: String,
                file: File? = null,
                upload: Boolean = false) : this(
                    serverMessageId = null,
                    clientMessageId = clientMessageId,
                    from = from,
                    type = "audio",
                    body = MessageBody(
                        text = null,
                        latitude = null,
                        longitude = null,
                        duration_ms = duration_ms,
                        url = file?.absolutePath
                    ),
                    status = null,
                    event = ChatUtils.COMMAND_MESSAGE,
                    timestamp = time,
                    file = file,
                    upload = upload)
        }
