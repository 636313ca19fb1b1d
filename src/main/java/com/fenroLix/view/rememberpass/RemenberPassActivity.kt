/*
 * Screen where the user asks for a password-reminder email. onCreate sets up the toolbar, the
 * button's click listener and the fonts. A click checks the email field locally, and only valid
 * input shows the progress overlay and goes through RememberPassModelView. The activity observes
 * the returned LiveData. On success it shows a dialog that closes the screen. A 404 error shows
 * "mail not found" on the email field, and any other outcome shows a toast. The overlay is hidden
 * after every result.
 */
package com.fenroLix.view.rememberpass

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.utils.UtilsFunction
import com.google.android.material.textfield.TextInputLayout

class RemenberPassActivity : AppCompatActivity() {

    /**
     * Created directly together with the activity; every reminder request goes through this
     * instance.
     */
    var modelView = RememberPassModelView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remenber_pass)

        initToolbar()
        setView()

        setupFont()
    }

    private fun setupFont() {
        var email = findViewById<EditText>(R.id.emailRememeberEdt)
        UtilsFunction.fontAlsaRegular(email, 19.0F)
        var btnRemember = findViewById<Button>(R.id.rememberButton)
        UtilsFunction.fontAlsaRegular(btnRemember, 22.0F)

    }

    private fun setView() {
        var btnRemnberButton = findViewById<Button>(R.id.rememberButton)
        btnRemnberButton.setOnClickListener {
            attemptRememberFunction()
        }
    }

    /**
     * The empty check runs first, so blank input reports "field required" rather than "invalid
     * mail". If either check fails, cancel is set and no request is sent.
     */
    private fun attemptRememberFunction() {
        var email = findViewById<EditText>(R.id.emailRememeberEdt)
        var mail = email.text.toString()


        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(mail)) {
            var emailLayout = findViewById<TextInputLayout>(R.id.emailRememberImput)
            emailLayout.error = getString(R.string.login_error_field_required)
            focusView = findViewById<EditText>(R.id.emailRememeberEdt)
            cancel = true
        } else if (!UtilsFunction.isEmailValid(mail)) {
            var emailLayout = findViewById<TextInputLayout>(R.id.emailRememberImput)
            emailLayout.error = getString(R.string.remember_pass_invalid_mail)
            focusView = findViewById<EditText>(R.id.emailRememeberEdt)
            cancel = true
        }

        if (cancel) {
            // Moves focus back to the email field so the user can correct the input at once.
            focusView?.requestFocus()
        } else {
            // The overlay stays visible until the observer below receives a result.
            showProgress(true)
            rememberPassword(mail)
        }
    }

    internal fun showProgress(progress: Boolean) {
        val lyProgress = findViewById<LinearLayout>(R.id.lyProgress)
        if (progress)
            lyProgress.visibility = View.VISIBLE
        else
            lyProgress.visibility = View.GONE
    }

    private fun rememberPassword(mail: String) {
        var noticessUser = modelView.rememberPassword(mail)

        if (noticessUser != null) {
            // The observer is bound to this activity's lifecycle. Each click attaches it to the
            // fresh LiveData from that request.
            noticessUser.observe(this, Observer { data ->
                if (data?.status == Resource.Status.SUCCESS) {

                    // The dialog uses the server's message if there is one, otherwise the local
                    // "mail was sent" text. Its callback closes the activity.
                    UtilsFunction.showDialogAlert(this,
                            getString(R.string.title_activity_remenber_pass),
                            data.data?.message ?: getString(R.string.remember_pass_mail_was_sent),
                            false, {
                        setNextView()

                    })
                } else {
                    // Only an ERROR whose error code is 404 is shown inline on the field. For
                    // example, ERROR with code 500, or a null status, falls through to the toast.
                    if (data?.status == Resource.Status.ERROR && data.error != null && data.error?.code == 404) {
                        var layoutRememberField = findViewById<TextInputLayout>(R.id.emailRememberImput)
                        layoutRememberField.error = getString(R.string.remember_pass_mail_not_found)

                    } else {
                        Toast.makeText(baseContext, data?.error?.message, Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs for every emitted result, whatever its status, so the overlay never stays
                // up after a response.
                showProgress(false)
            })
        }
    }

    internal fun setNextView() {
        finish()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_remember)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }

    override fun onSupportNavigateUp(): Boolean {

        // Uses the framework fragmentManager, not supportFragmentManager. With more than one
        // back-stack entry it pops one, otherwise it acts like Back.
        if (fragmentManager.backStackEntryCount > 1) {
            fragmentManager.popBackStack()

        } else {
            onBackPressed()
        }
        return false
    }
}
