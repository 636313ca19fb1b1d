package com.fenroLix.utils

import android.app.Application
import android.content.Intent
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.view.DisclaimerActivity

/**
 * Wallet recharges that are not "tokenized": "webview" opens the recharge url with the amount in
 * a WebView (with the session token), "share" hands the same url to a share chooser. Other types,
 * a null payment or a missing url do nothing.
 */
object RechargePaymentUtil {

    fun launchRechargePayment(app: Application, payment: RechargePayment?, amount: Float) {
        val url = payment?.url
        if (payment == null || url.isNullOrEmpty()) return
        // Same query as the tokenized first step (ApiClient.getUrlPrepaidPayment).
        val rechargeUrl = "$url?amount=$amount"
        val intent = when (payment.type) {
            "webview" -> Intent(app, DisclaimerActivity::class.java).apply {
                putExtra("title", payment.name)
                putExtra("url_conditions", rechargeUrl)
                putExtra("needs_token", true)
            }
            "share" -> Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, payment.name)
                putExtra(Intent.EXTRA_TEXT, rechargeUrl)
            }, payment.name)
            else -> return
        }
        // Started from the application context, so the activity needs a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
    }
}
