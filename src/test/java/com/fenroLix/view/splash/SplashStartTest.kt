/*
 * With nothing stored, the splash fetches the app configuration and opens LoadingActivity, whose
 * welcome text must match the configuration's slogan. The backend is stopped in finally.
 */
package com.fenroLix.view.splash

import android.widget.TextView
import com.fenroLix.AppHost
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.view.LoadingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashStartTest {

    @Test
    fun withNothingStoredTheSplashFetchesTheConfigurationAndLeadsToTheWelcomeWithItsSlogan() {
        val backend = AppHost.startBackend()
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val next = AppHost.nextStarted(splash)!!
            assertEquals(LoadingActivity::class.java.name, next.component!!.className)
            val welcome = Robolectric.buildActivity(LoadingActivity::class.java, next).setup().get()
            // configurationApp is set by the splash's fetch, so it is read only after the splash
            // has routed.
            val slogan = FenrolixApplication.configurationApp!!.slogan!!
            assertEquals(slogan, welcome.findViewById<TextView>(R.id.welcome_text)!!.text.toString())
        } finally {
            backend.stop()
        }
    }
}
