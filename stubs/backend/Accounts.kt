// A replacement for the app's backend (see Backend.kt): configuration, sign-up and activation,
// log-in, tokens, profile, FCM tokens and account removal.
package backend

import kotlin.random.Random

/** Phones come as 00<cc><n>, +<cc><n> or <n>: compare the last nine digits. */
fun phoneKey(p: String?): String = p.orEmpty().filter { it.isDigit() }.removePrefix("00").takeLast(9)

fun Backend.byLogin(login: String?): Customer? = login?.trim()?.let { l ->
    customers.firstOrNull { it.email.equals(l, true) || (phoneKey(l).length >= 6 && phoneKey(it.phone) == phoneKey(l)) }
}

fun Backend.newCode(c: Customer) {
    c.code = Random.nextInt(1000, 10000).toString()
    println("SMS to ${c.phone}: your activation code is ${c.code}")
}

fun Backend.accountRoutes() = listOf(
    Route("GET", "/v4/configuration/{permalink}") { r ->
        val a = agrs.firstOrNull { it.permalink == r.params["permalink"] || it.id == r.params["permalink"] }
            ?: throw Fail(404, "Unknown application")
        Reply(200, configJson(a, r.base))
    },
    Route("GET", "/pages/{name}") { r ->
        Reply(200, "<html><body id=\"${r.params["name"]}\"><h1>${r.params["name"]}</h1></body></html>", "text/html")
    },
    Route("POST", "/authenticate") { r ->
        val b = r.json()
        val c = byLogin(b.str("phone")) ?: throw Fail(401, "Wrong phone, e-mail or password")
        if (c.password != b.str("password")) throw Fail(401, "Wrong phone, e-mail or password")
        if (!c.active) throw Fail(406, "Your account is not activated yet: enter the code we sent by SMS")
        Reply(200, clientJson(c, issueToken(c)))
    },
    Route("GET", "/customer/available/email") { r ->
        val v = r.q("value") ?: ""
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(v)) Reply(422, mapOf("message" to "The e-mail is not valid"))
        else if (customers.any { it.email.equals(v, true) }) Reply(422, mapOf("message" to "The e-mail is already registered"))
        else Reply(200, mapOf("message" to "Available"))
    },
    Route("GET", "/customer/available/telefono") { r ->
        val v = phoneKey(r.q("value"))
        if (v.length < 9) Reply(422, mapOf("message" to "The phone number is not valid"))
        else if (customers.any { phoneKey(it.phone) == v }) Reply(422, mapOf("message" to "The phone is already registered"))
        else Reply(200, mapOf("message" to "Available"))
    },
    Route("POST", "/customer/signup") { r ->
        val b = r.json()
        val phone = b.str("phone", "telefono")
        val email = b.str("email")
        val password = b.str("password")
        val errors = mutableListOf<String>()
        if (b.str("name") == null) errors += "Name is required"
        if (phoneKey(phone).length < 9) errors += "Phone is not valid"
        else if (byLogin(phone) != null) errors += "Phone is already registered"
        if (email == null || !email.contains("@")) errors += "E-mail is not valid"
        else if (byLogin(email) != null) errors += "E-mail is already registered"
        if ((password?.length ?: 0) < 6) errors += "Password must have at least 6 characters"
        val repeated = b.str("password_confirmation", "repeat_password", "repeatPassword", "passwordConfirmation")
        if (repeated != null && repeated != password) errors += "Passwords do not match"
        if (errors.isNotEmpty()) throw Fail(422, "Sign-up failed", errors)
        val c = Customer(newId(), phoneKey(phone), email!!, password!!, b.str("name")!!)
        c.company = b.get("company")?.let { it.isJsonPrimitive && (it.asString == "true" || it.asString == "1") } ?: false
        c.cifnif = b.str("nif", "cifnif", "dni")
        customers += c
        newCode(c)
        Reply(200, clientJson(c))
    },
    Route("POST", "/customer/confirm") { r ->
        val b = r.json()
        val c = byLogin(b.str("phone")) ?: throw Fail(404, "Customer not found")
        if (c.code == null || c.code != b.str("activation_code")) throw Fail(422, "The activation code is not valid")
        c.active = true
        c.code = null
        welcome(c)
        Reply(200, clientJson(c, issueToken(c)))
    },
    Route("POST", "/customer/resend_activation_code") { r ->
        val c = byLogin(r.json().str("phone")) ?: throw Fail(404, "Customer not found")
        if (c.active) throw Fail(422, "The account is already active")
        newCode(c)
        Reply(200, mapOf("message" to "We have sent you a new code"))
    },
    Route("POST", "/customer/facebook_login") { r ->
        val b = r.json()
        val uid = b.str("fb_uid") ?: throw Fail(422, "fb_uid is required")
        var c = customers.firstOrNull { it.fbUid == uid } ?: byLogin(b.str("email"))
        if (c == null) {
            val phone = b.str("phone") ?: throw Fail(404, "No customer is linked to this Facebook account")
            if (byLogin(phone) != null) throw Fail(422, "Phone is already registered")
            c = Customer(newId(), phoneKey(phone), b.str("email") ?: "", "", b.str("name") ?: "")
            c.cifnif = b.str("nif")
            c.active = true
            customers += c
            welcome(c)
        }
        c.fbUid = uid
        Reply(200, clientJson(c, issueToken(c)))
    },
    Route("GET", "/token/valid") { r ->
        val c = customer(r)
        Reply(200, clientJson(c, r.token))
    },
    Route("PUT", "/customer/renew_privacy") { r ->
        customer(r).renewPrivacy = false
        Reply(200, mapOf("message" to "Privacy policy accepted"))
    },
    Route("POST", "/customer/recover_password") { r ->
        val c = byLogin(r.form()["email"]) ?: throw Fail(404, "There is no account with that e-mail")
        Reply(200, mapOf("message" to "We have sent instructions to ${c.email}"))
    },
    Route("PUT", "/customer/request_remove_account") { r ->
        customer(r).removeRequested = true
        Reply(200, mapOf("message" to "Your request to remove the account has been received"))
    },
    Route("PUT", "/customer/update_profile") { r ->
        val c = customer(r)
        for (p in r.parts()) when (p.name) {
            "name" -> if (p.text.isNotBlank()) c.name = p.text
            "cifnif" -> c.cifnif = p.text
            "address" -> c.address = p.text
            "invoice_address" -> c.invoiceAddress = p.text
            "invoice" -> c.invoice = p.text == "true"
            "avatar", "logo" -> if (p.data.isNotEmpty()) {
                val id = "img${newId()}"
                blobs[id] = (p.type ?: "image/jpeg") to p.data
                if (p.name == "logo") c.logo = "${r.base}/files/$id" else c.avatar = "${r.base}/files/$id"
            }
        }
        Reply(200, clientJson(c, r.token))
    },
    Route("GET", "/files/{id}") { r ->
        val b = blobs[r.params["id"]] ?: throw Fail(404, "File not found")
        Reply(200, b.second, b.first)
    },
    Route("PUT", "/customer/fcm_token") { r ->
        val t = r.json().str("token") ?: throw Fail(422, "token is required")
        customer(r).fcmTokens += t
        Reply(200, mapOf("message" to "Token saved"))
    },
    Route("DELETE", "/customer/fcm_token") { r ->
        customer(r).fcmTokens -= r.q("token") ?: ""
        Reply(200, mapOf("message" to "Token removed"))
    }
)
