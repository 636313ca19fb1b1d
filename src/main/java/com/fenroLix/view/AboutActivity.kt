/*
 * Fills the about screen: after inflating the layout it writes the version line, applies the bold
 * and regular fonts, and turns the terms and privacy labels into links. The synthetic view
 * properties resolve only after setContentView has run, so the three helpers must come after it.
 */
package com.fenroLix.view

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import androidx.appcompat.app.AppCompatActivity
import com.fenroLix.R
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import kotlinx.android.synthetic.main.activity_about.*

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        versionNameText.text = " " + getString(R.string.about_version) + "  3.7.0"
        setFonts()
        setTextConditions()
        setTextPrivacy()
    }

    private fun setFonts() {
        UtilsFunction.fontAlsaBold(appNameText, 32f)
        UtilsFunction.fontAlsaRegular(versionNameText, 20f)
        UtilsFunction.fontAlsaRegular(copyRigthText, 20f)
        UtilsFunction.fontAlsaRegular(textPrivacy, 20f)
        UtilsFunction.fontAlsaRegular(textConditions, 20f)
    }

    // The span covers the whole string, so a tap anywhere on the label opens the terms address;
    // LinkMovementMethod is what makes a TextView pass clicks to its clickable spans.
    private fun setTextConditions() {
        val spannableString = SpannableStringBuilder(this.getString(R.string.sing_up_terms_conditions))
        spannableString.setSpan(
            LinkClickableSpan(UtilsFunction.conditionsTermsURL, this@AboutActivity.getString(R.string.sing_up_terms_conditions), baseContext),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textConditions.movementMethod = LinkMovementMethod.getInstance()
        textConditions.text = spannableString
    }

    // Mirrors setTextConditions with the privacy string and address.
    private fun setTextPrivacy() {
        val spannableString = SpannableStringBuilder(this.getString(R.string.sing_up_privacy))
        spannableString.setSpan(
            LinkClickableSpan(UtilsFunction.privacyURL, this@AboutActivity.getString(R.string.sing_up_privacy), baseContext),
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textPrivacy.movementMethod = LinkMovementMethod.getInstance()
        textPrivacy.text = spannableString
    }
}
