/*
 * Shows the renewed privacy notice and sends the user's acceptance. On accept it calls
 * RenewPrivacyModelView.putPrivacy, and when a target class arrives it starts that screen and
 * finishes itself. setConditionText builds one spannable text: the renewal notice, then a
 * clickable terms fragment, the word joining them, and a clickable privacy fragment. The links use
 * URLs from UtilsFunction. addClickableText spans from the given start to the builder's end, so
 * each caller reads startPos as ssb.length just before the call.
 */
package com.fenroLix.view.newPrivacy

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.fenroLix.R
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction

class AppRenewPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_new_privacy)
        val window: Window = this.getWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = window.getDecorView()
            // LAYOUT_FULLSCREEN with LAYOUT_STABLE lets the content draw behind the
            // now-transparent status bar while the insets stay fixed.
            val option: Int = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.setSystemUiVisibility(option)
            window.setStatusBarColor(Color.TRANSPARENT)
        }

        val viewModel = ViewModelProviders.of(this).get(RenewPrivacyModelView::class.java)
        findViewById<Button>(R.id.buttonAccept).setOnClickListener {
            // Each tap calls putPrivacy again and adds another observer. A null class produces no
            // navigation and the user stays on this screen.
            viewModel.putPrivacy().observe(this,
                Observer<Class<*>> { cls ->
                    if (cls != null) {
                        val intent = Intent(this, cls)
                        startActivity(intent)
                        finish()
                    }
                })
        }

        //Font
        val textViewLegacy : TextView = findViewById(R.id.textViewLegacy)
        UtilsFunction.fontAlsaRegular(textViewLegacy, 20.0f)
        val buttonAccept : Button = findViewById(R.id.buttonAccept)
        UtilsFunction.fontAlsaRegular(buttonAccept, 22.0f)
        setConditionText()
    }


    /**
     * The span runs from startPos to the end after appending. For example, startPos 30 and a
     * 20-character text give 30..50. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later out of the
     * link.
     */
    private fun addClickableText(ssb: SpannableStringBuilder, startPos: Int, clickableText: String, url: String, title: String) {
        ssb.append(clickableText)
        val linkClickableSpan = LinkClickableSpan(url, title, this)
        ssb.setSpan(linkClickableSpan, startPos, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }


    private fun setConditionText() {
        val ssb = SpannableStringBuilder(getString(R.string.privacy_renew) + " ")
        var startPos = ssb.length
        val termsText: String = this.getString(R.string.sing_up_terms_conditions)
        // A missing URL becomes an empty string, and the link span is still created.
        val termsURL: String = UtilsFunction.getConditionsTermsURL() ?: ""
        val termsTitle: String = this.getString(R.string.sing_up_terms_conditions)

        addClickableText(ssb, startPos, termsText, termsURL, termsTitle)

        val andText: String = this.getString(R.string.sing_up_AndThe)
        // The spaces around andText lie outside both spans, so only the two fragments are
        // clickable.
        ssb.append(" $andText ")
        startPos = ssb.length
        val privacyText: String = this.getString(R.string.sing_up_privacy)
        val privacyURL: String = UtilsFunction.getPrivacyURL() ?: ""
        val privacyTitle: String = this.getString(R.string.sing_up_privacy)

        addClickableText(ssb, startPos, privacyText, privacyURL, privacyTitle)

        val textViewLegacy: TextView = findViewById(R.id.textViewLegacy)
        // Without LinkMovementMethod, taps on the spans are not delivered to LinkClickableSpan.
        textViewLegacy.movementMethod = LinkMovementMethod.getInstance()
        textViewLegacy.setText(ssb)
    }

}
