// A replacement for the app's backend (see Backend.kt): the JSON shapes of its answers, named as
// the app's datamodel classes read them.
package backend

import java.util.Date

val extras = listOf("pet" to "Pet friendly", "wheelchair" to "Wheelchair accessible", "baby_seat" to "Baby seat")
val languages = listOf("en" to "English", "fr" to "French", "de" to "German")
val cancelReasons = listOf("wait_too_long" to "The taxi takes too long", "changed_plans" to "My plans changed",
    "other_causes" to "Other causes")

fun extraList(l: List<Pair<String, String>>) = l.map { mapOf("key" to it.first, "description" to it.second, "show" to true) }

val statusNames = mapOf(1 to "Searching taxi", 2 to "Searching taxi", 3 to "Taxi accepted", 4 to "Cancelled",
    6 to "Taxi on the way", 7 to "On board", 8 to "Finished", 9 to "No taxi available", 10 to "Taxi arrived",
    11 to "Taxi at the pickup point", 13 to "Scheduled")

fun Backend.clientJson(c: Customer, token: String? = null) = mapOf(
    "id" to c.id.toString(), "phone" to c.phone, "name" to c.name, "email" to c.email, "avatar" to c.avatar,
    "logo" to c.logo, "auth_token" to token, "company" to c.company, "rating" to "5.0",
    "renew_privacy" to c.renewPrivacy, "cifnif" to c.cifnif, "invoice_address" to c.invoiceAddress,
    "invoice" to c.invoice, "address" to c.address
)

fun Backend.configJson(a: Agr, base: String) = mapOf(
    "url_lost_password" to "$base/pages/lost_password", "url_terms_conditions" to "$base/pages/terms",
    "url_help_login" to "$base/pages/help", "url_help_menu" to "$base/pages/help", "url_privacy" to "$base/pages/privacy",
    "url_help_signup" to "$base/pages/help", "tip_incentive_help_link" to "$base/pages/help",
    "show_extra_passengers" to true, "show_special_languages" to true, "related_agrupations" to false,
    "min_version_android" to minVersionAndroid, "taxi_languages" to extraList(languages), "cancellation_reasons" to extraList(cancelReasons),
    "show_hours_count" to false, "reference_required" to false, "show_any_agrupation" to true, "extras" to extraList(extras),
    "slogan" to "Your taxi, now", "subdomain" to a.permalink, "optional_destination" to a.optionalDestination,
    "tip_incentive" to true, "tip_step" to 0.5, "currency" to "EUR", "show_near_taxis_for_customer" to true,
    "show_distance_to_near_taxis_for_customer" to true, "search_policy" to "direct_taxi_selection", "accuracy" to 100,
    "google_maps_api_key_android" to "", "register_customer_promo_code_required" to false,
    "register_customer_promo_code_visible" to true, "register_customer_show_company" to true, "accounting_enabled" to true,
    "wallet" to mapOf("enable" to true, "minimumAmount" to 5, "maximumAmount" to 200, "walletStep" to 5),
    "only_scheduled_services" to false, "max_num_passengers" to 4
)

/** The fare from origin to destination: base + per km + per minute (+ the scheduled surcharge). */
fun fareJson(a: Agr, km: Double, scheduled: Boolean): Map<String, Any?> {
    val min = Backend.minutes(km)
    val amount = Backend.fareAmount(a, km, scheduled)
    return mapOf(
        "type" to "estimate", "currency" to "EUR", "estimate" to amount, "low_estimate" to Fmt.r2(amount * 0.9),
        "high_estimate" to Fmt.r2(amount * 1.1), "scheduled" to if (scheduled) Fmt.money(a.scheduledFee) else null,
        "scheduled_amount" to if (scheduled) amount else null, "fare" to Fmt.money(amount), "amount" to amount,
        "amount_without_discount" to amount,
        "breakdown" to listOf(
            mapOf("label" to "Distance", "value" to Fmt.km(km), "key" to "distance", "numeric" to Fmt.r2(km)),
            mapOf("label" to "Time", "value" to "$min min", "key" to "time", "numeric" to min)),
        "info" to if (scheduled) listOf(mapOf("key" to "scheduled", "type" to "info",
            "value" to "Scheduled services carry a surcharge of ${Fmt.money(a.scheduledFee)}")) else emptyList()
    )
}

