/*
 * Runs the login screen, where a user signs in with a phone number or email plus a password, or
 * through Facebook, and is then routed to the next screen. onCreate wires the toolbar, the help
 * link, the view model and the Facebook button. Form input passes through attemptLogin for local
 * checks and then setLogin, which observes the view model's result. Both the form path and the
 * Facebook path toggle showProgress and end in the same routing: a new task for the main, intro or
 * privacy screen, the sign-up screen when Facebook gets a 404, or an error message.
 * onActivityResult must forward results to the view model's callbackManager so the Facebook result
 * reaches the observer registered in initFacebookButton.
 */
package com.fenroLix.view.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.fenroLix.BuildConfig
import com.fenroLix.FenrolixApplication
import com.fenroLix.prefs
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.utils.LinkClickableSpan
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.DebugActivity
import com.fenroLix.view.intro.IntroNewFeatureActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity
import com.fenroLix.view.rememberpass.RemenberPassActivity
import com.facebook.AccessToken
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import kotlinx.android.synthetic.main.activity_login.*

/**
 * A login screen that offers login with phone or email and password, or with Facebook.
 */
class LoginActivity : AppCompatActivity() {

    // Set in onCreate before initFacebookButton runs. The observer registration there goes through
    // ?., so if that order changed it would silently register nothing.
    var modelView: LoginModelView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initToolbar()
        setHelpText()
        // setup ViewModel
        modelView = LoginModelView(application)
        //init Facebook Button
        initFacebookButton()

