/*
 * Drives the About and Debug screens against the replacement backend. About shows the version, and
 * its terms link opens DisclaimerActivity with the backend's terms page. On Debug, a custom base
 * URL is stored, typeUrl becomes 3 and Retrofit is rebuilt on it; a second entry replaces the
 * first. Saving a new permalink then restarts at the splash and finishes the debug screen.
 */
package com.fenroLix.view

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.prefs
import com.fenroLix.view.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AboutAndDebugTest {

    /**
     * Started in a field initializer, so each test instance gets its own backend before the test
     * runs; stop() shuts it down afterwards.
     */
    private val backend = AppHost.startBackend()
    /**
     * The base URL that startBackend stored, with a trailing slash.
     */
    private val base = prefs.urlBase!!

    @After
    fun stop() = backend.stop()

    @Test
    fun aboutShowsTheVersionAndItsTermsLinkOpensTheConfiguredPage() {
        // The splash runs until it starts its next activity, so whatever it loads at start-up is
        // in place before About opens.
        AppHost.nextStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The expected text includes the leading space and the two spaces after "Version".
        assertEquals(" Version  3.7.0", about.findViewById<TextView>(R.id.versionNameText).text.toString())
        val terms = about.findViewById<TextView>(R.id.textConditions)
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).single().onClick(terms)
        // The activity is started through the application, so the application shadow records it.
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DisclaimerActivity::class.java.name, page.component!!.className)
        assertEquals("${base}pages/terms", page.getStringExtra("url_conditions"))
    }

    @Test
    fun aCustomBaseUrlIsStoredTheApiRebuiltAndSavingRestartsTheApp() {
        val debug = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        // Opening the debug screen alone replaces the base URL that startBackend stored.
        assertEquals("https://passenger.example", prefs.urlBase)
        debug.findViewById<View>(R.id.clickCustom).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val custom = base.replace("localhost", "127.0.0.1") // the field takes a web URL: a dotted host
        dialog.findViewById<EditText>(R.id.edtViewDebug).setText(custom)
        dialog.findViewById<View>(R.id.acceptViewDebug).performClick()
        assertEquals(custom, prefs.urlBase)
        // Type 3 marks a custom URL, and Retrofit's base URL follows the stored one.
        assertEquals(3, prefs.typeUrl)
        assertEquals(custom, ApiServiceConexion.retrofit!!.baseUrl().toString())
        // another custom address, entered while the custom box is already on
        debug.findViewById<View>(R.id.clickCustom).performClick()
        val other = "http://10.0.2.2:8080/"
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.edtViewDebug).setText(other)
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.acceptViewDebug).performClick()
        assertEquals(other, prefs.urlBase)
        assertEquals(other, ApiServiceConexion.retrofit!!.baseUrl().toString())
        debug.findViewById<EditText>(R.id.edt_permalink).setText("7b1e55d0")
        debug.findViewById<View>(R.id.btn_save).performClick()
        // The restart is posted with a delay, so the looper is run 500 ms ahead before looking for
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        val restart = AppHost.nextStarted(debug)!!
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertEquals("7b1e55d0", prefs.agrupationPermalink)
        // Saving also finishes the debug screen, besides starting the splash again.
        assertTrue(debug.isFinishing)
    }
}
