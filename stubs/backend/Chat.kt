// A replacement for the app's backend (see Backend.kt): the chat of each service on a WebSocket
// (Java-WebSocket's server, on a free port carried in the service's chat.url), and the S3-style
// audio upload and download the chat uses.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class ChatServer(private val backend: Backend) : WebSocketServer(InetSocketAddress("localhost", 0)) {
    private val started = CountDownLatch(1)
    val uploadKey: ByteArray = Random.nextBytes(32)

    fun startAndWait() {
        isReuseAddr = true
        start()
        started.await()
    }

    fun url(s: Svc, base: String) = "ws://${URI(base).host}:$port/chat/${s.id}?token=${s.chatToken}"

    private fun lineJson(l: ChatLine) = mapOf("event" to "message", "server_message_id" to l.serverId,
        "client_message_id" to l.clientId, "from" to l.from, "type" to l.type, "body" to l.body, "status" to l.status,
        "timestamp" to l.timestamp)

    private fun connections(s: Svc) = connections.filter { it.getAttachment<Svc>() == s }

    private fun sendTo(s: Svc, event: Map<String, Any?>) = connections(s).forEach { it.send(gson.toJson(event)) }

    fun statusChanged(s: Svc) = sendTo(s, mapOf("event" to "service-status-updated", "status" to s.status, "timestamp" to Fmt.iso(Date())))

    /** A message from the service's driver (HTTP: POST /admin/driver_message?service=&text=). */
    fun driverSays(s: Svc, text: String) = synchronized(backend) {
        val l = ChatLine(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "driver", "text", mapOf("text" to text),
            "delivered", Fmt.iso(Date()))
        s.chat += l
        sendTo(s, lineJson(l))
    }

    /** The service's driver is typing. */
    fun driverWrites(s: Svc) = sendTo(s, mapOf("event" to "writing", "from" to "driver", "timestamp" to Fmt.iso(Date())))

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = synchronized(backend) {
        val uri = URI(handshake.resourceDescriptor)
        val s = backend.services.firstOrNull { "/chat/${it.id}" == uri.path && "token=${it.chatToken}" == uri.query }
        if (s == null) conn.close(1008, "Unknown chat") else conn.setAttachment(s)
    }

    override fun onMessage(conn: WebSocket, message: String) = synchronized(backend) {
        val s = conn.getAttachment<Svc>() ?: return@synchronized
        val m = try { JsonParser.parseString(message).asJsonObject } catch (e: Exception) { return@synchronized }
        when (m.str("command")) {
            "get-history" -> {
                val end = m.str("next_token")?.toIntOrNull()?.takeIf { it > 0 }?.coerceAtMost(s.chat.size) ?: s.chat.size
                val start = maxOf(0, end - (m.get("limit")?.asInt ?: 100))
                conn.send(gson.toJson(mapOf("event" to "history-page", "items" to s.chat.subList(start, end).map { lineJson(it) },
                    "total" to s.chat.size, "next_token" to if (start > 0) start.toString() else null)))
            }
            "message" -> {
                val type = m.str("type") ?: "text"
                val body = m.obj("body") ?: JsonObject()
                val content: Map<String, Any?> = when (type) {
                    "text" -> mapOf("text" to body.str("text"))
                    "audio" -> mapOf("duration_ms" to body.get("duration_ms")?.asInt,
                        "url" to "http://${conn.localSocketAddress.hostString}:${backend.port}/files/${body.str("token")}")
                    else -> mapOf("lat" to body.str("lat"), "lon" to body.str("lon"))
                }
                val l = ChatLine(UUID.randomUUID().toString(), m.str("client_message_id") ?: "", "customer", type, content,
                    "delivered", Fmt.iso(Date()))
                s.chat += l
                conn.send(gson.toJson(mapOf("event" to "ack", "client_message_id" to l.clientId, "status" to l.status,
                    "timestamp" to l.timestamp)))
            }
            "ack" -> s.chat.firstOrNull { it.serverId == m.str("server_message_id") }?.status = "read"
            "check-online" -> conn.send(gson.toJson(mapOf("event" to "online", "online" to (s.taxi != null), "from" to "driver")))
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

    override fun onError(conn: WebSocket?, ex: Exception) {
        ex.printStackTrace()
    }

    override fun onStart() = started.countDown()
}

fun Backend.chatRoutes() = listOf(
    Route("GET", "/chat/audio/{id}/upload_url") { r ->
        val s = service(r.params["id"], customer(r))
        val key = "audio${s.id}-${UUID.randomUUID()}"
        // The policy holds only the key and a max, with none of the expiration or conditions an S3
        // POST policy carries.
        val policy = Base64.getEncoder().encodeToString(gson.toJson(mapOf("key" to key, "max" to 5_000_000)).toByteArray())
        // x-amz-algorithm is HMAC-SHA256 and x-amz-credential a fixed string here, where S3
        // expects AWS4-HMAC-SHA256 and a credential scoped by access key, date, region and
        // service.
        Reply(200, mapOf("token" to key, "max_file_size" to 5_000_000, "upload_url" to "${r.base}/chat/audio/upload",
            "upload_fields" to mapOf("key" to key, "x-amz-storage-class" to "STANDARD", "acl" to "private", "policy" to policy,
                "x-amz-credential" to "local/chat", "x-amz-algorithm" to "HMAC-SHA256", "x-amz-date" to Fmt.iso(Date()),
                "x-amz-security-token" to s.permalink, "x-amz-signature" to hmac(chat.uploadKey, policy))))
    },
    Route("POST", "/chat/audio/upload") { r ->
        val parts = r.parts().associateBy { it.name }
        val policy = parts["policy"]?.text ?: ""
        if (hmac(chat.uploadKey, policy) != parts["x-amz-signature"]?.text) throw Fail(403, "Signature does not match")
        val key = parts["key"]?.text ?: ""
        // Only looks for the quoted key in the decoded policy, while S3 checks every form field
        // against the policy's conditions and refuses an expired policy.
        if (!String(Base64.getDecoder().decode(policy)).contains("\"$key\"")) throw Fail(403, "Key not allowed by the policy")
        val file = parts["file"] ?: throw Fail(400, "file is required")
        // The limit is fixed here, whereas S3 takes it from the policy's content-length-range
        // condition.
        if (file.data.size > 5_000_000) throw Fail(400, "The file is too large")
        blobs[key] = (file.type ?: "audio/mp4") to file.data
        Reply(204, null)
    }
)
