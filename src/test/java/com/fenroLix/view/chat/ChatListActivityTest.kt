package com.fenroLix.view.chat

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.ChatLine
import backend.Svc
import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Chat with the driver (job 15): history shown, a typed message acknowledged, the driver's reply shown.
@RunWith(RobolectricTestRunner::class)
class ChatListActivityTest {
    @Test
    fun showsHistorySendsAndReceives() {
        val b = Backend(stepMillis = 0).start()
        try {
            val s = Svc(b.newId(), "p1", b.customers[0], b.agrs[0], mapOf(), b.agrs[0].centre, null, null, 1, listOf(), listOf(),
                null, null, 0.0, null, null, null, "tok")
            s.chat += ChatLine("s1", "c1", "driver", "text", mapOf("text" to "Hello"), "delivered", "2026-12-17T06:00:00+00:00")
            b.services += s
            val url = b.chat.url(s, "http://localhost:${b.port}/")
            val service = Gson().fromJson("""{"id":"${s.id}","status_code":6,"chat":{"url":"$url","transport":"ws"}}""", Service::class.java)
            val intent = Intent(RuntimeEnvironment.getApplication(), ChatListActivity::class.java).putExtra("service_application", service)
            val activity = Robolectric.buildActivity(ChatListActivity::class.java, intent).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.recyclerChat)
            fun waitFor(condition: () -> Boolean) {
                repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
            }
            waitFor { list.adapter!!.itemCount == 1 }
            assertEquals(1, list.adapter!!.itemCount)

            activity.findViewById<EditText>(R.id.editMessage).setText("On my way")
            activity.findViewById<Button>(R.id.buttonSend).performClick()
            waitFor { s.chat.size == 2 }
            assertEquals("customer", s.chat[1].from)

            b.chat.driverSays(s, "Arriving")
            waitFor { list.adapter!!.itemCount == 3 }
            assertEquals(3, list.adapter!!.itemCount)
        } finally {
            b.stop()
        }
    }
}
