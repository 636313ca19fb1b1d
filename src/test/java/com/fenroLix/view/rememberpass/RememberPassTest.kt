/*
 * Tests the password-recovery screen under Robolectric against a backend, using a known email, an
 * unknown one and one refused before any request. recover opens RemenberPassActivity, types the
 * address and presses the button. The local idleUntil then runs the main looper until the screen
 * reacts.
 */
package com.fenroLix.view.rememberpass

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RememberPassTest {

    private val backend = AppHost.startBackend()

    @After
    fun stop() = backend.stop()

    private fun recover(email: String): RemenberPassActivity {
        val activity = Robolectric.buildActivity(RemenberPassActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.emailRememeberEdt).setText(email)
        activity.findViewById<Button>(R.id.rememberButton).performClick()
        return activity
    }

    private fun idleUntil(done: () -> Boolean) {
        // Up to 250 rounds of idling and a 20 ms sleep, about five seconds. It returns without
        // failing if done never holds, leaving the verdict to the caller's assertion.
        for (i in 1..250) if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun aCustomerAsksForThePasswordAndSeesTheBackendsMessageThenTheScreenCloses() {
        // The backend knows this address, and the dialog's message repeats it.
        val activity = recover("demo@example.com")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("We have sent instructions to demo@example.com", dialog.contentView!!.text.toString())
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        // Confirming the dialog closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnknownEmailShowsMailNotFoundOnTheField() {
        val activity = recover("nobody@example.com")
        val field = activity.findViewById<TextInputLayout>(R.id.emailRememberImput)
        idleUntil { field.error != null }
        assertEquals(activity.getString(R.string.remember_pass_mail_not_found), field.error.toString())
    }

    @Test
    fun anInvalidEmailIsRefusedOnTheFieldBeforeAnyCall() {
        val activity = recover("not an e-mail")
        val field = activity.findViewById<TextInputLayout>(R.id.emailRememberImput)
        // Checked before any idling, so the field error must already be set by the click.
        assertEquals(activity.getString(R.string.remember_pass_invalid_mail), field.error.toString())
        // Waits the whole five seconds, since no dialog should come; the assertion below then
        // shows none did.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
