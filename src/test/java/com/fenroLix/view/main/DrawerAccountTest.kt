/*
 * Tests MainActivity's navigation drawer, the accounts list and the profile screen under
 * Robolectric with ShadowPlayServicesInstalled, against AppHost's backend. openMain logs in each
 * given login, runs SplashActivity and builds Main from the intent the splash started. drawer
 * finds a menu row by its label and clicks it, and row clicks a view inside an AccountsActive row.
 * Robolectric does not run started activities, so each test builds the child activity from the
 * started intent and hands its result back to Main with receiveResult.
 */
package com.fenroLix.view.main

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.byLogin
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.AppHost
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.ShadowPlayServicesInstalled
import com.fenroLix.prefs
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.profile.ProfileActivity
import com.fenroLix.view.splash.SplashActivity
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesInstalled::class])
class DrawerAccountTest {

    private val backend = AppHost.startBackend()

    @After
    fun stop() = backend.stop()

    /** Opens Main as the app does for the customers logged in as [logins] (the last one active). */
    private fun openMain(vararg logins: String): MainActivity {
        // Robolectric does not start manifest providers, so Picasso's provider is set up by hand
        // before any screen loads images.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        FacebookSdk.setExecutor { } // as in LoginTest: its provider starts it, its calls to Facebook are dropped
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        logins.forEach { AppHost.logIn(it) }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Main is built from the intent the splash started, so it gets whatever extras the splash
        // passes.
        return Robolectric.buildActivity(MainActivity::class.java, AppHost.nextStarted(splash)).setup().get()
    }

    /** Opens Main and picks the drawer entry named [label]. */
    private fun drawer(label: Int, vararg logins: String = arrayOf("600000000")): MainActivity {
        val main = openMain(*logins)
        val list = main.findViewById<RecyclerView>(R.id.list_menu_navigation)
        // Each position is scrolled into view first, because RecyclerView binds only visible rows.
        // first throws if no row has the label.
        val position = (0 until list.adapter!!.itemCount).first { i ->
            list.scrollToPosition(i)
            AppHost.idleUntil { list.findViewHolderForAdapterPosition(i) != null }
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.text_item_navigation).text == main.getString(label)
        }
        // The click goes to the row's click_item_navigation view, not to the label.
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(R.id.click_item_navigation).performClick()
        return main
    }

    private fun row(accounts: AccountsActive, position: Int, id: Int) {
        val list = accounts.findViewById<RecyclerView>(R.id.list_users)
        AppHost.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(id).performClick()
    }

    @Test
    fun loggingOutClearsTheSessionDropsTheFcmTokenAndOpensTheLogin() {
        val fcm = FirebaseMessaging.getInstance().token.result
        // The device's FCM token is registered for the customer, so that its removal on logout can
        // be observed.
        val customer = backend.byLogin("600000000")!!.apply { fcmTokens += fcm }
        val main = drawer(R.string.menu_main_logout)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Logging out finishes Main and starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, AppHost.nextStarted(main)!!.component!!.className)
        assertTrue(main.isFinishing)
        assertNull(prefs.token)
        assertTrue(prefs.clients.isEmpty())
        // The FCM token is removed asynchronously, so this waits for it last.
        AppHost.idleUntil { fcm !in customer.fcmTokens }
    }

    @Test
    fun theHelpEntryOpensTheConfiguredHelpPage() {
        val main = drawer(R.string.mav_help)
        val next = AppHost.nextStarted(main)!!
        assertEquals(Intent.ACTION_VIEW, next.action)
        // The help entry opens the configured urlHelpMenu with ACTION_VIEW.
        assertEquals(FenrolixApplication.configurationApp!!.urlHelpMenu, next.dataString)
    }

    @Test
    fun anotherAccountChosenFromTheDrawerBecomesTheHeadersUser() {
        // Two accounts with 600000000 active; row 0 of the list is the other one, 611111111.
        val main = drawer(R.string.see_accounts, "611111111", "600000000")
        val intent = AppHost.nextStarted(main)!!
        val accounts = Robolectric.buildActivity(AccountsActive::class.java, intent).setup().get()
        row(accounts, 0, R.id.click_user)
        // The result of AccountsActive is delivered to Main by hand.
        shadowOf(main).receiveResult(intent, shadowOf(accounts).resultCode, shadowOf(accounts).resultIntent)
        assertEquals("Earlier Customer", main.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("earlier@example.com", prefs.client!!.email)
        assertEquals(backend.byLogin("611111111"), backend.tokens[prefs.token])
        // After the switch, the first stored client is the selected one and the second is not.
        assertEquals(listOf(true, false), prefs.clients.map { it.selected })
    }

    @Test
    fun deletingEachAccountDropsItsFcmTokenAndDeletingTheLastLogsOut() {
        val fcm = FirebaseMessaging.getInstance().token.result
        val earlier = backend.byLogin("611111111")!!.apply { fcmTokens += fcm }
        // With two accounts, the logout entry starts AccountsActive rather than the login screen.
        val main = drawer(R.string.menu_main_logout, "611111111", "600000000")
        val intent = AppHost.nextStarted(main)!!
        val accounts = Robolectric.buildActivity(AccountsActive::class.java, intent).setup().get()
        // Deleting row 0 removes the earlier account, the one holding the FCM token.
        row(accounts, 0, R.id.btn_delete_user)
        AppHost.idleUntil { fcm !in earlier.fcmTokens && prefs.clients.size == 1 }
        // The remaining account becomes the current client.
        assertEquals("demo@example.com", prefs.client!!.email)
        // Deleting the last account finishes AccountsActive, and its result makes Main open the
        // login screen.
        row(accounts, 0, R.id.btn_delete_user)
        AppHost.idleUntil { accounts.isFinishing }
        shadowOf(main).receiveResult(intent, shadowOf(accounts).resultCode, shadowOf(accounts).resultIntent)
        assertEquals(LoginActivity::class.java.name, AppHost.nextStarted(main)!!.component!!.className)
        assertNull(prefs.token)
    }

    @Test
    fun aProfileOpenedFromTheHeaderIsSavedAndTheHeaderShowsTheNewName() {
        val main = openMain("600000000")
        main.findViewById<View>(R.id.user_imagen).performClick()
        val intent = AppHost.nextStarted(main)!!
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        // Editing is turned on from the menu before the fields are filled in.
        shadowOf(profile).clickMenuItem(R.id.action_edit)
        profile.findViewById<EditText>(R.id.userNameEditText).setText("Renamed Customer")
        profile.findViewById<EditText>(R.id.userAddressEdiiText).setText("Calle Mayor 1")
        val save = profile.findViewById<Button>(R.id.buttonSaveProfile)
        save.performClick()
        // The save button turns INVISIBLE once saving is done.
        AppHost.idleUntil { save.visibility == View.INVISIBLE }
        assertEquals("Renamed Customer", backend.byLogin("600000000")!!.name)
        assertEquals("Renamed Customer", prefs.nameClient)
        assertEquals("Calle Mayor 1", prefs.clients.single().address)
        // The profile's result code alone is enough to make Main refresh its header name.
        shadowOf(main).receiveResult(intent, shadowOf(profile).resultCode, null)
        assertEquals("Renamed Customer", main.findViewById<TextView>(R.id.user_name).text.toString())
    }
}
