// A replacement for the app's backend (see Backend.kt): payment methods, the Redsys steps, the
// wallet, and a stand-in for the Redsys SOAP gateway (a billing service: it refuses every
// operation unless a test has set Backend.gatewayPaid).
package backend

import java.util.Base64
import java.util.Calendar
import java.util.Date
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/** A payment waiting for the gateway: pay a service, save a card or recharge a wallet. */
class PayOp(val order: String, val customer: Customer, val kind: String, val svc: Svc?, val agr: Agr?,
            val amount: Double, val key: ByteArray = Random.nextBytes(32))

val metaTypes = mapOf(1 to ("Recharge" to "Money added to your wallet"), 2 to ("Service payment" to "A service paid from your wallet"))

fun tag(xml: String, name: String) = Regex("<$name>(.*?)</$name>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1)?.trim()

fun hmac(key: ByteArray, text: String): String =
    Base64.getEncoder().encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray()))

fun luhn(pan: String) = pan.length in 12..19 && pan.all { it.isDigit() } &&
    pan.reversed().mapIndexed { i, ch -> (ch - '0').let { if (i % 2 == 1) (if (it * 2 > 9) it * 2 - 9 else it * 2) else it } }.sum() % 10 == 0

/** YYMM not yet past. */
fun expiryOk(yymm: String?): Boolean {
    val v = yymm?.toIntOrNull() ?: return false
    val now = Calendar.getInstance()
    return v % 100 in 1..12 && v >= (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1
}

fun Backend.cardMethod(c: Customer, pan: String, yymm: String): Method {
    c.methods.forEach { it.default = false }
    return Method("card${newId()}", "redsys", "Card **** ${pan.takeLast(4)}", true, yymm.takeLast(2).toInt(), 2000 + yymm.take(2).toInt())
        .also { c.methods += it }
}

fun rechargeAmount(v: String?) = (v?.toDoubleOrNull() ?: 0.0).also { if (it < 5 || it > 200) throw Fail(422, "Recharges go from 5 to 200 €") }

fun Backend.settle(op: PayOp) {
    when (op.kind) {
        "servicio" -> op.svc!!.paid = true
        "recharge" -> credit(op.customer, op.agr!!, op.amount, "Recharge", 1)
    }
}

fun Backend.nativePayment(code: Int, c: Customer, data: String? = null, message: String? = null) =
    mapOf("code" to code, "data" to data, "message" to message, "payments" to c.methods.map { methodJson(it) })

/** Card data needed: the app signs the order with the key in data and sends it to the gateway. */
fun Backend.askCard(op: PayOp): Map<String, Any?> {
    payOps[op.order] = op
    val xml = "<DS_MERCHANT_AMOUNT>${Math.round(op.amount * 100)}</DS_MERCHANT_AMOUNT><DS_MERCHANT_ORDER>${op.order}" +
        "</DS_MERCHANT_ORDER><DS_MERCHANT_MERCHANTCODE>999008881</DS_MERCHANT_MERCHANTCODE><DS_MERCHANT_CURRENCY>978" +
        "</DS_MERCHANT_CURRENCY><DS_MERCHANT_TRANSACTIONTYPE>A</DS_MERCHANT_TRANSACTIONTYPE><DS_MERCHANT_TERMINAL>1" +
        "</DS_MERCHANT_TERMINAL><DS_MERCHANT_IDENTIFIER>REQUIRED</DS_MERCHANT_IDENTIFIER>"
    return nativePayment(1, op.customer, gson.toJson(mapOf("xml" to xml, "signature" to Base64.getEncoder().encodeToString(op.key))))
}

/** A charge to a stored card goes through the gateway, which refuses unless gatewayPaid. */
fun Backend.charge(op: PayOp, paymentId: String): Map<String, Any?> {
    val c = op.customer
    if (paymentId == "prepaid" && op.svc != null) {
        if ((c.balances[op.svc.agr.id] ?: 0.0) < op.amount) return nativePayment(4, c, message = "Not enough balance in your wallet")
        credit(c, op.svc.agr, -op.amount, "Service ${op.svc.id}", 2)
        settle(op)
        return nativePayment(0, c)
    }
    if (c.methods.none { it.id == paymentId && it.month != null }) return askCard(op)
    if (!gatewayPaid) return nativePayment(4, c, message = "The bank refused the operation (0190)")
    settle(op)
    return nativePayment(0, c)
}

fun Backend.customerMethods(c: Customer, a: Agr, onlyCards: Boolean = false) = mapOf(
    "methods" to c.methods.filter { !onlyCards || it.month != null }.map { methodJson(it) },
    "aggregatable_payment_methods" to a.methods.any { id -> id == "redsys" || c.methods.none { it.id == id } }
)

fun catalogue(id: String) = when (id) {
    "cash" -> Method("cash", "cash", "Cash")
    "prepaid" -> Method("prepaid", "prepaid", "Wallet")
    else -> Method("redsys", "redsys", "Credit card")
}

/**
 * The page that pays a finished service from the wallet. The app opens it in a WebView (adding ?tip=), without its
 * session, so the service's own secret (as in its chat URL) signs the customer in.
 */
fun walletPage(s: Svc, base: String) = "$base/payments/wallet/${s.id}/${s.chatToken}"

/** The address that pays the finished service [s] with the method [m]: the wallet's page, or the card through the gateway. */
fun servicePayUrl(s: Svc, m: Method, base: String) = when (m.className) {
    "prepaid" -> walletPage(s, base)
    "redsys" -> "$base/payments/redsys/send_to_gateway/servicio/${s.id}/${m.id}"
    else -> null
}

fun orderNumber() = "${System.currentTimeMillis() % 100000000}${Random.nextInt(1000, 9999)}"

/** A payment of the finished, unpaid service [s], with the tip the app adds to the URL. */
fun Backend.servicePayment(s: Svc, r: Req): PayOp {
    if (s.status != 8 || s.paid) throw Fail(422, "This service has nothing to pay")
    s.tip = r.q("tip")?.toDoubleOrNull() ?: s.tip
    return PayOp(orderNumber(), s.customer, "servicio", s, s.agr, total(s))
}

/** The customer whose wallet page is asked for (the page is opened without a session). */
fun Backend.walletOwner(r: Req) = customers.firstOrNull { it.id.toString() == r.params["customer"] } ?: throw Fail(404, "Wallet not found")

fun Backend.paymentRoutes() = listOf(
    Route("GET", "/payments/wallet/{id}/{secret}") { r ->
        val s = services.firstOrNull { it.id.toString() == r.params["id"] && it.chatToken == r.params["secret"] }
            ?: throw Fail(404, "Payment not found")
        val paid = charge(servicePayment(s, r), "prepaid")
        Reply(200, "<html><body><p>${paid["message"] ?: "Paid ${Fmt.money(total(s))} from your wallet"}</p></body></html>", "text/html")
    },
    Route("GET", "/payments/available_for_agrupation") { r ->
        val c = customer(r)
        val a = agrOf(r, "agrupacion_id")
        val hasCard = c.methods.any { it.month != null }
        Reply(200, mapOf("currency" to "EUR", "tip_step" to 0.5, "methods" to a.methods.map { id ->
            if (id != "redsys") methodJson(catalogue(id), base = r.base)
            else methodJson(catalogue(id), "${r.base}/payments/redsys/card_form").plus(listOf(
                "token_available" to hasCard, "require_credit_card" to ("cash" !in a.methods && !hasCard)))
        }))
    },
    Route("GET", "/customer/payment_methods") { r ->
        Reply(200, customerMethods(customer(r), agrOf(r, "agrupacion_id"), r.q("only_cards") == "true"))
    },
    Route("PUT", "/customer/payment_method") { r ->
        val c = customer(r)
        val a = agrOf(r, "agrupacion_id")
        val id = r.q("id") ?: ""
        if (id !in a.methods || id == "redsys") throw Fail(422, "This payment method can't be added here")
        if (c.methods.none { it.id == id }) c.methods += catalogue(id)
        Reply(200, customerMethods(c, a))
    },
    Route("DELETE", "/customer/payment_method") { r ->
        val c = customer(r)
        val m = c.methods.firstOrNull { it.id == r.q("id") } ?: throw Fail(404, "Payment method not found")
        if (m.className == "cash") throw Fail(422, "Cash can't be removed")
        c.methods -= m
        if (m.default) c.methods.firstOrNull()?.default = true
        Reply(200, customerMethods(c, agrOf(r, "agrupacion_id")))
    },
    Route("PUT", "/customer/default_payment_method") { r ->
        val c = customer(r)
        val m = c.methods.firstOrNull { it.id == r.q("id") } ?: throw Fail(404, "Payment method not found")
        c.methods.forEach { it.default = it == m }
        Reply(200, customerMethods(c, agrOf(r, "agrupacion_id")))
    },
    Route("GET", "/payments/available") { r ->
        val c = customer(r)
        val s = service(r.q("servicio_id"), c)
        if (s.status != 8 || s.paid) throw Fail(422, "This service has nothing to pay")
        val usable = c.methods.filter { it.month != null || (it.className == "prepaid" && "prepaid" in s.agr.methods) } +
            catalogue("redsys")
        Reply(200, mapOf("currency" to "EUR", "tip_step" to 0.5, "methods" to usable.map {
            methodJson(it, servicePayUrl(s, it, r.base), r.base)
        }))
    },
    Route("GET", "/payments/redsys/send_to_gateway/{kind}/{ref}/{paymentId}") { r ->
        val c = customer(r)
        val op = if (r.params["kind"] == "servicio") {
            servicePayment(service(r.params["ref"], c), r)
        } else payOps[r.params["ref"]]?.takeIf { it.customer == c } ?: throw Fail(404, "Payment not found")
        Reply(200, charge(op, r.params["paymentId"]!!))
    },
    Route("POST", "/payments/redsys/dummy") { r ->
        val c = customer(r)
        Reply(200, askCard(PayOp(orderNumber(), c, "card", null, null, 0.0)))
    },
    Route("POST", "/payments/redsys/process_response_ws") { r ->
        val c = customer(r)
        val xml = r.form()["response"] ?: ""
        val op = tag(xml, "Ds_Order")?.let { payOps[it] }?.takeIf { it.customer == c }
            ?: return@Route Reply(200, nativePayment(9, c, message = "Unknown operation"))
        val answer = tag(xml, "Ds_Response")?.toIntOrNull() ?: 9999
        if (tag(xml, "CODIGO") != "0" || answer >= 100)
            return@Route Reply(200, nativePayment(4, c, message = "The bank refused the operation (${tag(xml, "CODIGO")}/$answer)"))
        payOps.remove(op.order)
        cardMethod(c, tag(xml, "Ds_CardNumber") ?: "0000", tag(xml, "Ds_ExpiryDate") ?: "0000")
        settle(op)
        Reply(200, nativePayment(0, c))
    },
    Route("POST", "/sis/services/SerClsWSEntrada") { r ->
        val soap = String(r.body, Charsets.UTF_8)
        val signed = Regex("<DATOSENTRADA>.*</DATOSENTRADA>", RegexOption.DOT_MATCHES_ALL).find(soap)?.value ?: ""
        val order = tag(signed, "DS_MERCHANT_ORDER") ?: ""
        val op = payOps[order]
        val pan = tag(signed, "DS_MERCHANT_PAN") ?: ""
        val expiry = tag(signed, "DS_MERCHANT_EXPIRYDATE")
        val result = when {
            op == null || hmac(op.key, signed) != tag(soap, "DS_SIGNATURE") -> "<CODIGO>SIS0042</CODIGO>"
            !luhn(pan) || !expiryOk(expiry) -> "<CODIGO>0</CODIGO><OPERACION><Ds_Order>$order</Ds_Order><Ds_Response>0180</Ds_Response></OPERACION>"
            else -> "<CODIGO>0</CODIGO><OPERACION><Ds_Amount>${tag(signed, "DS_MERCHANT_AMOUNT")}</Ds_Amount><Ds_Order>$order" +
                "</Ds_Order><Ds_Response>${if (gatewayPaid) "0000" else "0190"}</Ds_Response><Ds_CardNumber>${pan.takeLast(4)}" +
                "</Ds_CardNumber><Ds_ExpiryDate>$expiry</Ds_ExpiryDate></OPERACION>"
        }
        Reply(200, "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" +
            "<p231:trataPeticionResponse xmlns:p231=\"http://webservice.sis.sermepa.es\"><p231:trataPeticionReturn>" +
            "<![CDATA[<RETORNOXML>$result</RETORNOXML>]]></p231:trataPeticionReturn></p231:trataPeticionResponse>" +
            "</soapenv:Body></soapenv:Envelope>", "text/xml; charset=utf-8")
    },
    Route("GET", "/payments/redsys/card_form") { r ->
        customer(r)
        Reply(200, "<html><body id=\"card_form\"><form method=\"post\"><input type=\"hidden\" name=\"t\" value=\"${r.token}\">" +
            "<input name=\"pan\" placeholder=\"Card number\"><input name=\"expiry\" placeholder=\"YYMM\">" +
            "<input name=\"cvv\" placeholder=\"CVV\"><button>Save card</button></form></body></html>", "text/html")
    },
    Route("POST", "/payments/redsys/card_form") { r ->
        val f = r.form()
        val c = tokens[f["t"]] ?: throw Fail(401, "Invalid or expired session")
        val ok = gatewayPaid && luhn(f["pan"] ?: "") && expiryOk(f["expiry"])
        if (ok) cardMethod(c, f["pan"]!!, f["expiry"]!!)
        Reply(200, "<html><body id=\"card_${if (ok) "ok" else "ko"}\"><p>${if (ok) "Card saved" else "The bank refused the card"}" +
            "</p></body></html>", "text/html")
    },
    Route("GET", "/customer/recharge_methods/{agr}") { r ->
        val c = customer(r)
        val a = agr(r.params["agr"])
        // The stored card, a card typed on the wallet's web page, or that page's address shared for someone else to pay.
        val page = "${r.base}/account/recharge_page/${a.id}/${c.id}"
        Reply(200, if ("redsys" in a.methods) listOf(mapOf("name" to "Credit card", "type" to "tokenized",
            "url" to "${r.base}/account/recharge/${a.id}"), mapOf("name" to "Card on the web", "type" to "webview", "url" to page),
            mapOf("name" to "Ask someone to pay", "type" to "share", "url" to page)) else emptyList())
    },
    Route("GET", "/account/recharge_page/{agr}/{customer}") { r ->
        val a = agr(r.params["agr"])
        val c = walletOwner(r)
        val amount = rechargeAmount(r.q("amount"))
        Reply(200, "<html><body id=\"recharge_form\"><p>${Fmt.money(amount)} to the ${a.name} wallet of ${c.name}</p><form method=\"post\">" +
            "<input type=\"hidden\" name=\"amount\" value=\"$amount\"><input name=\"pan\" placeholder=\"Card number\">" +
            "<input name=\"expiry\" placeholder=\"YYMM\"><input name=\"cvv\" placeholder=\"CVV\"><button>Pay</button></form></body></html>", "text/html")
    },
    Route("POST", "/account/recharge_page/{agr}/{customer}") { r ->
        val a = agr(r.params["agr"])
        val c = walletOwner(r)
        val f = r.form()
        val amount = rechargeAmount(f["amount"])
        val ok = gatewayPaid && luhn(f["pan"] ?: "") && expiryOk(f["expiry"])
        if (ok) credit(c, a, amount, "Recharge", 1)
        Reply(200, "<html><body id=\"recharge_${if (ok) "ok" else "ko"}\"><p>${if (ok) "Wallet recharged" else "The bank refused the card"}" +
            "</p></body></html>", "text/html")
    },
    Route("GET", "/account/recharge/{agr}") { r ->
        val c = customer(r)
        val a = agr(r.params["agr"])
        val amount = rechargeAmount(r.q("amount"))
        val op = PayOp(orderNumber(), c, "recharge", null, a, amount)
        payOps[op.order] = op
        val card = c.methods.firstOrNull { it.month != null && it.default } ?: c.methods.firstOrNull { it.month != null }
        Reply(200, mapOf("url" to "${r.base}/payments/redsys/send_to_gateway/recharge/${op.order}/${card?.id ?: "redsys"}"))
    },
    Route("GET", "/account/balance/{id}") { r -> Reply(200, balanceJson(customer(r), agr(r.params["id"]))) },
    Route("GET", "/account/info") { r ->
        customer(r)
        Reply(200, metaTypes.values.map { mapOf("name" to it.first, "description" to it.second) })
    },
    Route("GET", "/account/movements/{id}") { r ->
        val c = customer(r)
        val a = agr(r.params["id"])
        val older = r.q("older_than")?.let { Fmt.parse(it) ?: throw Fail(422, "older_than is not a date") }
        val newer = r.q("newer_than")?.let { Fmt.parse(it) ?: throw Fail(422, "newer_than is not a date") }
        val list = (c.movements[a.id] ?: mutableListOf()).filter {
            (older == null || it.date.time / 1000 < older.time / 1000) && (newer == null || it.date.time / 1000 >= newer.time / 1000)
        }.take(10)
        Reply(200, list.map {
            val meta = metaTypes[it.metaType]!!
            mapOf("id" to it.id, "date" to Fmt.stamp(it.date), "timestamp" to it.date.time / 1000, "amount" to Fmt.num(it.amount),
                "concept" to it.concept, "metaType" to mapOf("name" to meta.first, "description" to meta.second),
                "account_id" to a.accountId)
        })
    }
)
