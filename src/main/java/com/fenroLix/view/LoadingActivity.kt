/*
 * Entry screen that fills in the welcome text from the application configuration and sends the
 * user to sign-up, login or account activation. All wiring happens once in setUpView, which
 * onCreate calls right after the layout is set, because the findViewById lookups need the inflated
 * views. The login route differs from the other two by animating the logo into the next screen.
 */
package com.fenroLix.view

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.view.accountActivation.ActivationCodeActivity
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.singup.SingUpActivity

class LoadingActivity : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        setUpView()
    }

    private fun setUpView() {
        // When the configuration or its slogan is null, the layout's own welcome text stays as it
        // is.
        val config = FenrolixApplication.configurationApp
        config?.let {
            it.slogan?.let { slogan ->
                val welcomeText = findViewById<TextView>(R.id.welcome_text)
                welcomeText.text = slogan
            }
        }
        // This button opens the sign-up screen with a plain intent and no shared-element
        // transition.
        val signupButton = findViewById<Button>(R.id.sing_in_button)
        signupButton.setOnClickListener {
            startActivity(Intent(this@LoadingActivity, SingUpActivity::class.java))
        }
        val loginButton = findViewById<Button>(R.id.log_in_button)
        loginButton.setOnClickListener {
            val transition = Intent(this@LoadingActivity, LoginActivity::class.java)
            // The logo is passed as a shared element named "fenrolix_logo". The target screen's view
            // needs the same transition name for the animation to pair them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) run {
                val image = findViewById<ImageView>(R.id.fenrolix_imagen)
                // The options bundle carries the shared element; the else branch starts the same
                // screen without the logo animation.
                val options: ActivityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, image as View, "fenrolix_logo")
                startActivity(transition, options.toBundle())
            } else {
                startActivity(transition)
            }
        }
        val validateButton = findViewById<Button>(R.id.activate_button)
        validateButton.setOnClickListener {
            startActivity(Intent(this@LoadingActivity, ActivationCodeActivity::class.java))
        }
    }

    /**
     * The home action closes the screen with finishAfterTransition so a reverse shared-element
     * animation can run when one was used; any other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finishAfterTransition()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
