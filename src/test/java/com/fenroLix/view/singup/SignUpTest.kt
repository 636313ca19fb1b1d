/*
 * Walks the sign-up and account activation screens against the in-process backend, which each test
 * instance starts and stops after the test. mailStep starts at LoadingActivity's sign-in button
 * and fills the first step of SingUpActivity. activation seeds a customer with a fresh code and
 * opens ActivationCodeActivity for its phone.
 */
package com.fenroLix.view.singup

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import backend.Customer
import backend.newCode
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.managers.PreferencesManager
import com.fenroLix.prefs
import com.fenroLix.view.LoadingActivity
import com.fenroLix.view.accountActivation.ActivationCodeActivity
import com.fenroLix.view.redsys.CardDataInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private val backend = AppHost.startBackend()

    @After
    fun stop() = backend.stop()

    private fun mailStep(phone: String, email: String): SingUpActivity {
        val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        loading.findViewById<Button>(R.id.sing_in_button).performClick()
        // The intent started by the sign-in button is reused to build SingUpActivity, so its
        // extras reach the screen.
        val activity = Robolectric.buildActivity(SingUpActivity::class.java, AppHost.nextStarted(loading)).setup().get()
        activity.findViewById<EditText>(R.id.phone_edt).setText(phone)
        activity.findViewById<EditText>(R.id.email_edt).setText(email)
        activity.findViewById<EditText>(R.id.email_repeat_edt).setText(email)
        // Continue sends the phone and email; the second step's fields appear only after the
        // answer, which the first test waits for.
        activity.findViewById<Button>(R.id.continueButton).performClick()
        return activity
    }

    @Test
    fun aNewCustomerSignsUpAndIsSentToTheActivationWithThePhone() {
        val activity = mailStep("655123456", "new@example.com")
        AppHost.idleUntil { activity.findViewById<EditText>(R.id.nameEditext) != null }
        for ((id, text) in listOf(R.id.nameEditext to "New Customer", R.id.passwordEditext to "secret1",
                R.id.repeatPassEditText to "secret1", R.id.dniEditText to "12345678Z"))
            activity.findViewById<EditText>(id).setText(text)
        activity.findViewById<CheckBox>(R.id.checkPrivacy).isChecked = true
        // With the form filled and privacy checked, sign-up creates the customer on the backend
        // and moves to activation with the phone as extra_phone.
        activity.findViewById<Button>(R.id.singUpButton).performClick()
        val next = AppHost.nextStarted(activity)!!
        assertEquals(ActivationCodeActivity::class.java.name, next.component!!.className)
        assertEquals("655123456", next.getStringExtra("extra_phone"))
        assertEquals("New Customer", backend.customers.last().name)
        assertEquals("new@example.com", prefs.client!!.email) // the sign-up's answer is stored
    }

    @Test
    fun aTakenPhoneShowsTheErrorDialogWithTheBackendsMessage() {
        // This phone already belongs to a backend customer, so the backend's refusal message is
        // shown in a MaterialDialog.
        mailStep("600000000", "other@example.com")
        AppHost.idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("The phone is already registered", dialog.contentView!!.text.toString())
    }

    private fun activation(code: () -> String): ActivationCodeActivity {
        val customer = Customer(backend.newId(), "655123456", "new@example.com", "secret1", "New Customer")
        backend.customers += customer
        // newCode must run before code() is evaluated, because the first test reads the code the
        // backend has just generated.
        backend.newCode(customer)
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), ActivationCodeActivity::class.java)
            .putExtra("extra_phone", "655123456")
        val activity = Robolectric.buildActivity(ActivationCodeActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.code_edt).setText(code())
        return activity
    }

    @Test
    fun theCodeSentBySmsActivatesTheAccountStoresTheClientAndOpensTheCardPrompt() {
        val activity = activation { backend.activationCode("655123456")!! }
        // A correct code opens CardDataInfoActivity.
        activity.findViewById<Button>(R.id.activateButton).performClick()
        val next = AppHost.nextStarted(activity)!!
        assertEquals(CardDataInfoActivity::class.java.name, next.component!!.className)
        // Stored through the view model's application (its factory keeps this JVM's first one).
        val stored = PreferencesManager(activity.modelView!!.getApplication()).client!!
        assertEquals("new@example.com", stored.email)
        // The stored auth token is one the backend issued for the new customer.
        assertEquals(backend.customers.last(), backend.tokens[stored.auth_token])
    }

    @Test
    fun aWrongCodeShowsTheErrorAndResendShowsTheBackendsMessage() {
        // A code the backend never issued: the toast carries the backend's message and the
        // customer stays inactive.
        val activity = activation { "0000" }
        activity.findViewById<Button>(R.id.activateButton).performClick()
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The activation code is not valid", ShadowToast.getTextOfLatestToast())
        assertFalse(backend.customers.last().active)
        // Resend answers with a second toast, so the wait is for a count of two.
        activity.findViewById<Button>(R.id.resendButton).performClick()
        AppHost.idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("We have sent you a new code", ShadowToast.getTextOfLatestToast())
    }
}
