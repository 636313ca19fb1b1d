package com.fenroLix.view.main

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import backend.byLogin
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.prefs
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    private val backend = AppHost.startBackend()
    private val demo = AppHost.logIn("600000000")
    init { AppHost.logIn("611111111") }

    @After
    fun stop() = backend.stop()

    private fun accounts(delete: Boolean): AccountsActive {
        val intent = Intent(RuntimeEnvironment.getApplication(), AccountsActive::class.java).putExtra("delete", delete)
        return Robolectric.buildActivity(AccountsActive::class.java, intent).setup().get()
    }

    private fun row(activity: AccountsActive, position: Int, id: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.list_users)
        AppHost.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<android.view.View>(id).performClick()
    }

    @Test
    fun choosingAnotherAccountSwitchesTheStoredClientAndToken() {
        val activity = accounts(false)
        row(activity, 0, R.id.click_user)
        assertEquals(demo.email, prefs.client!!.email)
        assertEquals(demo.auth_token, prefs.token)
        assertEquals(listOf(true, false), prefs.clients.map { it.selected })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deletingAnAccountDropsItsFcmTokenAndDeletingTheLastAsksForTheLogout() {
        val fcm = FirebaseMessaging.getInstance().token.result
        backend.byLogin("611111111")!!.fcmTokens += fcm
        val activity = accounts(true)
        row(activity, 1, R.id.btn_delete_user)
        AppHost.idleUntil { fcm !in backend.byLogin("611111111")!!.fcmTokens }
        AppHost.idleUntil { prefs.client?.email == demo.email }
        row(activity, 0, R.id.btn_delete_user)
        AppHost.idleUntil { activity.isFinishing }
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("logout", false))
    }
}
