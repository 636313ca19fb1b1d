package com.fenroLix.utils

import android.util.Base64
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs a Directions request for a Maps client id: HMAC-SHA1 of the URL's path and query, keyed
 * by the client's url-safe base64 key, given back url-safe base64.
 */
class UrlSigner(keyString: String = MAPS_CLIENT_KEY) {

    private val key: ByteArray = Base64.decode(keyString, Base64.URL_SAFE)

    fun signRequest(url: String): String {
        val address = URL(url)
        val resource = address.path + if (address.query != null) "?" + address.query else ""
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        return Base64.encodeToString(mac.doFinal(resource.toByteArray()), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    companion object {
        /** Placeholder key of the placeholder client id YOUR_MAPS_CLIENT_ID. */
        const val MAPS_CLIENT_KEY = "WU9VUl9NQVBTX0NMSUVOVF9LRVk="
    }
}
