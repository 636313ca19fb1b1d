package com.fenroLix.view.profile

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.byLogin
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val backend = AppHost.startBackend()
    private val client = AppHost.logIn()
    private val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    @After
    fun stop() = backend.stop()

    @Test
    fun anEditedProfileIsSavedAndTheStoredClientUpdated() {
        assertEquals(client.email, activity.findViewById<EditText>(R.id.userMailEditText).text.toString())
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        activity.findViewById<EditText>(R.id.userNameEditText).setText("Renamed Customer")
        activity.findViewById<EditText>(R.id.userAddressEdiiText).setText("Calle Mayor 1")
        val save = activity.findViewById<Button>(R.id.buttonSaveProfile)
        save.performClick()
        AppHost.idleUntil { save.visibility == View.INVISIBLE }
        assertEquals("Renamed Customer", backend.byLogin(client.email)!!.name)
        assertEquals("Renamed Customer", prefs.nameClient)
        assertEquals("Calle Mayor 1", prefs.clients.single().address)
        assertEquals("Renamed Customer", FenrolixApplication.client!!.name)
    }

    @Test
    fun askingToRemoveTheAccountShowsTheBackendsMessage() {
        val link = activity.findViewById<TextView>(R.id.deleteUser)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Your request to remove the account has been received", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.byLogin(client.email)!!.removeRequested)
    }
}
