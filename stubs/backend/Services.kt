// A replacement for the app's backend (see Backend.kt): services from request to rating,
// favourites and last addresses.
package backend

import com.google.gson.JsonObject
import java.util.Date
import java.util.UUID

val inProcess = listOf(1, 2, 3, 6, 7, 10, 11, 12)

/** Cancelling costs the agrupation's penalty once a taxi has the service, or a scheduled one is under 30 minutes away. */
fun penalised(s: Svc) = s.status in listOf(3, 6, 10, 11) || (s.status == 13 && s.scheduled!!.time - System.currentTimeMillis() < 30 * 60_000)

fun Backend.createService(r: Req): Svc {
    val c = customer(r)
    val b = r.json()
    val a = agr(b.str("agrupacion_id"))
    val o = b.obj("direccion") ?: throw Fail(422, "The pickup address is required")
    val from = LatLng.of(o.str("latitud", "latitude"), o.str("longitud", "longitude"))
        ?: throw Fail(422, "The pickup address has no position")
    if (from.km(a.centre) > a.radiusKm) throw Fail(422, "${a.name} does not serve the pickup address")
    val d = b.obj("destination")
    val to = d?.let { LatLng.of(it.str("latitude", "latitud", "lat"), it.str("longitude", "longitud", "lng")) }
    if (to == null && !a.optionalDestination) throw Fail(422, "${a.name} needs a destination")
    val passengers = b.get("passengers")?.asInt ?: 1
    if (passengers !in 1..4) throw Fail(422, "The number of passengers must be between 1 and 4")
    val asked = b.str("fecha_servicio_diferido")?.let { Fmt.parse(it) ?: throw Fail(422, "The date is not valid") }
    // A date given as the arrival time moves the pickup back by the trip's minutes.
    val arrival = b.str("calculate_scheduled_as_arrival_time") in listOf("1", "true")
    val at = if (asked != null && arrival && to != null) Date(asked.time - Backend.minutes(from.km(to) * 1.3) * 60_000L) else asked
    if (at != null && at.time < Date().time - 60_000) throw Fail(422, "The scheduled date must be in the future")
    val method = c.methods.firstOrNull { it.default }
    if (method?.className !in a.methods) throw Fail(422, "Your default payment method is not accepted by ${a.name}")
    fun keys(o: JsonObject?) = o?.entrySet()?.filter { it.value.isJsonPrimitive && it.value.asString == "true" || it.value.asString == "1" }?.map { it.key } ?: emptyList()
    val traveller = b.obj("viajero")
    val s = Svc(newId(), UUID.randomUUID().toString().take(8), c, a,
        o.entrySet().associate { it.key to it.value.takeIf { v -> v.isJsonPrimitive }?.asString },
        from, b.str("destination_address"), to, passengers, keys(b.obj("caracteristicas")), keys(b.obj("idiomas")),
        traveller?.str("nombre"), traveller?.str("telefono_aviso"), b.get("tip")?.asDouble ?: 0.0,
        b.str("preferred_taxi_permalink"), at, method, UUID.randomUUID().toString())
    services += s
    return s
}

