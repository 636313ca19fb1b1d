/*
 * Builds SplashActivity in each case, checks which screen it opens next, and follows that screen
 * where it leads on. splashLeadsTo builds the splash fully and returns the intent it started.
 * Tokens and backend settings are put in place before the splash is built, so its start sees them.
 */
package com.fenroLix.view.splash

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import backend.byLogin
import com.fenroLix.AppHost
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.prefs
import com.fenroLix.storeToken
import com.fenroLix.view.AppUpdateActivity
import com.fenroLix.view.intro.IntroNewFeatureActivity
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The splash's branches once a configuration is there: stored token, privacy, version. */
@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    private val backend = AppHost.startBackend()

    @After
    fun stop() = backend.stop()

    private fun splashLeadsTo(): Intent =
        AppHost.nextStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())!!

    @Test
    fun aValidStoredTokenLeadsToTheIntroOnceThenToMain() {
        // A token the backend issued for an existing customer, stored as if from an earlier
        // log-in.
        storeToken(backend.issueToken(backend.byLogin("600000000")!!))
        val intro = splashLeadsTo()
        assertEquals(IntroNewFeatureActivity::class.java.name, intro.component!!.className)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java) // the slides' images
        val pages = Robolectric.buildActivity(IntroNewFeatureActivity::class.java, intro).setup().get()
        val next = pages.findViewById<Button>(R.id.buttonNext)
        repeat(4) { next.performClick() } // Next walks the five pages; the last one reads done, without Skip
        // The five pages are indexed 0 to 4, so four Next clicks land on the last one.
        assertEquals(4, pages.findViewById<ViewPager>(R.id.viewpargerInfo).currentItem)
        assertEquals(pages.getString(R.string.activity_intro_button_done), next.text.toString())
        assertEquals(View.GONE, pages.findViewById<View>(R.id.buttonSkip).visibility)
        // On the last page, Next finishes the intro into MainActivity.
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(pages).nextStartedActivity.component!!.className)
        // A second splash with the same token goes straight to Main, so the intro shows only once.
        assertEquals(MainActivity::class.java.name, splashLeadsTo().component!!.className)
        assertEquals("demo@example.com", prefs.client!!.email)
    }

    @Test
    fun aCustomerWhoMustRenewThePrivacyAcceptsItAndGoesToMain() {
        val customer = backend.byLogin("611111111")!!
        storeToken(backend.issueToken(customer))
        val next = splashLeadsTo()
        assertEquals(AppRenewPolicyActivity::class.java.name, next.component!!.className)
        val policy = Robolectric.buildActivity(AppRenewPolicyActivity::class.java, next).setup().get()
        // Accepting the policy leads to Main and clears the customer's renewPrivacy flag on the
        // backend.
        policy.findViewById<Button>(R.id.buttonAccept).performClick()
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted(policy)!!.component!!.className)
        assertTrue(!customer.renewPrivacy)
    }

    @Test
    fun aMinimumVersionAboveTheAppsAsksForTheUpdate() {
        // A minimum of 99.0.0 is above the app's version, so the splash stops at the update
        // screen.
        backend.minVersionAndroid = "99.0.0"
        assertEquals(AppUpdateActivity::class.java.name, splashLeadsTo().component!!.className)
    }

    @Test
    fun aTokenTheBackendRefusesIsClearedAndLeadsToTheLogIn() {
        // A token the backend refuses is cleared from prefs, and the splash routes to
        // LoginActivity.
        storeToken("expired")
        assertEquals(LoginActivity::class.java.name, splashLeadsTo().component!!.className)
        assertEquals("", prefs.token)
    }

    @Test
    fun aPushTappedInTheTrayKeepsItsServiceAndActionForMain() {
        // Extras of a tapped push; after the splash routes, the id and action are kept in
        // FenrolixApplication.notification.
        val push = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java).putExtra("id", "77").putExtra("action", "retry")
        AppHost.nextStarted(Robolectric.buildActivity(SplashActivity::class.java, push).setup().get())
        assertEquals("77", FenrolixApplication.notification!!.idService)
        assertEquals("retry", FenrolixApplication.notification!!.action)
    }
}
