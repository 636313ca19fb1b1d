package com.fenroLix.utils

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import com.fenroLix.datamodel.NumericAmount
import com.fenroLix.datamodel.Payment
import com.fenroLix.view.redsys.CardDataActivity
import com.fenroLix.view.serviceFinished.PayViewActivity

/**
 * Routes "redsys" payments to card entry and all others to PayViewActivity, which loads
 * payment.url?tip=<tip>; a null payment does nothing. Card entry pays the amount when one is
 * given, and only saves the card otherwise.
 */
class PaymentUtil(private val activity: Activity) {

    fun launchPayment(payment: Payment?, tip: Float, amount: NumericAmount? = null, currency: String? = null) {
        if (payment == null) return
        val intent: Intent
        if (payment.className == "redsys") {
            intent = Intent(activity, CardDataActivity::class.java)
            intent.putExtra("total_amount", amount as Parcelable?)
            intent.putExtra("service_currency", currency)
        } else {
            intent = Intent(activity, PayViewActivity::class.java)
        }
        intent.putExtra("payment", payment as Parcelable)
        intent.putExtra("tip", tip)
        activity.startActivity(intent)
    }
}
