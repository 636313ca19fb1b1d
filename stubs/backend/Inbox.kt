// A replacement for the app's backend (see Backend.kt): inbox messages and support tickets.
package backend

import java.text.SimpleDateFormat
import java.util.Locale

val ticketStatuses = mapOf("pending" to "Pending", "approved" to "Approved", "rejected" to "Rejected",
    "closed" to "Closed", "waiting_answer" to "Waiting for your answer")
val ticketTypes = mapOf("complain" to "Complaint", "suggestion" to "Suggestion", "question" to "Question",
    "claim" to "Claim", "other" to "Other")

fun inboxJson(m: Inbox): Map<String, Any?> = mapOf(
    "id" to m.id, "subject" to m.subject, "body" to m.body, "sender" to m.sender,
    "date" to SimpleDateFormat("dd/MM/yyyy", Locale.US).format(m.date), "time" to SimpleDateFormat("H:mm", Locale.US).format(m.date),
    "readed" to m.readed, "can_replies" to m.canReplies, "metadata" to mapOf("call_number" to "900100200"),
    "replies" to m.replies.map { inboxJson(it) }
)

fun Backend.ticketJson(t: Ticket, c: Customer) = mapOf(
    "id" to t.id.toString(), "permalink" to "T${t.id}", "status" to mapOf("key" to t.status, "description" to ticketStatuses[t.status]),
    "ticket_type" to mapOf("key" to t.type, "description" to ticketTypes[t.type]), "content" to t.content,
    "agrupation" to agr(t.agrId).name, "subject" to t.subject, "service" to t.service, "petitioner" to c.name, "email" to c.email,
    "agrupacion_id" to t.agrId.toInt(), "attachments" to t.attachments.map { mapOf("id" to it.first.toInt(), "label" to it.second) },
    "answers" to t.answers.map { a ->
        mapOf("id" to a.id, "content" to a.content, "answered_by" to a.by, "answer_type" to a.type,
            "attachments" to a.attachments.map { mapOf("id" to it.first.toInt(), "label" to it.second) })
    }
)

/** Attached files are kept as blobs; the label is the file name without the device path. */
fun Backend.attachments(parts: List<Part>) = parts.filter { it.filename != null && it.data.isNotEmpty() }.map {
    val id = newId().toString()
    blobs[id] = (it.type ?: "application/octet-stream") to it.data
    id to it.filename!!.substringAfterLast('/')
}

fun Backend.inboxRoutes() = listOf(
    Route("GET", "/messages") { r ->
        val offset = r.q("offset")?.toIntOrNull() ?: 0
        Reply(200, mapOf("messages" to customer(r).inbox.filter { !it.deleted }.reversed().drop(offset).take(10).map { inboxJson(it) }))
    },
    Route("GET", "/message/{id}") { r ->
        Reply(200, inboxJson(customer(r).inbox.firstOrNull { it.id.toString() == r.params["id"] && !it.deleted }
            ?: throw Fail(404, "Message not found")))
    },
    Route("PUT", "/message/{id}/readed") { r ->
        val m = customer(r).inbox.firstOrNull { it.id.toString() == r.params["id"] } ?: throw Fail(404, "Message not found")
        m.readed = true
        Reply(200, mapOf("message" to "Message read"))
    },
    Route("DELETE", "/message/{id}") { r ->
        val m = customer(r).inbox.firstOrNull { it.id.toString() == r.params["id"] } ?: throw Fail(404, "Message not found")
        m.deleted = true
        Reply(200, mapOf("message" to "Message deleted"))
    },
    Route("POST", "/messages") { r ->
        val c = customer(r)
        val b = r.json()
        val id = b.str("id", "message_id", "parent_id")
        val m = c.inbox.firstOrNull { it.id.toString() == id && !it.deleted } ?: throw Fail(404, "Message not found")
        if (!m.canReplies) throw Fail(422, "This message can't be answered")
        val body = b.str("body") ?: throw Fail(422, "The reply is empty")
        m.replies += Inbox(newId(), b.str("subject") ?: "Re: ${m.subject}", body, c.name, false).also { it.readed = true }
        Reply(200, inboxJson(m))
    },
    Route("POST", "/support_ticket") { r ->
        val c = customer(r)
        val parts = r.parts()
        fun field(n: String) = parts.firstOrNull { it.name == "support_ticket[$n]" }?.text?.takeIf { it.isNotBlank() }
        val subject = field("subject") ?: throw Fail(422, "The subject is required")
        val content = field("content") ?: throw Fail(422, "The description is required")
        val service = field("servicio_id")?.let { id -> service(id, c).id }
        val type = field("ticket_type")?.takeIf { it in ticketTypes } ?: "other"
        val t = Ticket(newId(), subject, content, type, service, service?.let { service(it.toString()).agr.id } ?: agrs[0].id,
            attachments(parts))
        c.tickets += t
        Reply(200, mapOf("support_ticket_id" to t.id.toString()))
    },
    Route("GET", "/support_tickets") { r ->
        val c = customer(r)
        val status = r.q("status")
        val agrId = r.q("agrupation_id")?.let { agr(it).id }
        Reply(200, c.tickets.filter { (status == null || it.status == status) && (agrId == null || it.agrId == agrId) }.reversed()
            .drop(r.q("offset")?.toIntOrNull() ?: 0).take(r.q("limit")?.toIntOrNull() ?: 10).map { ticketJson(it, c) })
    },
    Route("GET", "/support_ticket/{id}") { r ->
        val c = customer(r)
        Reply(200, ticketJson(c.tickets.firstOrNull { it.id.toString() == r.params["id"] } ?: throw Fail(404, "Ticket not found"), c))
    },
    Route("POST", "/support_ticket/{id}/answer") { r ->
        val c = customer(r)
        val t = c.tickets.firstOrNull { it.id.toString() == r.params["id"] } ?: throw Fail(404, "Ticket not found")
        if (t.status == "closed") throw Fail(422, "The ticket is closed")
        val parts = r.parts()
        val content = parts.firstOrNull { it.name == "answer[content]" }?.text?.takeIf { it.isNotBlank() }
            ?: throw Fail(422, "The answer is empty")
        t.answers += Answer(newId(), content, c.name, "customer", attachments(parts))
        t.status = "pending"
        Reply(200, mapOf("support_ticket_id" to t.id.toString()))
    },
    Route("GET", "/support_ticket/download_attachment/{id}") { r ->
        val c = customer(r)
        val id = r.params["id"]
        if (c.tickets.none { t -> t.attachments.any { it.first == id } || t.answers.any { a -> a.attachments.any { it.first == id } } })
            throw Fail(404, "Attachment not found")
        val b = blobs[id]!!
        Reply(200, b.second, b.first)
    }
)
