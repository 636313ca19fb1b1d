/*
 * Builds the JSON text frames for a chat socket protocol, each returned as a compact string from a
 * fresh Gson JsonObject and sharing no state between calls. Every frame except the channel
 * identifier carries the "command" key set to one of the COMMAND_ values. Text, location and audio
 * frames share one layout: a "type" tag, a nested "body" object whose fields depend on the type,
 * and a "client_message_id" taken from the caller's UUID.
 */
package com.fenroLix.utils

import android.util.Log

import com.google.gson.JsonObject

import java.util.UUID

object ChatUtils {

    val KEY_CHANNEL :String = "channel"
    val KEY_COMAND = "command"

    val COMMAND_MESSAGE = "message"
    val COMMAND_ACK = "ack"
    val COMMAND_WRITING = "writing"
    val COMMAND_ONLINE = "check-online"
    val COMMAND_HISTORY = "get-history"

    /**
     * EVENT_ constants are not used by any builder here; their values match COMMAND_MESSAGE and
     * COMMAND_WRITING.
     */
    val EVENT_MESSAGE       =   "message"
    val EVENT_WRITING       =   "writing"


    /**
     * The only frame without a command key; it holds just the channel name, e.g.
     * {"channel":"ServiceChatChannel"}.
     */
    fun getIdentifier() : String{
        val json = JsonObject()
        json.addProperty(KEY_CHANNEL,"ServiceChatChannel")
        return json.toString()
    }

    /**
     * An empty messageNumber omits the paging token, giving {"limit":100,"command":"get-history"};
     * any other value is sent as "next_token" with the same fixed limit.
     */
    fun getHistory(messageNumber : String): String{
        val json    = JsonObject()
        json.addProperty("limit", 100)
        if(messageNumber.isNotEmpty()){
            json.addProperty("next_token", messageNumber)
        }
        json.addProperty(KEY_COMAND,COMMAND_HISTORY)
        return json.toString()
    }

    /**
     * The UUID is sent as its string form, so a caller holding the same UUID can match the frame
     * to its message.
     */
    fun sendMessage(text: String, uuid: UUID) : String{
        val json    = JsonObject()
        json.addProperty("type","text")
        val body    = JsonObject()
        body.addProperty("text",text)
        json.add("body",body)
        json.addProperty("client_message_id",uuid.toString())
        json.addProperty(KEY_COMAND,COMMAND_MESSAGE)
        return json.toString()
    }

    fun sendAck(id: String?): String{
        val json = JsonObject()
        json.addProperty("read", true)
        json.addProperty("server_message_id", id)
        json.addProperty(KEY_COMAND,COMMAND_ACK)
        return json.toString()
    }

    /**
     * Coordinates go in as strings, so the body holds JSON strings rather than numbers.
     */
    fun sendLocation(lat: String, lon: String, uuid: UUID): String{
        val json    = JsonObject()
        json.addProperty("type","position")
        val body    = JsonObject()
        body.addProperty("lat",lat)
        body.addProperty("lon",lon)
        json.add("body",body)
        json.addProperty("client_message_id",uuid.toString())
        json.addProperty(KEY_COMAND,COMMAND_MESSAGE)
        // Writes the whole frame to the debug log before returning it.
        Log.d("++SENDLOCATIOn","" + json.toString())
        return json.toString()
    }

    /**
     * duration is written as a JSON number under "duration_ms"; the token goes in the body as
     * given.
     */
    fun sendAudio(token: String, duration: Int ,uuid: UUID): String{
        val json    = JsonObject()
        json.addProperty("type","audio")
        val body    = JsonObject()
        body.addProperty("token",token)
        body.addProperty("duration_ms",duration)
        json.add("body",body)
        json.addProperty("client_message_id",uuid.toString())
        json.addProperty(KEY_COMAND,COMMAND_MESSAGE)
        return json.toString()
    }


    fun wrinting() : String{
        val json = JsonObject()
        json.addProperty(KEY_COMAND,COMMAND_WRITING)
        return json.toString()
    }

    fun onLine() : String{
        val json = JsonObject()
        json.addProperty(KEY_COMAND,COMMAND_ONLINE)
        return json.toString()
    }

}
