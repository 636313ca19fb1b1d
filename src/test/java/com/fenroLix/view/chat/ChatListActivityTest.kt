/*
 * Runs ChatListActivity under Robolectric against the in-process backend from AppHost and checks
 * the chat end to end: loading history, sending text, position, quick replies and audio,
 * acknowledgements, the typing indicator, call requests and audio playback. Each test gets a fresh
 * Svc from @Before, and open() hands that service to the activity in the shape the app's model
 * parses. Assertions read both the backend's s.chat and the views. The backend answers on other
 * threads, so every check goes through waitFor, which runs the main looper between polls.
 */
package com.fenroLix.view.chat

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import backend.ChatLine
import backend.Svc
import backend.gson
import backend.serviceJson
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.FileUtils
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.net.Uri
import com.fenroLix.view.adapter.AudioViewHolder
import com.fenroLix.view.adapter.ChatAdapter
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Chat with the driver (job 15): history, text, position, fast replies and audio sent, acks and the driver's writing shown, calls.
@RunWith(RobolectricTestRunner::class)
class ChatListActivityTest {
    private lateinit var b: Backend
    private lateinit var s: Svc
    private lateinit var activity: ChatListActivity
    /**
     * This is a getter, so it reads the RecyclerView of whichever activity open() built last;
     * using it before open() fails because activity is lateinit.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerChat)

    @Before
    fun startBackend() {
        // The backend is started before logIn, and the new Svc is added to b.services so that the
        // tests and the activity work on the same service.
        b = AppHost.startBackend()
        AppHost.logIn()
        // A fresh service for customer 0 under agrs[1], with a new id from b.newId(); the call
        // test depends on it having no taxi until it sets s.taxi.
        s = Svc(b.newId(), "p1", b.customers[0], b.agrs[1], mapOf(), b.agrs[1].centre, null, null, 1, listOf(), listOf(),
            null, null, 0.0, null, null, null, "tok")
        b.services += s
    }

    @After
    fun stopBackend() = b.stop()

    /**
     * Up to 100 rounds, each of which idles the main looper, checks the condition and sleeps 50
     * ms, so it waits about 5 seconds at most. On timeout it returns quietly, and the assertion
     * that follows is what fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(50) }
    }

    /** Opens the chat of [s] as TaxiComingFragment does and waits for its history. */
    private fun open() {
        // The service goes through the backend's own serviceJson, using its local URL, and then
        // Gson into the app's Service, so the activity gets the fields exactly as the API would
        // deliver them.
        val service = Gson().fromJson(gson.toJson(b.serviceJson(s, "http://localhost:${b.port}")), Service::class.java)
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatListActivity::class.java).putExtra("service_application", service)
        activity = Robolectric.buildActivity(ChatListActivity::class.java, intent).setup().get()
        // History counts as loaded once the adapter shows every line and each driver line has been
        // acknowledged as "read".
        waitFor { list.adapter!!.itemCount == s.chat.size && s.chat.all { it.status == "read" || it.from != "driver" } }
    }

    @Test
    fun showsHistorySendsAndReceives() {
        // A driver line still at "delivered" seeds the history, so open() must see it turn into
        // "read".
        s.chat += ChatLine("s1", "c1", "driver", "text", mapOf("text" to "Hello"), "delivered", "2026-12-17T06:00:00+00:00")
        open()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals("read", s.chat[0].status) // the history's driver message was acknowledged

        activity.findViewById<EditText>(R.id.editMessage).setText("On my way")
        activity.findViewById<Button>(R.id.buttonSend).performClick()
        // Reads the drawable resource id of the tick in row 1, the message just sent; it stays
        // null until that row is laid out.
        val tick = { list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<ImageView>(R.id.checkSend)?.drawable?.let { shadowOf(it).createdFromResId } }
        waitFor { tick() == R.drawable.ic_double_tick }
        assertEquals("customer", s.chat[1].from)
        assertEquals(R.drawable.ic_double_tick, tick()) // the server's ack: delivered

        b.chat.driverWrites(s)
        waitFor { activity.findViewById<View>(R.id.textWriting).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textWriting).visibility)
        b.chat.driverSays(s, "Arriving")
        // 3 is the history line, plus the sent message, plus the driver's reply.
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun anAudioDownloadThatFailsIsReportedOnlyAsAFailure() {
        // The model is used on its own, with no activity.
        val model = ChatModelView()
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val results = LinkedBlockingQueue<Boolean>()
        // The callback may run on another thread, so it pushes the flag into a queue. poll waits
        // up to 10 s and gives null on timeout, which also fails the comparison with false.
        model.downloadFileAudio("http://localhost:1/none.m4a", File(dir, "a.m4a")) { ok, _ -> results += ok } // no server there
        assertEquals(false, results.poll(10, TimeUnit.SECONDS))
        // runBlocking collects every Download state the flow emits, and only the last one is
        // checked.
        val saving = runBlocking { model.downloadToFileWithProgress(ResponseBody.create(null, "sound"), File(dir, "missing/a.m4a")).toList() }
        assertTrue(saving.last() is ChatModelView.Download.Error) // a file that cannot be written is not then finished
    }

    @Test
    fun sendsThePositionAFastReplyAndAnAudio() {
        val app = RuntimeEnvironment.getApplication()
        // With these granted, the activity's permission checks pass without any prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO)
        // The fix is fed to the shadow LocationManager before open(), so the location button has a
        // position to send.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4169; longitude = -3.7035; time = System.currentTimeMillis() })
        open()

        activity.findViewById<View>(R.id.buttonLocation).performClick()
        waitFor { s.chat.size == 1 }
        // The position travels as strings under the keys "lat" and "lon".
        assertEquals(mapOf("lat" to "40.4169", "lon" to "-3.7035"), s.chat[0].body)

        activity.findViewById<RecyclerView>(R.id.recyclerRepliesFast).getChildAt(0).performClick()
        waitFor { s.chat.size == 2 }
        assertEquals("I am on my way", s.chat[1].body["text"])

        // The 64 bytes are all different, so the uploaded blob can be compared byte for byte.
        val sound = ByteArray(64) { it.toByte() }
        // The first tap starts recording. The file is written between the taps, and the second tap
        // stops recording and sends.
        activity.findViewById<View>(R.id.buttonAudio).performClick()
        with(FileUtils) { app.getFileAudio(s.id.toString(), "recording") }.writeBytes(sound) // what the recorder would have written
        activity.findViewById<View>(R.id.buttonAudio).performClick()
        waitFor { s.chat.size == 3 }
        assertEquals("audio", s.chat[2].type)
        // The part of the url after "/files/" keys b.blobs; for example, ".../files/abc" gives
        // "abc".
        val token = (s.chat[2].body["url"] as String).substringAfterLast("/files/")
        assertArrayEquals(sound, b.blobs[token]!!.second) // uploaded to the upload URL, then sent on the socket
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun theCallButtonAsksTheServerToCallTheDriver() {
        open() // Taxi Aeropuerto calls through its switchboard
        activity.findViewById<View>(R.id.buttonCall).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No taxi has been assigned yet", ShadowToast.getTextOfLatestToast())
        // The taxi is set directly on the backend's Svc, so the next call request finds a taxi
        // assigned.
        s.taxi = b.taxis[0]
        activity.findViewById<View>(R.id.buttonCall).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != "No taxi has been assigned yet" }
        assertEquals("Calling Luis Gómez", ShadowToast.getTextOfLatestToast())
    }


    @Test
    fun playingAnotherAudioStopsTheOneLeftPaused() {
        val app = RuntimeEnvironment.getApplication()
        // Each round adds a driver audio line (a0, a1) and writes its local file.
        // ShadowMediaPlayer accepts only data sources registered through addMediaInfo; each one
        // here gets a 1000 ms duration and no preparation delay.
        repeat(2) {
            s.chat += ChatLine("a$it", "c$it", "driver", "audio", mapOf("url" to "http://localhost:${b.port}/files/a$it", "duration_ms" to 1000), "delivered", "2026-12-17T06:00:0$it+00:00")
            val file = with(FileUtils) { app.getFileAudio(s.id.toString(), "file_$it") }.apply { writeBytes(ByteArray(64)) } // already downloaded
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), ShadowMediaPlayer.MediaInfo(1000, 0))
        }
        open()
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it) as AudioViewHolder }
        rows[0].play!!.performClick()
        rows[0].play!!.performClick() // paused
        rows[1].play!!.performClick()
        assertTrue(rows[0].stopPlayer) // stopped and released: a tap on it starts it afresh
        (list.adapter as ChatAdapter).stopOldAudioRecord()
    }
}
