// A replacement for the app's backend (see Backend.kt): gazetteer, nearest taxis, agrupations with
// their fares, and the route directions that services/ServiceMaps asks Google for.
package backend

import java.text.Normalizer
import java.util.Date

class Place(val name: String, val street: String, val number: String, val locality: String, val pos: LatLng, val zone: String)

val gazetteer = listOf(
    Place("Puerta del Sol", "Puerta del Sol", "1", "Madrid", LatLng(40.4169, -3.7035), "centro"),
    Place("Plaza Mayor", "Plaza Mayor", "1", "Madrid", LatLng(40.4155, -3.7074), "centro"),
    Place("Museo del Prado", "Paseo del Prado", "8", "Madrid", LatLng(40.4138, -3.6921), "centro"),
    Place("Estación de Atocha", "Plaza del Emperador Carlos V", "1", "Madrid", LatLng(40.4066, -3.6892), "centro"),
    Place("Palacio Real", "Calle de Bailén", "10", "Madrid", LatLng(40.4180, -3.7143), "centro"),
    Place("Gran Vía 28", "Gran Vía", "28", "Madrid", LatLng(40.4200, -3.7025), "centro"),
    Place("Calle de Alcalá 100", "Calle de Alcalá", "100", "Madrid", LatLng(40.4222, -3.6780), "salamanca"),
    Place("Estadio Santiago Bernabéu", "Paseo de la Castellana", "144", "Madrid", LatLng(40.4531, -3.6883), "chamartin"),
    Place("Estación de Chamartín", "Calle de Agustín de Foxá", "1", "Madrid", LatLng(40.4722, -3.6825), "chamartin"),
    Place("Aeropuerto Terminal 4", "Avenida de la Hispanidad", "1", "Madrid", LatLng(40.4919, -3.5932), "barajas"),
    Place("Aeropuerto Terminal 1", "Avenida de la Hispanidad", "2", "Madrid", LatLng(40.4676, -3.5706), "barajas"),
    Place("Plaza de Zocodover", "Plaza de Zocodover", "1", "Toledo", LatLng(39.8581, -4.0226), "toledo") // outside every fleet's area
)

