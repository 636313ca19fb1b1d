/*
 * Shows the payment page for a finished service in a WebView. The page address comes from the
 * Payment parcel in the launching intent, with the intent's tip float added as a query parameter.
 * A toolbar supplies Up navigation, which pops the framework fragment back stack or falls back to
 * the back action.
 */
package com.fenroLix.view.serviceFinished

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.R
import com.fenroLix.datamodel.Payment

class PayViewActivity:AppCompatActivity() {
    private var tip: Float = 0.toFloat()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_view)

        val payment = intent.getParcelableExtra<Payment>("payment")

        // Defaults to 0 when the extra is absent, so the page then gets tip=0.0.
        val tip = intent.getFloatExtra("tip", 0f)
        initToolbar()
        initWebview(payment, tip)

    }

    private fun initWebview(payment: Payment?, tip:Float) {
        var url: String?
        var paymentUrl: String? = ""
        val webview = findViewById<WebView>(R.id.webviewPayment)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webview.webViewClient = WebViewClient()
        webview.settings.javaScriptEnabled = true
        webview.settings.allowFileAccessFromFileURLs = false
        webview.settings.allowFileAccessFromFileURLs = false

        // With no payment or no url, nothing is loaded and the page stays blank.
        if (payment?.url != null){
            paymentUrl = payment.url
            // The tip is joined with "?", so paymentUrl is expected to carry no query of its own.
            // For example, a tip of 2.5 gives url?tip=2.5.
            url = "$paymentUrl?tip=$tip"
            webview.loadUrl(url)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.tootlbarPayment))
        // The !! relies on the layout containing the toolbar id, since setSupportActionBar above
        // installs it as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        val fm = fragmentManager
        // Pops the back stack only while more than one entry remains; otherwise it performs the
        // normal back action.
        if (fm.backStackEntryCount > 1) {
            fm.popBackStack()
        } else
            onBackPressed()
        return false
    }
}
