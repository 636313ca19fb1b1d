package com.fenroLix.datamodel

/**
 * A failed request: the text to show and the HTTP status code (500 for a failed connection).
 */
class Error(val message: String?, val statusCode: Int) {
    val code: Int get() = statusCode
}