        // Both IME_ACTION_DONE and IME_NULL are accepted so that the keyboard's done key and a
        // hardware enter key both submit. Returning true consumes the event, and any other action
        // falls through with false.
        password.setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                return@OnEditorActionListener true
            }
            false
        })

        email_sign_in_button.setOnClickListener { attemptLogin() }
        rememberPassButton.setOnClickListener { startActiviyRemember() }

    }

    private fun startActiviyRemember() {
        val intent = Intent(this, RemenberPassActivity::class.java)
        startActivity(intent)

    }

    private fun initFacebookButton() {

        loginFacebookButton.setPermissions("email")
        // The spinner is shown only when a current token exists but is expired or holds a null
        // token string. With no token, or with a valid one, the click returns without touching the
        // progress UI.
        loginFacebookButton.setOnClickListener {
            if (AccessToken.getCurrentAccessToken() == null) {
                return@setOnClickListener

            }else{
                if (!AccessToken.getCurrentAccessToken().isExpired && AccessToken.getCurrentAccessToken().token!=null)
                    return@setOnClickListener
                showProgress(true)

            }
        }
        // A 404 error is treated as an unknown Facebook user and opens sign-up. Any other error is
        // shown as a short toast, which may have a null message.
        modelView?.loginFacebook()?.observe(this,Observer {
            showProgress(false)

            if (it?.status == Resource.Status.SUCCESS && it.data!=null){

                if (!it.data.renewPrivacy) startActivityMain() else startActivityPrivacy()
            }else if(it?.status == Resource.Status.ERROR){
                if (it.error!=null && it.error.code==404)
                    startActivitySingUp()
                else
                    Toast.makeText(baseContext,it.error?.message,Toast.LENGTH_SHORT).show()

            }
        })

    }

    private fun startActivityPrivacy() {
        val intent = Intent(this, AppRenewPolicyActivity::class.java)
        // NEW_TASK together with CLEAR_TASK starts the target in a fresh task and removes this
        // login screen from the back stack, so back does not return here. startActivityMain does
        // the same.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)

    }

    private fun startActivityMain() {
        // The intro screen is shown once per help version. For example, if the stored versionhelp
        // is 2 and VERSION_HELP is 3, the stored value becomes 3 and the intro opens. On the next
        // login 3 < 3 is false, so MainActivity opens.
        val activityClass: Class<*>? = if (prefs.versionhelp < BuildConfig.VERSION_HELP) {
            prefs.versionhelp=BuildConfig.VERSION_HELP
            IntroNewFeatureActivity::class.java
        }else
            MainActivity::class.java

        val intent = Intent(this, activityClass)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun startActivitySingUp() {
        val intent = Intent(this, RegisterFacebookActivity::class.java)
        // Hands the Facebook client data held by the view model to the sign-up screen under the
        // "client_facebook" key. The extra is null if that data is not loaded.
        intent.putExtra("client_facebook", modelView?.clientFromFacebook?.value?.data)
        startActivity(intent)
    }

    private fun setHelpText() {
        val spanableText = SpannableStringBuilder(getString(R.string.login_help))
        val clickableSpan = LinkClickableSpan(UtilsFunction.getHelpLoginURL(),getString(R.string.login_help),baseContext)
        // The span covers the whole help string, from 0 to its length, so the entire text is one
        // link. The LinkMovementMethod set next is what makes the span react to taps.
        spanableText.setSpan(clickableSpan, 0, spanableText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        loginHelpText.movementMethod = LinkMovementMethod.getInstance()
        loginHelpText.text = spanableText
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar_login)
        // The !! cannot fail here because setSupportActionBar has just installed toolbar_login as
        // the action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar?.title=getString(R.string.welcome_alsa)
    }

    override fun onResume() {
        super.onResume()
        // Logs out of Facebook whenever the app's client has a null or empty phone, so a
        // half-finished Facebook sign-in does not persist.
        if (FenrolixApplication.client?.phone.isNullOrEmpty())
            LoginManager.getInstance().logOut()
    }

    private fun attemptLogin() {
        // Reset errors.
        login_phone.error = null
        password.error = null

        // Store values at the time of the login attempt.
        val phone = login_phone.text.toString()
        val password = password.text.toString()
        var focusView: View? = null
        var cancel = false
        if (BuildConfig.DEBUG && phone == "1234567890" && password == "debugetaxi") { // Test view
            val activityClass: Class<*>? = DebugActivity::class.java
            startActivity(Intent(this, activityClass))
        } else {
            // Check for a valid phone or email address.
            when {
                // Only the first matching branch runs. An empty field reports the required-field
                // error; otherwise the value must pass either the phone or the email check. No
                // check is made on the password.
                TextUtils.isEmpty(phone) -> {
                    login_phone.error = getString(R.string.login_error_field_required)
                    focusView = login_phone
                    cancel = true
                }
                !UtilsFunction.isPhoneValid(phone) && !UtilsFunction.isEmailValid(phone) -> {
                    login_phone.error = getString(R.string.login_error_invalid_email)
                    focusView = login_phone
                    cancel = true
                }
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView?.requestFocus()
            } else {
                // Show a progress spinner and perform the user login attempt.
                showProgress(true)
                setLogin(phone,password)

            }
        }
    }

    private fun setLogin(phone: String, password: String) {

        // The observer is tied to this activity's lifecycle. Each call to setLogin registers
        // another observer on what login returns.
        modelView?.login(AuthenticationRequest(phone,password))
            ?.observe(this, Observer {
                showProgress(false)
                if (it?.status == Resource.Status.SUCCESS && it.data!=null){

                    if (!it.data.renewPrivacy)
                        startActivityMain()
                    else
                        startActivityPrivacy()
                }else {
                    // A 406 error is shown in an alert dialog with the server's message. Other
                    // failures produce a long toast only when a message exists and the code is not
                    // 500; otherwise the spinner just disappears.
                    if (it?.status == Resource.Status.ERROR && it.error!=null && it.error.code==406) {
                        UtilsFunction.showDialogAlert(this, getString(R.string.sing_up_error_in_data), it.error.message.toString(), false, {})
                    } else{
                        val message = it?.error?.message
                        // A non-empty message implies that it and its error are non-null.
                        if (!message.isNullOrEmpty() && it.error.code!=500) UtilsFunction.longToast(this,message)

                    }
                }
            })

    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private fun showProgress(show: Boolean) {
        // Visibility is set at once and set again in each animation's end listener, so the final
        // state holds even if the alpha animation is interrupted. Form and spinner always take
        // opposite states.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        login_form.visibility = if (show) View.GONE else View.VISIBLE
        login_form.animate()
            .setDuration(shortAnimTime)
            .alpha((if (show) 0 else 1).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    login_form.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

        login_progress.visibility = if (show) View.VISIBLE else View.GONE
        login_progress.animate()
            .setDuration(shortAnimTime)
            .alpha((if (show) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    login_progress.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow act like the system back button.
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Must be forwarded first so the Facebook SDK can deliver its result to the view model's
        // callbacks. The spinner stays up only for a successful result on the SDK's login request
        // code; anything else hides it.
        modelView?.callbackManager?.onActivityResult(requestCode, resultCode, data)
        // keep the progress shown while a successful Facebook login is completed
        if (resultCode==Activity.RESULT_OK && requestCode==CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
            showProgress(true)
        else
            showProgress(false)

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // On API levels below 21 the home item does nothing but is still reported as
                // handled by returning true. Other items go to the default handling.
                if (Build.VERSION.SDK_INT >= 16) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        finishAfterTransition()
                    }
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

}
