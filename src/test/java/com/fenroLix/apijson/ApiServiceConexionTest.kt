/*
 * Checks ApiServiceConexion's Retrofit client against a local JDK HttpServer on a free port. The
 * server keeps the path and headers of the latest request and answers every path with the same
 * small JSON body. The first test stores a base URL and a client token and checks the path and
 * each header sent; the second checks that rebuilding for a new base URL twice leaves one Origin
 * header and drops a token installed earlier.
 */
package com.fenroLix.apijson

import org.robolectric.RuntimeEnvironment
import com.fenroLix.FenrolixApplication
import com.fenroLix.datamodel.Client
import com.fenroLix.managers.PreferencesManager
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ApiServiceConexionTest {

    private lateinit var server: HttpServer
    private var headers: Headers? = null
    private var path: String? = null

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, read back through server.address.port; backlog
        // 0 means the system default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            headers = exchange.requestHeaders
            path = exchange.requestURI.path
            val body = """{"currency":"EUR"}""".toByteArray()
            // The exact body length is sent, so the client reads a fixed-length body rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun sendsItsHeadersToTheStoredUrlBase() {
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        FenrolixApplication.prefs = prefs
        prefs.urlBase = "http://127.0.0.1:${server.address.port}/"
        // As after login: the stored client's token becomes the session token.
        prefs.client = Client(id = "1", auth_token = "token-1")
        // The token comes from the stored client, so the request should carry "token-1" without
        // the test installing it directly.
        ApiServiceConexion.setTokenInteceptorToHttp(prefs.token)

        val response = ApiServiceConexion.apiService!!.configuration("perma").execute()

        assertTrue(response.isSuccessful)
        assertEquals("EUR", response.body()?.currency)
        // The service adds its own v4/configuration prefix under the stored base URL.
        assertEquals("/v4/configuration/perma", path)
        assertEquals("token-1", headers?.getFirst("Authorization"))
        assertEquals("Android", headers?.getFirst("Origin"))
        assertEquals(ApiServiceConexion.permalink, headers?.getFirst("App-Agrupation"))
        assertEquals("application/json; q=0.5", headers?.getFirst("Accept"))
        assertTrue(headers?.getFirst("Accept-Language")!!.isNotEmpty())
    }

    @Test
    fun aNewBaseUrlSendsEachHeaderOnceAndNoEarlierToken() {
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        FenrolixApplication.prefs = prefs
        ApiServiceConexion.setTokenInteceptorToHttp("token-1")
        prefs.urlBase = "http://127.0.0.1:${server.address.port}/"
        ApiServiceConexion.changeApiBaseUrl()
        // Two rebuilds in a row: a single Origin value below shows that rebuilding does not stack
        // a second copy of the header.
        ApiServiceConexion.changeApiBaseUrl()

        assertTrue(ApiServiceConexion.apiService!!.configuration("perma").execute().isSuccessful)
        assertEquals(listOf("Android"), headers?.get("Origin"))
        // "token-1" was installed before the rebuild, and the new client sends no Authorization
        // header at all.
        assertEquals(null, headers?.get("Authorization"))
    }
}