fun Backend.agrJson(a: Agr, c: Customer?, fare: Map<String, Any?>? = null, withBalance: Boolean = false) = mapOf(
    "id" to a.id, "name" to a.name, "logo" to null, "extras" to extraList(extras), "show_extra_passengers" to true,
    "max_num_passengers" to 4, "show_special_languages" to true, "relatedAgrupations" to false,
    "optional_destination" to a.optionalDestination, "reference_required" to false, "cancellation_reason_required" to a.reasonRequired,
    "can_pay_customer_default_payment" to (c?.methods?.firstOrNull { it.default }?.className in a.methods),
    "tip_incentive" to true, "tip_step" to 0.5, "currency" to "EUR", "show_near_taxis_for_customer" to true,
    "search_policy" to "direct_taxi_selection", "account_id" to a.accountId, "only_scheduled_services" to false,
    "fare" to fare,
    "balance" to if (withBalance && c != null) balanceJson(c, a) else null
)

fun balanceJson(c: Customer, a: Agr) = mapOf(
    "balance" to (c.balances[a.id] ?: 0.0),
    "updated_at" to Fmt.stamp(c.movements[a.id]?.firstOrNull()?.date ?: Date()), "currency" to "EUR"
)

fun taxiJson(t: Taxi, to: LatLng) = mapOf(
    "permalink" to t.permalink, "name" to t.name, "license" to t.license, "latitude" to t.pos.lat.toString(),
    "longitude" to t.pos.lng.toString(), "model" to t.model, "plate" to t.plate, "telephone" to t.phone,
    "distance" to Fmt.km(t.pos.km(to)), "time" to "${Backend.minutes(t.pos.km(to) * 1.3)} min",
    "rate" to 4.8, "extra_options_description" to t.extras.joinToString(", ")
)

fun methodJson(m: Method, url: String? = null, base: String? = null) = mapOf(
    "id" to m.id, "class_name" to m.className, "name" to m.name, "url" to url, "default" to m.default,
    "token_available" to (m.month != null), "require_credit_card" to false, "can_be_deleted" to (m.className != "cash"),
    "expiration_date" to m.month?.let { mapOf("month" to m.month, "year" to m.year) },
    "prepaid_recharge_url" to if (m.className == "prepaid" && base != null) "$base/pages/wallet" else null
)

/** An address as the app's Address reads it: the name sent, with the street, number and locality of the place there. */
fun addressJson(name: String?, pos: LatLng, extra: String? = null) = (placeNear(pos)?.let { placeJson(it, pos) } ?: emptyMap()) + mapOf(
    "nombre" to name, "latitud" to pos.lat.toString(), "longitud" to pos.lng.toString(), "datos_extra" to extra
)