fun Backend.serviceRoutes() = listOf(
    Route("POST", "/services") { r -> Reply(200, serviceJson(createService(r), r.base)) },
    Route("GET", "/v3/services/scheduled") { r ->
        val c = customer(r)
        Reply(200, services.filter { it.customer == c && it.scheduled != null }.sortedBy { it.scheduled }.map { serviceJson(it, r.base) })
    },
    Route("GET", "/service/{id}") { r -> Reply(200, serviceJson(service(r.params["id"], customer(r)), r.base)) },
    Route("GET", "/service/{id}/detail") { r -> Reply(200, serviceDetailJson(service(r.params["id"], customer(r)), r.base)) },
    Route("GET", "/service/{id}/positions") { r -> Reply(200, mapOf("positions" to service(r.params["id"], customer(r)).positions)) },
    Route("GET", "/service/{id}/receipt") { r ->
        val s = service(r.params["id"])
        Reply(200, "<html><body><h1>${s.agr.name}</h1><p>Service ${s.id}, ${Fmt.day(s.created)}</p>" +
            "<p>Total: ${Fmt.money(total(s))}</p></body></html>", "text/html")
    },
    Route("PUT", "/service/{id}/cancel") { r ->
        val s = service(r.params["id"], customer(r))
        if (s.status !in listOf(1, 2, 3, 6, 10, 11, 13)) throw Fail(422, "This service can no longer be cancelled")
        val reason = r.form()["reason"].orEmpty()
        if (reason.isEmpty() && s.status != 13) throw Fail(422, "Choose a cancellation reason")
        if (penalised(s)) s.penalty = s.agr.penalty
        s.cancelReason = cancelReasons.firstOrNull { it.first == reason }?.second ?: reason
        setStatus(s, 4)
        Reply(200, mapOf("message" to if (s.penalty > 0) "Service cancelled with a penalty" else "Service cancelled",
            "cancellation_penalty" to mapOf("amount" to Fmt.num(s.penalty), "currency" to "EUR")))
    },
    Route("PUT", "/service/{id}/confirm") { r ->
        val s = service(r.params["id"], customer(r))
        if (s.status == 3) setStatus(s, 6)
        Reply(200, serviceJson(s, r.base))
    },
    Route("POST", "/service/{id}/call_driver") { r ->
        val s = service(r.params["id"], customer(r))
        val t = s.taxi ?: throw Fail(422, "No taxi has been assigned yet")
        Reply(200, mapOf("message" to "Calling ${t.name}"))
    },
    Route("POST", "/service/{id}/rate") { r ->
        val s = service(r.params["id"], customer(r))
        val stars = r.q("stars")?.toIntOrNull() ?: 0
        if (s.status != 8) throw Fail(422, "Only finished services can be rated")
        if (stars !in 1..5) throw Fail(422, "The rating must be between 1 and 5 stars")
        s.stars = stars
        Reply(200, mapOf("message" to "Thank you for your rating"))
    },
    Route("GET", "/services") { r ->
        val c = customer(r)
        val offset = r.q("offset")?.toIntOrNull() ?: 0
        val limit = r.q("limit")?.toIntOrNull() ?: 10
        Reply(200, services.filter { it.customer == c }.reversed().drop(offset).take(limit).map { serviceJson(it, r.base) })
    },
    Route("GET", "/services/in_process") { r ->
        val c = customer(r)
        services.lastOrNull { it.customer == c && (it.status in inProcess || (it.status == 8 && !it.paid)) }
            ?.let { Reply(200, serviceJson(it, r.base)) } ?: Reply(204, null)
    },
    Route("GET", "/services/in_process_list") { r ->
        val c = customer(r)
        Reply(200, services.filter { it.customer == c && (it.status in inProcess || (it.status == 8 && !it.paid)) }
            .map { serviceJson(it, r.base) })
    },
    Route("GET", "/favorites") { r ->
        Reply(200, customer(r).favourites.map {
            mapOf("id" to it.id.toString(), "alias" to it.alias, "address" to addressJson(it.address, it.pos, it.extra),
                "default_favorite" to it.default)
        })
    },
    Route("POST", "/favorites") { r ->
        val c = customer(r)
        val f = r.json().obj("favorito") ?: throw Fail(422, "favorito is required")
        val pos = LatLng.of(f.str("lat"), f.str("lng")) ?: throw Fail(422, "The favourite has no position")
        val alias = f.str("alias") ?: throw Fail(422, "The favourite needs a name")
        val default = f.get("default_favorite")?.asBoolean ?: false
        if (default) c.favourites.forEach { it.default = false }
        c.favourites += Favourite(newId(), alias, f.str("direccion") ?: alias, pos, f.str("datos_extra"), default || c.favourites.isEmpty())
        Reply(200, mapOf("message" to "Favourite saved"))
    },
    Route("PUT", "/favorite/{id}") { r ->
        val c = customer(r)
        val fav = c.favourites.firstOrNull { it.id.toString() == r.params["id"] } ?: throw Fail(404, "Favourite not found")
        val f = r.json().obj("favorito") ?: throw Fail(422, "favorito is required")
        f.str("alias")?.let { fav.alias = it }
        if (f.get("default_favorite")?.asBoolean == true) c.favourites.forEach { it.default = it == fav }
        else if (f.has("default_favorite")) fav.default = false
        Reply(200, mapOf("message" to "Favourite updated"))
    },
    Route("DELETE", "/favorite/{id}") { r ->
        val c = customer(r)
        if (!c.favourites.removeIf { it.id.toString() == r.params["id"] }) throw Fail(404, "Favourite not found")
        Reply(200, mapOf("message" to "Favourite deleted"))
    },
    Route("GET", "/last_addresses") { r ->
        val c = customer(r)
        val seen = mutableSetOf<String>()
        val list = services.filter { it.customer == c }.reversed().flatMap { s ->
            listOfNotNull(s.to?.let { (s.destinationText ?: "") to it }, (s.origin["nombre"] ?: "") to s.from)
        }.filter { seen.add(it.first + it.second) }.take(10).map { (name, pos) ->
            val p = gazetteer.minByOrNull { it.pos.km(pos) }!!
            mapOf("name" to name, "street" to p.street, "locality" to p.locality, "province" to "Madrid", "country" to "España",
                "latitude" to pos.lat.toString(), "longitude" to pos.lng.toString())
        }
        Reply(200, list)
    }
)
