package com.fenroLix.utils

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import com.fenroLix.datamodel.Payment
import com.fenroLix.view.redsys.CardDataActivity
import com.fenroLix.view.serviceFinished.PayViewActivity

/**
 * Routes "redsys" payments to card entry and all others to PayViewActivity, which loads
 * payment.url?tip=<tip>; a null payment does nothing.
 */
class PaymentUtil(private val activity: Activity) {

    fun launchPayment(payment: Payment?, tip: Float) {
        if (payment == null) return
        val target = if (payment.className == "redsys") CardDataActivity::class.java else PayViewActivity::class.java
        val intent = Intent(activity, target)
        intent.putExtra("payment", payment as Parcelable)
        intent.putExtra("tip", tip)
        activity.startActivity(intent)
    }
}
