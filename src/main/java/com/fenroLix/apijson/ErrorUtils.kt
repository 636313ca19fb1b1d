/*
 * Turns a Retrofit error response into a single display string. validateError reads the error body
 * as a JSON object. When that object's error field is itself an object, the body is mapped to
 * ApiError and its errors are joined with commas; otherwise the error string is read through
 * SimpleErrorResponse. Any failure, including a null response or body, is caught and becomes the
 * caller's error text followed by the exception message.
 */
package com.fenroLix.apijson

import android.util.Log
import com.fenroLix.datamodel.ApiError
import com.fenroLix.datamodel.ArrayErrorResponse
import com.fenroLix.datamodel.SimpleErrorResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

object ErrorUtils {

    /**
     * On a parse failure it returns an ApiError whose list holds the exception message, so the
     * joined text shows that message instead of throwing.
     */
    private fun parseArrayError(response: JsonObject): ApiError {
      return try{
          val gson = Gson()
          gson.fromJson(response, ApiError::class.java)

      } catch (e: Throwable) {
            Log.e("ApiError", e.message.toString())
            val list = ArrayList<String>()
            list.add(e.message.toString())
            ApiError(ArrayErrorResponse("", list))
        }
    }

    /**
     * If Gson throws, it returns a response that carries the exception message as its error.
     */
    private fun parseSimpleError(response: JsonObject): SimpleErrorResponse {
        return try {
            val gson = Gson()
            gson.fromJson(response, SimpleErrorResponse::class.java)
        } catch (e: Throwable) {
            Log.e("SimpleErrorResponse", e.message.toString())
            SimpleErrorResponse(e.message.toString())
        }
    }

    fun validateError(response: Response<*>?, error: String): String {
        return try {
            val gson = Gson()
            // A null response or body throws here so that the catch below builds the fallback
            // text; a bare NullPointerException has a null message, so an error of "Timeout" gives
            // "Timeout: null".
            if (response == null) {
                throw NullPointerException()
            } else if (response.errorBody() == null) {
                throw NullPointerException()
            }
            // errorBody().string() consumes the body, so it can be read only once.
            val obj = gson.fromJson(response.errorBody()!!.string(), JsonObject::class.java)
            if (obj.has("error")) {
                val element = obj.get("error")
                if (element.isJsonObject) {
                    converterArrayErrorToString(obj)
                } else {
                    // Uses the word Error when the parsed error field is null.
                    parseSimpleError(obj).error ?: "Error"
                }
            } else {
                parseSimpleError(obj).error ?: "Error"
            }
        } catch (e: Throwable) {
            "$error: ${e.message}"
        }
    }

    private fun converterArrayErrorToString(response: JsonObject): String {
        val errors = StringBuilder()
        val error = parseArrayError(response)
        if (error.arrayError?.errors != null) {
            // The separator goes after every item except the last, so errors [a, b, c] become "a,
            // b, c".
            for (i in error.arrayError.errors.indices) {
                if (i == error.arrayError.errors.size - 1) {
                    errors.append(error.arrayError.errors[i])
                } else {
                    errors.append(error.arrayError.errors[i]).append(", ")
                }
            }
        } else {
            // Used when the array or its list is missing.
            errors.append("error")
        }
        return errors.toString()
    }

}
