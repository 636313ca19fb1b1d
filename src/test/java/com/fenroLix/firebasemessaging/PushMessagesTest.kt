/*
 * Checks what MyFirebaseMessagingService does with each kind of push. Each push builds a new
 * service and hands it a RemoteMessage built from plain string pairs. The test then reads the
 * broadcast actions sent so far and, for each notification in the tray, the intent it opens.
 */
package com.fenroLix.firebasemessaging

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Delivers a push with [pairs] as FCM hands them on; the broadcasts sent and the tray's notifications. */
    private fun push(vararg pairs: Pair<String, String>): Pair<List<String?>, List<Intent>> {
        // A new service instance for each push; the application's broadcasts and tray still add up
        // over the whole test.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { putString(it.first, it.second) } }))
        // Both lists cover every push made so far in the test, not just the latest one.
        return shadowOf(app).broadcastIntents.map { it.action } to
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { shadowOf(it.contentIntent).savedIntent }
    }

    @Test
    fun aNewMessageIsNotifiedAndOpensTheInbox() {
        val (broadcasts, tray) = push("action" to "new_message", "subject" to "Your invoice")
        // A new message sends only update_service and posts one notification that opens
        // MessagesActivity.
        assertEquals(listOf("update_service"), broadcasts)
        assertEquals(MessagesActivity::class.java.name, tray.single().component!!.className)
    }

    @Test
    fun aCancelledServiceRefreshesTheScheduledBadge() {
        // A cancelled service sends update_service and then update_num_scheduled, in that order.
        assertEquals(listOf("update_service", "update_num_scheduled"), push("action" to "service_cancelled").first)
    }

    @Test
    fun aPayNotificationOpensThatServiceInTheHistory() {
        push("id" to "1004", "action" to "rate", "gcm.notification.body" to "Rate your trip", "gcm.notification.click_action" to "rate")
        // After both pushes the tray holds a single notification, and it opens the history with
        // the pay push's id and action as extras.
        val tray = push("id" to "1005", "action" to "pay", "gcm.notification.body" to "Pay your trip", "gcm.notification.click_action" to "pay").second
        assertEquals(ServicesHistoryActivity::class.java.name, tray.single().component!!.className)
        assertEquals("1005", tray.single().getStringExtra("id"))
        assertEquals("pay", tray.single().getStringExtra("action"))
    }
}
