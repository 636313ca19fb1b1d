// A replacement for the app's backend (see Backend.kt): the request and reply plumbing of its
// HTTP server, on the JDK's com.sun.net.httpserver.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** An error answered as {"error": message}, or {"error":{"title","errors"}} when errors are given. */
class Fail(val code: Int, message: String, val errors: List<String>? = null) : Exception(message)

class Reply(val code: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

class Part(val name: String, val filename: String?, val type: String?, val data: ByteArray) {
    val text get() = String(data, Charsets.UTF_8)
}

class Req(val ex: HttpExchange, val params: Map<String, String>) {
    val method: String = ex.requestMethod
    val body: ByteArray = ex.requestBody.readBytes()
    val query: Map<String, String> = decode(ex.requestURI.rawQuery)

    /** Interceptors may send a header twice: the last non-empty value counts. */
    fun header(name: String): String? = ex.requestHeaders[name]?.lastOrNull { it.isNotBlank() }

    val token get() = header("Authorization")?.removePrefix("Bearer ")?.trim()

    /** Absolute URLs the app opens or calls back are built on the host it reached. */
    val base get() = "http://" + (header("Host") ?: "localhost")

    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() && it != "null" }

    fun json(): JsonObject = try {
        JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        throw Fail(400, "Malformed JSON body")
    }

    fun form(): Map<String, String> = decode(String(body, Charsets.UTF_8))

    /** multipart/form-data, split on its boundary; bytes are kept as ISO-8859-1 chars while splitting. */
    fun parts(): List<Part> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyList()
        val all = String(body, Charsets.ISO_8859_1)
        return all.split("--$boundary").mapNotNull { chunk ->
            val headEnd = chunk.indexOf("\r\n\r\n")
            if (headEnd < 0) return@mapNotNull null
            val head = chunk.substring(0, headEnd)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val type = Regex("(?i)content-type: *([^\r\n]+)").find(head)?.groupValues?.get(1)
            Part(name, filename, type, chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        fun decode(raw: String?): Map<String, String> =
            raw?.split("&")?.filter { it.isNotEmpty() }?.associate {
                val i = it.indexOf('=')
                val k = if (i < 0) it else it.substring(0, i)
                val v = if (i < 0) "" else it.substring(i + 1)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            } ?: emptyMap()
    }
}

/** A path template such as "/service/{id}/cancel" matched against the request path. */
class Route(val method: String, template: String, val handle: (Req) -> Reply) {
    private val names = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
    private val regex = Regex("^" + template.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")

    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val m = regex.find(path) ?: return null
        return names.zip(m.groupValues.drop(1)).toMap()
    }
}

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

fun JsonObject.str(vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
    get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
}

fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

fun send(ex: HttpExchange, reply: Reply) {
    val bytes = when (val b = reply.body) {
        null -> null
        is ByteArray -> b
        is String -> b.toByteArray(Charsets.UTF_8)
        else -> gson.toJson(b).toByteArray(Charsets.UTF_8)
    }
    if (bytes != null) ex.responseHeaders.add("Content-Type", reply.type)
    ex.sendResponseHeaders(reply.code, if (bytes == null) -1 else bytes.size.toLong())
    bytes?.let { ex.responseBody.write(it) }
    ex.close()
}
