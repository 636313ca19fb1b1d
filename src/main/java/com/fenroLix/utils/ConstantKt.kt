/*
 * Maps ticket codes to text. Int extensions turn numeric status and type codes into the names the
 * app uses, and a Context extension turns a status name into a text from a string array. JvmName
 * fixes the Java-facing class name to ConstantKt.
 */
@file:JvmName("ConstantKt")

package com.fenroLix.utils

import android.content.Context

import com.fenroLix.R

/**
 * The status names are the ones getStatusTicket returns, so 3.getStatusTicket() gives "rejected"
 * and then index 3; unknown names use index 0. The array needs at least six entries or a known
 * status throws an index error.
 */
fun Context.getEmptyMessageStateTicket(status :  String): String {
    val listMessages = resources.getStringArray(R.array.empty_statue_tickets)
    return when(status) {
        "pending"                 -> listMessages[1]
        "approved"                -> listMessages[2]
        "rejected"                -> listMessages[3]
        "closed"                  -> listMessages[4]
        "waiting_answer"          -> listMessages[5]
        else                      -> listMessages[0]
    }
}

/**
 * Status codes start at 1; 0 or any other value gives "", which getEmptyMessageStateTicket sends
 * to index 0.
 */
fun Int.getStatusTicket(): String {
    return when(this) {
        1                 -> "pending"
        2                 -> "approved"
        3                 -> "rejected"
        4                 -> "closed"
        5                 -> "waiting_answer"
        else                -> ""
    }
}

/**
 * Type codes start at 0, unlike status codes; values outside 0..4 give "".
 */
fun Int.getTypeTicket(): String {
    return when(this) {
        0               ->  "complain"
        1               ->  "suggestion"
        2               ->  "question"
        3               ->  "claim"
        4               ->  "other"
        else            ->  ""
    }

}
