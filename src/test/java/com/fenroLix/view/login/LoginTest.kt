/*
 * Logs in through LoginActivity and RegisterFacebookActivity under Robolectric against AppHost's
 * backend and checks three things: which activity is started next, what is stored in prefs, and
 * what the backend records. JUnit makes a new instance for each test, so each test gets its own
 * backend from the field initializer, and that backend is stopped in @After. logIn fills in the
 * form and clicks sign-in without waiting. Tests that need asynchronous results poll the main
 * looper afterwards.
 */
package com.fenroLix.view.login

import android.os.Looper
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import backend.Customer
import backend.byLogin
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.datamodel.Client
import com.fenroLix.prefs
import com.fenroLix.view.DebugActivity
import com.fenroLix.view.main.MainActivity
import com.fenroLix.view.intro.IntroNewFeatureActivity
import com.fenroLix.view.newPrivacy.AppRenewPolicyActivity
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Started once per test instance, which means once per test method.
     */
    private val backend = AppHost.startBackend()

    init {
        // The Facebook SDK starts from its manifest provider, which Robolectric never starts. Its
        // background work (app settings, gatekeepers: calls to Facebook's servers) is dropped.
        FacebookSdk.setExecutor { }
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    }

    @After
    fun stop() = backend.stop()

    /**
     * Returns right after the click, and the tests read the next started intent or field errors
     * from the activity it returns.
     */
    private fun logIn(login: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.login_phone).setText(login)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(R.id.email_sign_in_button).performClick()
        return activity
    }

    @Test
    fun aCustomerLogsInWithPhoneAndPasswordAndItsClientTokenAndFcmTokenAreStored() {
        // This customer is expected to land on the new-features intro first.
        val next = AppHost.nextStarted(logIn("600000000", "demo1234"))!!
        assertEquals(IntroNewFeatureActivity::class.java.name, next.component!!.className)
        assertEquals("demo@example.com", prefs.client!!.email)
        val customer = backend.byLogin("600000000")!!
        // The token stored in prefs must map to this customer in backend.tokens, so it is the
        // token the backend issued.
        assertEquals(customer, backend.tokens[prefs.token])
        val fcm = FirebaseMessaging.getInstance().token.result
        // Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time,
        // because the FCM token reaches the backend asynchronously.
        for (i in 1..250) if (fcm !in customer.fcmTokens) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(fcm in customer.fcmTokens)
    }

    @Test
    fun aCustomerWhoMustRenewThePrivacyIsSentToThePolicyAfterLoggingIn() {
        // This login uses an email address rather than a phone number.
        val next = AppHost.nextStarted(logIn("earlier@example.com", "demo1234"))!!
        assertEquals(AppRenewPolicyActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun anAccountNotActivatedYetGetsTheBlockingDialogWithTheBackendsMessage() {
        // The customer is added straight into the backend and never activated, so logging in gets
        // the not-activated answer.
        backend.customers += Customer(backend.newId(), "622222222", "new@example.com", "demo1234", "New")
        val activity = logIn("622222222", "demo1234")
        // The same 5 s polling, this time for a dialog to appear.
        for (i in 1..250) if (ShadowDialog.getLatestDialog() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("Your account is not activated yet: enter the code we sent by SMS", dialog.contentView!!.text.toString())
        assertTrue(!shadowOf(dialog).isCancelable)
        // The dialog blocks the way forward: no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aLoginThatIsNeitherPhoneNorEmailIsRefusedBeforeAnyCall() {
        // The text contains spaces and is neither a phone number nor an email, so it is refused at
        // the field.
        val activity = logIn("not a login", "demo1234")
        assertEquals(activity.getString(R.string.login_error_invalid_email), activity.findViewById<EditText>(R.id.login_phone).error)
        // No token was issued, so the backend never logged anyone in.
        assertTrue(backend.tokens.isEmpty())
    }

    @Test
    fun aFacebookUserWithoutAnAccountRegistersWithPhoneAndNifAndReachesMain() {
        // The Client carries what Facebook login provides, and it reaches the activity as the
        // "client_facebook" extra.
        val facebookUser = Client(name = "Face Book", email = "fb@example.com", fbUid = "fb-42")
        val intent = Intent(RuntimeEnvironment.getApplication(), RegisterFacebookActivity::class.java).putExtra("client_facebook", facebookUser)
        val activity = Robolectric.buildActivity(RegisterFacebookActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.phoneFbEdt).setText("677000111")
        activity.findViewById<EditText>(R.id.dnifbEditText).setText("12345678Z")
        // The legal checkbox must be ticked before the accept button goes through.
        activity.findViewById<CheckBox>(R.id.checkLegacyFaceb).isChecked = true
        activity.findViewById<Button>(R.id.acceptFbButton).performClick()
        assertEquals(MainActivity::class.java.name, AppHost.nextStarted(activity)!!.component!!.className)
        // The new customer is found by phone and keeps the Facebook uid.
        val customer = backend.byLogin("677000111")!!
        assertEquals("fb-42", customer.fbUid)
        assertEquals(customer, backend.tokens[prefs.token])
    }

    @Test
    fun theDebugCredentialsOpenTheDebugScreenInADebugBuild() {
        // These credentials lead to DebugActivity instead of a customer login.
        val next = AppHost.nextStarted(logIn("1234567890", "debugetaxi"))!!
        assertEquals(DebugActivity::class.java.name, next.component!!.className)
    }
}
