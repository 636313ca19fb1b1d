/*
 * Shows the splash layout, asks SplashModelView which activity class comes next, and starts it.
 * The activity subscribes to the view model's next-view LiveData before passing on the launch
 * intent's extras, so notification data is stored while the configuration loads. When the chosen
 * class name contains LoginActivity or LoadingActivity and checkVersion passes, the logo image is
 * shared through a scene transition; every other case uses a plain start. The splash finishes
 * right after starting the next screen.
 */
package com.fenroLix.view.splash

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.fenroLix.R
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setModelView()
    }

    private fun setModelView() {
        val viewModel = ViewModelProviders.of(this).get(SplashModelView::class.java)

        // Null emissions are ignored, and each non-null class emitted starts that activity.
        viewModel.navegateNextView().observe(this, Observer<Class<*>> { activity ->
            if (activity != null) {
                upadeUi(activity)
            }
        })
        viewModel.setExtras(intent!!.extras)
    }

    private fun upadeUi(activity: Class<*>) {
            val intent = Intent(this, activity)
        if (checkVersion()) {
            // Matching is by substring of the fully qualified class name, so any class whose name
            // contains either word qualifies.
            if (activity.name.contains("LoginActivity") || activity.name.contains("LoadingActivity")) {
                // The shared-element animation pairs this logo with the view in the target
                // activity that uses the same transition name.
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this,
                    findViewById<ImageView>(R.id.fenrolix_img) as View,
                    "fenrolix_logo"
                )
                startActivity(intent, options.toBundle())
                finish()
            } else {
                startActivity(intent)
                finish()
            }
        } else{
            startActivity(intent)
            finish()
        }
    }


    private fun checkGooglePlay(){
        val availability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        availability.makeGooglePlayServicesAvailable(this)
            .addOnCompleteListener (this, OnCompleteListener<Void> {  task -> task.isSuccessful })
    }

    /**
     * Check the sdk of the device
     */
    private fun checkVersion(): Boolean {
        // Because && binds tighter than ||, this is true for SDK 16 through 22 and for 24 and up,
        // so API 23 alone falls back to a plain start.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    }

}
