/*
 * Gson adapter that writes Booleans as the numbers 1 and 0 and reads them back from either a
 * number or a JSON boolean.
 */
package com.fenroLix.apijson

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class BooleanSerializer : JsonSerializer<Boolean>, JsonDeserializer<Boolean> {

    override fun serialize(src: Boolean, type: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(if (src == true) 1 else 0)
    }

    override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Boolean {
        // Only the number 1 gives true, so 0, 2 or -1 all give false; an element that is not a
        // primitive makes asJsonPrimitive throw.
        return if (json.asJsonPrimitive.isNumber) json.asInt == 1 else json.asBoolean
    }

}
