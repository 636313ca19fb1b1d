// A replacement for the app's backend (see Backend.kt): the in-memory records it keeps.
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LatLng(val lat: Double, val lng: Double) {
    override fun toString() = "$lat,$lng"

    /** Great-circle distance in km. */
    fun km(o: LatLng): Double {
        val dLat = Math.toRadians(o.lat - lat)
        val dLng = Math.toRadians(o.lng - lng)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(o.lat)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    fun toward(o: LatLng, f: Double) = LatLng(lat + (o.lat - lat) * f, lng + (o.lng - lng) * f)

    companion object {
        fun of(lat: String?, lng: String?): LatLng? {
            val a = lat?.toDoubleOrNull() ?: return null
            val b = lng?.toDoubleOrNull() ?: return null
            return LatLng(a, b)
        }
    }
}

/** An agrupation (a taxi company's area) with its fare model. */
class Agr(
    val id: String, val permalink: String, val name: String, val centre: LatLng, val radiusKm: Double,
    val base: Double, val perKm: Double, val perMin: Double, val scheduledFee: Double, val penalty: Double,
    val optionalDestination: Boolean, val accountId: Int, val methods: List<String>, val reasonRequired: Boolean = true,
    val ivr: Boolean = false // the customer calls the driver through the fleet's switchboard (POST /service/{id}/call_driver)
)

class Taxi(
    val permalink: String, val name: String, val plate: String, val model: String, val license: String,
    val phone: String, val agrId: String, var pos: LatLng, val extras: Set<String>, val languages: Set<String>
) {
    var busy = false
}

class Method(val id: String, val className: String, val name: String, var default: Boolean = false,
             val month: Int? = null, val year: Int? = null)

class Movement(val id: Int, val date: Date, val amount: Double, val concept: String, val metaType: Int)

class Inbox(val id: Int, val subject: String, val body: String, val sender: String, val canReplies: Boolean,
            val date: Date = Date()) {
    var readed = false
    var deleted = false
    val replies = mutableListOf<Inbox>()
}

class Answer(val id: Int, val content: String, val by: String, val type: String, val attachments: List<Pair<String, String>>)

class Ticket(val id: Int, val subject: String, val content: String, val type: String, val service: Int?,
             val agrId: String, val attachments: List<Pair<String, String>>) {
    var status = "pending"
    val answers = mutableListOf<Answer>()
}

class Favourite(val id: Int, var alias: String, val address: String, val pos: LatLng, val extra: String?, var default: Boolean)

class Customer(val id: Int, var phone: String, var email: String, var password: String, var name: String) {
    var company = false
    var cifnif: String? = null
    var address: String? = null
    var invoiceAddress: String? = null
    var invoice = false
    var avatar: String? = null
    var logo: String? = null
    var fbUid: String? = null
    var code: String? = null
    var active = false
    var renewPrivacy = false
    var removeRequested = false
    val fcmTokens = mutableSetOf<String>()
    val methods = mutableListOf(Method("cash", "cash", "Cash", true))
    val favourites = mutableListOf<Favourite>()
    val balances = mutableMapOf<String, Double>()
    val movements = mutableMapOf<String, MutableList<Movement>>()
    val inbox = mutableListOf<Inbox>()
    val tickets = mutableListOf<Ticket>()
}

class ChatLine(val serverId: String, val clientId: String, val from: String, val type: String,
               val body: Map<String, Any?>, var status: String, val timestamp: String)

class Svc(
    val id: Int, val permalink: String, val customer: Customer, val agr: Agr, val origin: Map<String, String?>,
    val from: LatLng, val destinationText: String?, val to: LatLng?, val passengers: Int,
    val options: List<String>, val languages: List<String>, val traveller: String?, val travellerPhone: String?,
    var tip: Double, val preferredTaxi: String?, val scheduled: Date?, val method: Method?, val chatToken: String
) {
    val created = Date()
    var status = if (scheduled != null) 13 else 1
    var since = System.currentTimeMillis()
    var taxi: Taxi? = null
    val positions = mutableListOf<String>()
    var paid = false
    var stars = 0
    var cancelReason: String? = null
    var penalty = 0.0
    val chat = mutableListOf<ChatLine>()
}

object Fmt {
    fun day(d: Date) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)
    fun hour(d: Date) = SimpleDateFormat("HH:mm", Locale.US).format(d)
    fun stamp(d: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d)
    fun iso(d: Date) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(d)
    fun money(v: Double) = String.format(Locale.US, "%.2f €", v)
    fun num(v: Double) = String.format(Locale.US, "%.2f", v)
    fun km(v: Double) = String.format(Locale.US, "%.1f km", v)
    fun r2(v: Double) = Math.round(v * 100) / 100.0

    /** Dates arrive as the app writes them: "yyyy-MM-dd HH:mm[:ss]" or ISO-8601. */
    fun parse(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        for (p in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm")) {
            try {
                return SimpleDateFormat(p, Locale.US).apply { isLenient = false }.parse(s.trim())
            } catch (e: Exception) {
            }
        }
        return null
    }
}