fun Backend.serviceJson(s: Svc, base: String): MutableMap<String, Any?> {
    val km = km(s)
    val fare = if (s.to != null) fareJson(s.agr, km, s.scheduled != null) else null
    val amount = Backend.fareAmount(s.agr, km, s.scheduled != null)
    val total = total(s)
    val done = s.status == 8
    val taxi = s.taxi
    val when_ = s.scheduled ?: s.created
    val penalised = penalised(s)
    return mutableMapOf(
        "id" to s.id.toString(), "permalink" to s.permalink, "status_code" to s.status, "status_name" to statusNames[s.status],
        "passengers" to s.passengers.toString(), "characteristics" to s.options.joinToString(", "),
        "programacion" to s.scheduled?.let { mapOf("fecha" to Fmt.day(it), "hora" to Fmt.hour(it)) },
        "date" to Fmt.day(when_), "time" to Fmt.hour(when_),
        "taxi" to taxi?.let { taxiJson(it, s.from) },
        "times_and_distances" to mapOf(
            "travel" to s.to?.let { mapOf("time" to "${Backend.minutes(km)} min", "distance" to Fmt.km(km)) },
            "to_passenger" to taxi?.let { mapOf("time" to "${Backend.minutes(it.pos.km(s.from) * 1.3)} min",
                "distance" to Fmt.km(it.pos.km(s.from))) }),
        "cancellation_allowed_on_pickup_point" to true, "use_ivr_to_call_taxi" to s.agr.ivr, "max_call_time" to 60,
        "viajero" to s.traveller, "address" to addressJson(null, s.from) + s.origin.filterValues { it != null }, "destination" to s.to?.let { addressJson(s.destinationText, it) },
        "fare" to fare, "calculated_fare" to if (done) fare else null, "other_amount_breakdown" to emptyList<Any>(),
        "can_be_paid" to (done && !s.paid), "paid" to s.paid, "prepaid" to (s.method?.className == "prepaid"),
        "customer_cancellation_reason" to s.cancelReason,
        "numeric_amounts" to mapOf("numeric_total" to total, "numeric_amount" to amount, "numeric_gateway" to 0.0,
            "numeric_toll" to 0.0, "numeric_other_amount" to 0.0, "numeric_paid" to if (s.paid) total else 0.0,
            "numeric_pending" to if (s.paid) 0.0 else total, "numeric_tip" to s.tip,
            "numeric_total_amount_without_tip" to amount, "extras" to emptyList<Any>()),
        "amounts" to mapOf("total" to Fmt.money(total), "amount" to Fmt.money(amount), "gateway" to Fmt.money(0.0),
            "toll" to Fmt.money(0.0), "other_amount" to Fmt.money(0.0), "paid" to Fmt.money(if (s.paid) total else 0.0),
            "pending" to Fmt.money(if (s.paid) 0.0 else total), "tip" to Fmt.money(s.tip),
            "total_amount_without_tip" to Fmt.money(amount), "total_amount_with_commission" to Fmt.money(total),
            "libercab_commission" to Fmt.money(0.0)),
        "currency" to "EUR", "locale" to "es", "agrupation" to agrJson(s.agr, s.customer),
        "rate" to s.stars, "customer_rate" to if (s.stars > 0) mapOf("rate" to s.stars.toFloat(), "comment" to "") else null,
        "payment_method" to s.method?.let { methodJson(it, servicePayUrl(s, it, base)) },
        "show_no_taxi_message_incentivator" to (s.status == 9),
        "chat" to mapOf("url" to chat.url(s, base), "transport" to "websocket",
            "pending_messages" to s.chat.count { it.from == "driver" && it.status != "read" }),
        // What cancelling would cost now, or what the cancellation cost.
        "cancellation_penalty" to (if (penalised) s.agr.penalty else s.penalty).takeIf { it > 0 }
            ?.let { mapOf("amount" to Fmt.num(it), "currency" to "EUR") },
        "has_penalty" to (penalised || s.penalty > 0), "cancellable" to (s.status in listOf(1, 2, 3, 6, 10, 11, 13))
    )
}

fun Backend.serviceDetailJson(s: Svc, base: String) = serviceJson(s, base).apply {
    val km = km(s)
    put("num_passengers", s.passengers)
    put("viajero_telefono", s.travellerPhone)
    put("fare", mapOf("distance" to Fmt.km(km), "time" to "${Backend.minutes(km)} min", "fare" to get("fare")))
    put("extended_agrupation_info", get("agrupation"))
    put("selected_languages", s.languages)
    put("extras", s.options)
    put("ticket_pdf_url", if (s.status == 8) "$base/service/${s.id}/receipt" else null)
}
