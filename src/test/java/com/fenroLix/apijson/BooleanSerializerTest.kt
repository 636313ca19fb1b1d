/*
 * Checks BooleanSerializer, registered on Gson for both the boxed and the primitive Boolean. It
 * reads JSON numbers and booleans into Kotlin Booleans and writes true as the number 1.
 */
package com.fenroLix.apijson

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class BooleanSerializerTest {

    private class Flags(val remember: Boolean = false)

    // Registered for both Boolean types, as ApiServiceConexion does.
    private val gson = GsonBuilder()
        .registerTypeAdapter(Boolean::class.javaObjectType, BooleanSerializer())
        .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanSerializer())
        .create()

    @Test
    fun readsNumbersAndBooleansAndWritesNumbers() {
        /**
         * Only the number 1 reads as true: 0 and 2 both read as false, and JSON true and false are
         * taken as they are.
         */
        assertEquals(true, gson.fromJson("""{"remember":1}""", Flags::class.java).remember)
        assertEquals(false, gson.fromJson("""{"remember":0}""", Flags::class.java).remember)
        assertEquals(false, gson.fromJson("""{"remember":2}""", Flags::class.java).remember)
        assertEquals(true, gson.fromJson("""{"remember":true}""", Flags::class.java).remember)
        assertEquals(false, gson.fromJson("""{"remember":false}""", Flags::class.java).remember)
        /**
         * Writing gives a number, not a JSON boolean: true becomes 1.
         */
        assertEquals("""{"remember":1}""", gson.toJson(Flags(true)))
    }
}
