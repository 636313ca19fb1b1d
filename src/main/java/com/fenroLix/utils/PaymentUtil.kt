package com.fenroLix.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.Payment
import com.fenroLix.view.redsys.CardDataActivity
import com.fenroLix.view.serviceFinished.PayViewActivity

/**
 * Opens the payment screen of a method: the card form for Redsys, the method's web page otherwise.
 * The card form pays the amount when one is given, and only saves the card otherwise.
 */
class PaymentUtil(private val context: Context?) {

    fun launchPayment(payment: Payment?, tip: Float, amount: NumericAmount? = null, currency: String? = null) {
        val ctx = context ?: return
        payment ?: return
        val screen = if (payment.className == "redsys") CardDataActivity::class.java else PayViewActivity::class.java
        val intent = Intent(ctx, screen)
        intent.putExtra("payment", payment as Parcelable)
        intent.putExtra("tip", tip)
        if (screen == CardDataActivity::class.java) {
            intent.putExtra("total_amount", amount as Parcelable?)
            intent.putExtra("service_currency", currency)
        }
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
