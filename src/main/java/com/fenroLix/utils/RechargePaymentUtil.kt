package com.fenroLix.utils

import android.app.Application
import android.content.Intent
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.view.DisclaimerActivity

/**
 * Wallet recharges that leave the app: "webview" opens the method's page for the amount with the
 * session token, "share" shares that page's address.
 */
object RechargePaymentUtil {

    fun launchRechargePayment(app: Application, payment: RechargePayment?, amount: Float) {
        val url = payment?.url ?: return
        val amountUrl = url + (if (url.contains("?")) "&" else "?") + "amount=$amount"
        val intent = when (payment.type) {
            "share" -> Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, amountUrl), payment.name
            )
            else -> Intent(app, DisclaimerActivity::class.java)
                .putExtra("title", payment.name)
                .putExtra("url_conditions", amountUrl)
                .putExtra("needs_token", true)
        }
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