fun plain(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

fun placeJson(p: Place, at: LatLng = p.pos) = mapOf(
    "nombre" to p.name, "calle" to p.street, "numero" to p.number, "localidad" to p.locality, "provincia" to "Madrid",
    "pais" to "España", "latitud" to at.lat.toString(), "longitud" to at.lng.toString(), "location_id" to p.zone
)

/** The place that a position within 3 km of it geocodes to. */
fun placeNear(at: LatLng) = gazetteer.minByOrNull { it.pos.km(at) }!!.takeIf { it.pos.km(at) < 3 }

/** Google's encoded polyline format: deltas of 1e-5 degrees, zig-zag, five-bit chunks + 63. */
fun encodePolyline(points: List<LatLng>): String {
    val out = StringBuilder()
    var pLat = 0L
    var pLng = 0L
    for (p in points) {
        val lat = Math.round(p.lat * 1e5)
        val lng = Math.round(p.lng * 1e5)
        for (d in listOf(lat - pLat, lng - pLng)) {
            var v = if (d < 0) (d shl 1).inv() else d shl 1
            while (v >= 0x20) {
                out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                v = v shr 5
            }
            out.append((v + 63).toInt().toChar())
        }
        pLat = lat
        pLng = lng
    }
    return out.toString()
}

fun Backend.geoRoutes() = listOf(
    Route("POST", "/geocode/reverse") { r ->
        val p = r.json().obj("position") ?: throw Fail(422, "position is required")
        val at = LatLng.of(p.str("latitude", "latitud", "lat"), p.str("longitude", "longitud", "lng"))
            ?: throw Fail(422, "position is not valid")
        Reply(200, mapOf("addresses" to listOfNotNull(placeNear(at)?.let { placeJson(it, at) })))
    },
    Route("GET", "/geocode/search") { r ->
        val words = plain(r.q("address") ?: "").split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val near = LatLng.of(r.q("near[latitude]"), r.q("near[longitude]")) ?: agrs[0].centre
        val found = gazetteer.filter { p -> words.isNotEmpty() && words.all { plain(p.name + " " + p.street + " " + p.locality).contains(it) } }
            .sortedBy { it.pos.km(near) }
        Reply(200, mapOf("addresses" to found.map { placeJson(it) }))
    },
    Route("GET", "/taxis/nearest") { r ->
        val a = agrOf(r, "agrupacion_id")
        val at = LatLng.of(r.q("latitude"), r.q("longitude")) ?: a.centre
        val list = taxis.filter { !it.busy && it.agrId == a.id && it.pos.km(at) < 10 }.sortedBy { it.pos.km(at) }
            .map { taxiJson(it, at) }
        Reply(200, mapOf("nearestTaxi" to list))
    },
    Route("POST", "/v4/agrupations/search") { r ->
        val c = r.token?.let { tokens[it] }
        val accounting = r.q("accounting") == "true"
        val last = services.lastOrNull { it.customer == c }?.from
        val from = LatLng.of(r.q("origin_latitude"), r.q("origin_longitude")) ?: last
        val to = LatLng.of(r.q("destination_latitude"), r.q("destination_longitude"))
        val at = r.q("at")?.let { Fmt.parse(it) ?: throw Fail(422, "The date is not valid") }
        if (at != null && at.time < Date().time - 60_000) throw Fail(422, "The scheduled date must be in the future")
        val list = if (accounting) agrs else agrs.filter { a -> (from ?: a.centre).km(a.centre) <= a.radiusKm }
        // This backend keeps no bookings under a locator, so none is ever found.
        r.q("alsa_locator")?.let { throw Fail(422, "No booking has the locator $it") }
        Reply(200, list.map { a ->
            agrJson(a, c, if (from != null && to != null) fareJson(a, from.km(to) * 1.3, at != null) else null, accounting)
                .plus("isNearest" to (a == list.minByOrNull { (from ?: it.centre).km(it.centre) }))
        })
    },
    Route("GET", "/maps/api/directions/json") { r ->
        val from = r.q("origin")?.split(",")?.let { LatLng.of(it.getOrNull(0), it.getOrNull(1)) }
        val to = r.q("destination")?.split(",")?.let { LatLng.of(it.getOrNull(0), it.getOrNull(1)) }
        // Google's Directions API also accepts addresses and place names as origin and
        // destination, but this stub reads only "lat,lng" pairs. For anything else, or when either
        // one is missing, it answers status NOT_FOUND with no routes.
        if (from == null || to == null) return@Route Reply(200, mapOf("status" to "NOT_FOUND", "routes" to emptyList<Any>()))
        val km = from.km(to) * 1.3
        // Unlike Google, which follows the road network and lists turn-by-turn steps, this stub
        // draws a straight line of 11 evenly spaced points and leaves the steps list empty. Its
        // distance is the great-circle distance times 1.3, so a 10 km straight line is reported as
        // 13 km.
        val points = (0..10).map { from.toward(to, it / 10.0) }
        fun loc(p: LatLng) = mapOf("lat" to p.lat, "lng" to p.lng)
        Reply(200, mapOf("status" to "OK", "routes" to listOf(mapOf(
            "bounds" to mapOf("northeast" to loc(LatLng(maxOf(from.lat, to.lat), maxOf(from.lng, to.lng))),
                "southwest" to loc(LatLng(minOf(from.lat, to.lat), minOf(from.lng, to.lng)))),
            "legs" to listOf(mapOf("steps" to emptyList<Any>(), "start_location" to loc(from), "end_location" to loc(to),
                "distance" to mapOf("text" to Fmt.km(km), "value" to Math.round(km * 1000)),
                "duration" to mapOf("text" to "${Backend.minutes(km)} min", "value" to Backend.minutes(km) * 60))),
            "overview_polyline" to mapOf("points" to encodePolyline(points))
        ))))
    }
)
