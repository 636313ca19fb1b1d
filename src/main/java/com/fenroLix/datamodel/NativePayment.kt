package com.fenroLix.datamodel

/**
 * Reply of the card payment steps: code 0 is success, 1 carries the Redsys request in data.
 */
data class NativePayment(
    val code: Int?,
    val data: String?,
    val payments: ArrayList<Payment>?,
    val message: String? = null
)

data class RedsysModel(val xml: String?, val signature: String?)

data class UrlPayment(val url: String?)

/**
 * A wallet recharge method: type is "tokenized", "webview" or "share".
 */
data class RechargePayment(val name: String?, val type: String?, val url: String?)
