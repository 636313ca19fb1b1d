/*
 * Wraps a WebSocket chat client whose single output is chatLiveData. connectWebSocket opens the
 * socket, and once it is open the client requests history. Each incoming frame is routed by its
 * event field, parsed with Gson into a chat model and posted with postValue, which can be called
 * from the socket's own thread. The outgoing methods build payloads through ChatUtils and send
 * only while isConnected is true; the open and close callbacks set and clear that flag. When
 * saveArray is set, received messages, acks and status updates are also appended to array.
 */
package com.fenroLix.apijson

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.datamodel.AckChat
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.MessageChat
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.datamodel.NewStatusService
import com.fenroLix.datamodel.WritingReceived
import com.fenroLix.utils.ChatUtils
import com.google.gson.Gson
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

class ChatSocket {

    val chatLiveData: MutableLiveData<MessageChat> = MutableLiveData()
    /**
     * Filled only while saveArray is true; this class never clears it, so it keeps every saved
     * model for the life of the object.
     */
    val array: ArrayList<MessageChat> = ArrayList()

    private var mWebSocketClient: WebSocketClient? = null
    /**
     * Every sender checks this flag, so calls made before the handshake finishes or after close
     * are dropped without notice; onError leaves it unchanged.
     */
    private var isConnected = false
    var saveArray = false

    fun connectWebSocket(uris: String) {
        val uri: URI
        // A malformed URI only prints the stack trace and returns, so no connection is attempted
        // and mWebSocketClient keeps its previous value.
        try {
            uri = URI(uris)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            return
        }
        mWebSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(serverHandshake: ServerHandshake) {
                println("++ Websocket  Opened")
                isConnected = true
                // The flag must be set before this call, or getHistory would skip the send; the
                // empty argument is the first history request.
                getHistory("")
            }

            override fun onMessage(s: String) {
                println("Websocket onMessage$s")
                processMessage(s)
            }

            override fun onClose(i: Int, s: String, b: Boolean) {
                println("Websocket Closed $s")
                isConnected = false
                // A NewStatusService with code 4 is posted, so observers learn of the close
                // through the same stream as server status updates.
                chatLiveData.postValue(NewStatusService(4, "service-status-updated",""))
            }

            override fun onError(e: Exception) {
                println("Websocket Error " + e.message)
            }
        }
        // connect() does not wait for the handshake; the open state arrives later through onOpen.
        mWebSocketClient?.connect()
    }

    /**
     * Always returns chatLiveData, so callers get the shared stream back; the real effect is the
     * postValue calls. Frames without an event field are ignored.
     */
    private fun processMessage(message: String): LiveData<MessageChat> {
        val json = JSONObject(message)
        if (!json.has("event")) return chatLiveData

        // The value is an Object compared with ==, so only string values equal to the names below
        // match.
        val type = json["event"]

        Log.i("Websocket", "type" + type)
        when {
            type == "message" -> {
                // A message frame with no type field is dropped without an ack.
                if (!json.has("type")) return chatLiveData

                val messageReceived = Gson().fromJson(message, MessageReceived::class.java)
                chatLiveData.postValue(messageReceived)
                // Each accepted message is acknowledged with its serverMessageId right after it is
                // posted.
                mWebSocketClient?.send(ChatUtils.sendAck(messageReceived.serverMessageId))

                if (saveArray) {
                    Log.d("++SAVE ARRRA","Message${messageReceived}")
                    array.add(messageReceived)
                }

            }
            type == "writing" -> {
                val writingReceived = Gson().fromJson(message, WritingReceived::class.java)
                chatLiveData.postValue(writingReceived)
            }
            type == "ack" -> {
                Log.i("+ Websocket", "postValue" + type)
                val ackChat = Gson().fromJson(message, AckChat::class.java)

                chatLiveData.postValue(ackChat)

                if (saveArray) {
                    Log.d("++SAVE ARRRA ","ACK${ackChat}")
                    array.add(ackChat)
                }
            }
            type == "history-page" -> {
                val historyChat = Gson().fromJson(message, HistoryChat::class.java)
                chatLiveData.postValue(historyChat)
            }
            type == "service-status-updated" -> {
                val newStatusService = Gson().fromJson(message, NewStatusService::class.java)
                chatLiveData.postValue(newStatusService)

                if (saveArray) {
                    array.add(newStatusService)
                }
            }
            // Ping and any unrecognised event post nothing, and both end at the same return.
            type != "ping" ->
                return chatLiveData
        }
        return chatLiveData
    }

    fun getHistory(messageNumber: String) {
        if(isConnected) {
            mWebSocketClient?.send(ChatUtils.getHistory(messageNumber))
        }
    }

    fun sendMessage(text:String,serverID: UUID) {
        // The payload is built once for this log line and again for the send.
        Log.i("Websocket", ChatUtils.sendMessage(text,serverID))

        if(isConnected){ mWebSocketClient?.send(ChatUtils.sendMessage(text,serverID)) }
    }

    fun sendLocation(lat: String, long: String,serverID: UUID) {
        if(isConnected) mWebSocketClient?.send(ChatUtils.sendLocation(lat,long,serverID))
    }

    fun sendAudio(token: String,time:Int,serverID: UUID) {
        if(isConnected){
           val connection = mWebSocketClient?.connection
            // The only sender that also checks that the underlying connection is open, not just
            // the flag.
            if (connection != null && connection.isOpen) {
                mWebSocketClient?.send(ChatUtils.sendAudio(token,time,serverID))
            }
        }
    }

    fun sendWritingEvent() {
        if(isConnected){mWebSocketClient?.send(ChatUtils.wrinting())}
    }

    fun senOnlineEvent() {
        if(isConnected){mWebSocketClient?.send(ChatUtils.onLine())}
    }

    fun sendAck(id: String) {
        if(isConnected) mWebSocketClient?.send(ChatUtils.sendAck(id))
    }

    fun close(){
        // Skipped while the flag is false, so a socket still in its handshake is not closed by
        // this call.
        if(isConnected) mWebSocketClient?.close()
    }
}
