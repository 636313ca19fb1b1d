/*
 * Checks ErrorUtils.validateError on each error-body shape the API returns, wrapped in a 422
 * Retrofit error response, and on a body that is not JSON.
 */
package com.fenroLix.apijson

import okhttp3.MediaType
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ErrorUtilsTest {

    /**
     * "Failed" is the fallback prefix that validateError uses when no message can be read from the
     * body.
     */
    private fun errorOf(body: String) =
        ErrorUtils.validateError(Response.error<Any>(422, ResponseBody.create(MediaType.parse("application/json"), body)), "Failed")

    @Test
    fun readsEveryErrorBodyShape() {
        // A list of errors is joined with ", ", while a title alone yields the plain word "error".
        assertEquals("a, b", errorOf("""{"error":{"title":"t","errors":["a","b"]}}"""))
        assertEquals("wrong code", errorOf("""{"error":{"authentication":["wrong code"]}}"""))
        assertEquals("error", errorOf("""{"error":{"title":"t"}}"""))
        assertEquals("plain", errorOf("""{"error":"plain"}"""))
        assertEquals("by message", errorOf("""{"message":"by message"}"""))
        assertEquals("by status", errorOf("""{"status":"by status"}"""))
        // JSON of an unknown shape gives "Error"; non-JSON bodies and a null response give
        // "Failed: " followed by more text.
        assertEquals("Error", errorOf("""{"other":1}"""))
        assertTrue(errorOf("<html>down</html>").startsWith("Failed: "))
        assertTrue(ErrorUtils.validateError(null, "Failed").startsWith("Failed: "))
    }
}
