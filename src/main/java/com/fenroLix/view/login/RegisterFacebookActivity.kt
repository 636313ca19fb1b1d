/*
 * Finishes signing up an account whose name, email and uid arrive as a client object in the
 * launching intent, by collecting phone, country, tax id and an optional referral code. onCreate
 * sets up the toolbar, a legal notice with two tappable links, the accept button and the fonts,
 * and then reads the client extra. A tap goes through the legal checkbox and then attempLogin's
 * field checks. Only then does initLoginWithDataFacebook build the request, send it through
 * LoginModelView and watch the result, which either opens MainActivity in a fresh task or shows
 * the error in a dialog.
 */
package com.fenroLix.view.login

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.LoginFacebookRequest
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.main.MainActivity
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker

class RegisterFacebookActivity : AppCompatActivity() {

    lateinit var modelView: LoginModelView
    private var clientFacebook: Client? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_facebook)
        modelView = LoginModelView(application)
        initToolbar()
        setConditionText()
        initButton()
        setupFont()
        // This is read last, but it is only used when the accept button builds the request. If the
        // extra is missing, fb_uid, name and email are sent as null.
        clientFacebook = intent.getParcelableExtra("client_facebook")
    }

    private fun setupFont() {
        UtilsFunction.fontAlsaRegular(findViewById<EditText>(R.id.phoneFbEdt), 18f)
        UtilsFunction.fontAlsaRegular(findViewById<EditText>(R.id.dnifbEditText), 18f)
        UtilsFunction.fontAlsaRegular(findViewById<EditText>(R.id.promoCodeFBEditext), 18f)
        UtilsFunction.fontAlsaRegular(findViewById<TextView>(R.id.legalNoticeFBTextV), 17f)
        UtilsFunction.fontAlsaRegular(findViewById<Button>(R.id.acceptFbButton), 22f)
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar_register_facebook))
        // The non-null assertions rely on setSupportActionBar just above having installed the
        // toolbar as the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * The else-if chain stops at the first failing field, so each attempt shows and focuses only
     * one error. For example, an empty phone hides a missing tax id until the phone is filled.
     */
    private fun attempLogin() {
        var cancel = false
        var focusView: View? = null
        val telf = findViewById<EditText>(R.id.phoneFbEdt).text.toString()

        if (TextUtils.isEmpty(telf)) {
            findViewById<TextInputLayout>(R.id.phone_fb_imput).error = getString(R.string.sing_up_phone_error)
            focusView = findViewById(R.id.phoneFbEdt)
            cancel = true
        } else if (!UtilsFunction.isPhoneValid(telf)) {
            findViewById<TextInputLayout>(R.id.phone_fb_imput).error = getString(R.string.sing_up_invalid_phone)
            focusView = findViewById(R.id.phoneFbEdt)
            cancel = true
        } else if (FenrolixApplication.configurationApp?.requireFeferred == true &&
            TextUtils.isEmpty(findViewById<EditText>(R.id.promoCodeFBEditext).text.toString())){
            // The referral code is mandatory when the app configuration requires it
            findViewById<EditText>(R.id.promoCodeFBEditext).error = getString(R.string.sign_up_code_info)
            focusView = findViewById(R.id.promoCodeFBEditext)
            cancel = true
        } else if (findViewById<EditText>(R.id.dnifbEditText).text.toString().isEmpty()) {
            findViewById<TextInputLayout>(R.id.dnifbImput).error =  getString(R.string.credit_card_form_mandatory)
            focusView = findViewById(R.id.dnifbEditText)
            cancel = true
        }

        // The request is sent only when no check failed. Otherwise the cursor moves to the field
        // that failed.
        if (cancel) {
            focusView?.requestFocus()
        } else {
            initLoginWithDataFacebook()
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initButton() {
        findViewById<Button>(R.id.acceptFbButton).setOnClickListener {
            // attempLogin is reached only with the box ticked. An unticked box gets an error
            // instead.
            if (findViewById<CheckBox>(R.id.checkLegacyFaceb).isChecked) {
                attempLogin()
            } else {
                findViewById<CheckBox>(R.id.checkLegacyFaceb).error =
                    getString(R.string.sing_up_error_term_conditions)
            }
        }

        // The error follows the box as it is toggled, so ticking it clears an error left by a
        // rejected tap.
        findViewById<CheckBox>(R.id.checkLegacyFaceb).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                buttonView.error = null
            } else {
                buttonView.error = getString(R.string.sing_up_error_term_conditions)
            }
        }
    }

    private fun initLoginWithDataFacebook(){

        val dataRequest = loginFacebookRequest()
        // A blank code is never assigned, so promo_code keeps whatever default
        // LoginFacebookRequest gives it.
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.promoCodeFBEditext).text.toString()))
            dataRequest.promo_code = findViewById<EditText>(R.id.promoCodeFBEditext).text.toString()

        // The safe call means a null result is never observed, and the user then gets no feedback.
        val response = modelView.registerWithFbData(dataRequest)
        response?.observe(this, Observer {
            // A SUCCESS with null data, or any other status, matches neither branch and leaves the
            // screen unchanged.
            if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                startActivityMain()
            } else if (it?.status == Resource.Status.ERROR){
                // Calling toString on a nullable message produces the text "null" when the error
                // or its message is missing.
                UtilsFunction.showDialogAlert(this,"",it.error?.message.toString(),false) { }
            }
        })
    }


    /**
     * Merges the Facebook identity from the intent extra with the form fields. Phone and nif are
     * sent exactly as typed, after attempLogin has checked them.
     */
    private fun loginFacebookRequest(): LoginFacebookRequest {
        val loginFbRequest = LoginFacebookRequest()
        loginFbRequest.agrupacion_id = UtilsFunction.getPermalink()
        loginFbRequest.fb_uid = clientFacebook?.fbUid
        loginFbRequest.name = clientFacebook?.name
        loginFbRequest.email = clientFacebook?.email
        loginFbRequest.country = findViewById<CountryCodePicker>(R.id.countryCodeFbSpinner).selectedCountryNameCode
        loginFbRequest.phone = findViewById<EditText>(R.id.phoneFbEdt).text.toString()
        loginFbRequest.utc_offset = UtilsFunction.getTimeZone()
        loginFbRequest.nif = findViewById<EditText>(R.id.dnifbEditText).text.toString()

        return loginFbRequest
    }

    private fun startActivityMain() {
        // The clear-task flags drop this screen and the rest of the task, so Back from
        // MainActivity does not return to registration.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK))

    }

    private fun setConditionText() {
        // Each link starts at the current length of the builder. For example, an intro of 20
        // characters and terms text of 10 characters gives a span covering positions 20 to 30.
        val ssb = SpannableStringBuilder(getString(R.string.sing_up_first_part_conditios))
        addClickableText(ssb,ssb.length,getString(R.string.sing_up_terms_conditions), UtilsFunction.getConditionsTermsURL(),getString(R.string.sing_up_terms_conditions))
        ssb.append(getString(R.string.sing_up_AndThe))
        addClickableText(ssb,ssb.length,getString(R.string.sing_up_privacy), UtilsFunction.getPrivacyURL(),getString(R.string.sing_up_privacy))
        // Without LinkMovementMethod, taps on the clickable spans are not delivered.
        findViewById<TextView>(R.id.legalNoticeFBTextV).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.legalNoticeFBTextV).text = ssb
    }

    private fun addClickableText(ssb: SpannableStringBuilder, startPos: Int, clickableText: String, url: String?, title: String) {
        ssb.append(clickableText)
        val spannableString = LinkClickableSpan(url, title, baseContext)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended afterwards, such as the "and the" part,
        // outside the link.
        ssb.setSpan(spannableString, startPos, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }


}
