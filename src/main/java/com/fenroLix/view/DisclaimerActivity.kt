/*
 * Shows a page named by intent extras in a WebView and returns RESULT_OK to the caller when
 * closed. onCreate reads the title, the URL and a needs_token flag, and when the flag is set it
 * sends an Authorization header with the stored token. After each page load, the inner client
 * checks the body id and may reveal the accept button. Accept, up and back all end in
 * onBackPressed.
 */
package com.fenroLix.view

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.activity_disclaimer.*
import java.util.HashMap

class DisclaimerActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)

        setSupportActionBar(toolbar as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        val titleMessage = intent.getStringExtra("title")
        supportActionBar!!.title = titleMessage
        val url = intent.getStringExtra("url_conditions")
        webview_conditions.webViewClient = MyWebViewClient()
        webview_conditions.settings.javaScriptEnabled = true
        webview_conditions.settings.domStorageEnabled = true
        webview_conditions.settings.allowFileAccessFromFileURLs = false
        webview_conditions.settings.allowFileAccessFromFileURLs = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webview_conditions.settings.safeBrowsingEnabled = false
        }

        if (intent.getBooleanExtra("needs_token", false)) {
            val extra = HashMap<String, String>()
            // When no token is stored, the header falls back to an empty string and is still sent.
            val token = FenrolixApplication.prefs?.token ?: ""
            extra["Authorization"] = token

            // Without a url_conditions extra, nothing is loaded in either branch.
            if (url != null) webview_conditions.loadUrl(url, extra)
        } else {
            if (url != null) webview_conditions.loadUrl(url)
        }

        btn_accept.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The framework fragment back stack is popped only when it holds more than one entry;
     * otherwise this behaves like back.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (fragmentManager.backStackEntryCount > 1) {
            fragmentManager.popBackStack()
        } else {
            onBackPressed()
        }
        return false
    }

    /**
     * The caller gets RESULT_OK with an extra-less intent, whether the user taps accept, up or
     * back.
     */
    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * It is an inner class so the JavaScript callback can reach btn_accept.
     */
    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // Shows the accept button once the page body id reports a final (_ok/_ko) state
            view?.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('body')[0].getAttribute('id')+'</html>'); })();") { s ->
                if (s.contains("_ok") || s.contains("_ko")) {
                    UtilsFunction.show(btn_accept)
                }
            }

        }
    }

}
