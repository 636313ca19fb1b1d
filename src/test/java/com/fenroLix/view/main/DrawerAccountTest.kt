package com.fenroLix.view.main

import android.content.Intent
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesInstalled::class])
class DrawerAccountTest {

    private val backend = AppHost.startBackend()

    @After
    fun stop() = backend.stop()

    /** Opens Main as the app does for a logged-in customer and picks the drawer entry named [label]. */
    private fun drawer(label: Int): MainActivity {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        FacebookSdk.setExecutor { } // as in LoginTest: its provider starts it, its calls to Facebook are dropped
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        AppHost.logIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.nextStarted(splash)).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.list_menu_navigation)
        val position = (0 until list.adapter!!.itemCount).first { i ->
            list.scrollToPosition(i)
            AppHost.idleUntil { list.findViewHolderForAdapterPosition(i) != null }
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.text_item_navigation).text == main.getString(label)
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(R.id.click_item_navigation).performClick()
        return main
    }

    @Test
    fun loggingOutClearsTheSessionDropsTheFcmTokenAndOpensTheLogin() {
        val fcm = FirebaseMessaging.getInstance().token.result
        val customer = backend.byLogin("600000000")!!.apply { fcmTokens += fcm }
        val main = drawer(R.string.menu_main_logout)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, AppHost.nextStarted(main)!!.component!!.className)
        assertTrue(main.isFinishing)
        assertNull(prefs.token)
        assertTrue(prefs.clients.isEmpty())
        AppHost.idleUntil { fcm !in customer.fcmTokens }
    }

    @Test
    fun theHelpEntryOpensTheConfiguredHelpPage() {
        val main = drawer(R.string.mav_help)
        val next = AppHost.nextStarted(main)!!
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals(FenrolixApplication.configurationApp!!.urlHelpMenu, next.dataString)
    }
}
