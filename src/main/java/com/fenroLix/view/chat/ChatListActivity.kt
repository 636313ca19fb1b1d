/*
 * Runs the customer side of a chat over ChatModelView. connectChat yields MessageChat events, and
 * onChatEvent turns them into changes to the messages list, which ChatAdapter renders from the
 * same list. Outgoing text, position and audio messages are added locally first under a fresh
 * random UUID as client id and then sent, so later echoes and acks can find them by that id.
 * History pages go above what is shown, and older pages are asked for at the top of the list. The
 * model view gets the service and context before the adapter and connection exist, and follows the
 * activity's resume, pause and destroy.
 */
package com.fenroLix.view.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.AckChat
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.MessageChat
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.datamodel.NewStatusService
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.WritingReceived
import com.fenroLix.utils.AudioRecorder
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.ChatAdapter
import com.fenroLix.view.adapter.RepliesFastAdapter
import com.google.android.gms.location.LocationServices
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Chat with the driver of the service passed as the "service_application" extra: history, text,
 * position and audio messages, fast replies, the driver's writing notice and a call button.
 */
class ChatListActivity : AppCompatActivity() {

    /**
     * The two request codes tell onRequestPermissionsResult which action to retry once permission
     * is granted.
     */
    private val REQUEST_LOCATION = 1
    private val REQUEST_AUDIO = 2
    /**
     * Used twice: as the minimum gap between outgoing writing notices and as how long the driver's
     * writing notice stays visible.
     */
    private val WRITING_INTERVAL = 3000L

    private lateinit var modelView: ChatModelView
    private lateinit var adapter: ChatAdapter
    /**
     * The adapter holds this same list, so every change here must be followed by the matching
     * notify call on the adapter.
     */
    private val messages = ArrayList<MessageReceived>()
    private var service: Service? = null

    /**
     * A non-null recorder means a recording is running; the audio button starts or stops according
     * to it.
     */
    private var recorder: AudioRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    /**
     * Starts at 0, so the first keystroke always sends a writing notice.
     */
    private var lastWritingSent = 0L
    /**
     * Stays false until the first history page arrives; until then a status 4 event does not close
     * the screen.
     */
    private var historyReceived = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending hide when a new notice
     * arrives.
     */
    private val hideWriting = Runnable { findViewById<TextView>(R.id.textWriting).visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        service = intent.getParcelableExtra("service_application")

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarChat))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = service?.taxi?.name ?: service?.taxi?.license

        // Service and context are set before initChatList builds the adapter with modelView and
        // before connectChat opens the connection.
        modelView = ViewModelProviders.of(this).get(ChatModelView::class.java)
        modelView.service = service
        modelView.setContext(this)

        initChatList()
        initRepliesFast()
        initButtons()

        modelView.connectChat().observe(this, Observer { onChatEvent(it) })
    }

    private fun initChatList() {
        adapter = ChatAdapter(modelView, messages) { openPosition(it) }
        val recycler = findViewById<RecyclerView>(R.id.recyclerChat)
        // stackFromEnd keeps the newest messages at the bottom of the screen.
        recycler.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recycler.adapter = adapter
        // Reaching the top asks for the previous history page; loadMore does nothing once the
        // server has no next_token left.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A negative dy is an upward scroll, and canScrollVertically(-1) false means the
                // first row is already at the top.
                if (dy < 0 && !recyclerView.canScrollVertically(-1)) modelView.loadMore()
            }
        })
    }

    private fun initRepliesFast() {
        val replies = ArrayList(resources.getStringArray(R.array.chat_replies_fast).toList())
        val recycler = findViewById<RecyclerView>(R.id.recyclerRepliesFast)
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // A chosen fast reply goes out as a text message.
        recycler.adapter = RepliesFastAdapter(replies) { sendText(it) }
    }

    private fun initButtons() {
        val editMessage = findViewById<EditText>(R.id.editMessage)
        findViewById<View>(R.id.buttonSend).setOnClickListener {
            sendText(editMessage.text.toString())
            // The field is cleared even when sendText drops the text for being blank.
            editMessage.setText("")
        }
        // The driver is told at most every WRITING_INTERVAL ms while the customer types.
        editMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val now = System.currentTimeMillis()
                // With the strict greater-than, keystrokes at 0, 2000 and 3001 ms send notices at
                // 0 and 3001 only. Clearing the field after a send gives empty text, which sends
                // nothing.
                if (!s.isNullOrEmpty() && now - lastWritingSent > WRITING_INTERVAL) {
                    lastWritingSent = now
                    modelView.sendWriting()
                }
            }
        })
        findViewById<View>(R.id.buttonLocation).setOnClickListener { sendPosition() }
        findViewById<View>(R.id.buttonAudio).setOnClickListener {
            if (recorder == null) startRecording() else stopRecording()
        }
        val buttonCall = findViewById<View>(R.id.buttonCall)
        // A null service or a null or empty telephone hides the button unless the IVR flag is
        // true.
        buttonCall.visibility =
            if (service?.isUvrToCallTaxi == true || !service?.taxi?.telephone.isNullOrEmpty()) View.VISIBLE else View.GONE
        buttonCall.setOnClickListener { callDriver() }
    }

    private fun onChatEvent(event: MessageChat?) {
        when (event) {
            is HistoryChat -> {
                historyReceived = true
                addHistory(event.items)
            }
            is MessageReceived -> addOrReplace(event)
            is AckChat -> {
                // Acks are matched by client id only; an ack for an id not in the list is ignored.
                val index = messages.indexOfFirst { it.clientMessageId == event.clientMessageId }
                if (index >= 0) {
                    messages[index].status = event.status
                    adapter.notifyItemChanged(index)
                }
            }
            is WritingReceived -> if (event.from == "driver") {
                findViewById<TextView>(R.id.textWriting).visibility = View.VISIBLE
                handler.removeCallbacks(hideWriting)
                handler.postDelayed(hideWriting, WRITING_INTERVAL)
            }
            // The service is over, or the socket was closed: the chat can't go on. Before the
            // first history page this is only the close left over from a previous screen.
            is NewStatusService -> if (event.status == 4 && historyReceived) finish()
        }
    }

    /**
     * A page holds older messages, so it goes above those shown, oldest first. Messages already
     * shown (a page asked again on reconnection) are skipped.
     */
    private fun addHistory(items: List<MessageReceived>) {
        // Example: with m3 and m4 shown and a page of m2, m1 and m3, m3 is dropped and m1, m2 are
        // inserted at positions 0 and 1.
        val older = items.filter { item -> messages.none { isSame(it, item) } }.sortedBy { it.timestamp }
        // Nothing is notified when every item was already shown.
        if (older.isEmpty()) return
        messages.addAll(0, older)
        adapter.notifyItemRangeInserted(0, older.size)
    }

    /**
     * The server echoes the customer's own messages with their client id: the echo replaces the
     * local copy, which keeps its place and its upload state.
     */
    private fun addOrReplace(message: MessageReceived) {
        val index = messages.indexOfFirst { isSame(it, message) }
        if (index >= 0) {
            // The local copy's upload flag is carried over onto the echo before it takes the same
            // position.
            message.upload = messages[index].upload
            messages[index] = message
            adapter.notifyItemChanged(index)
        } else {
            addMessage(message)
        }
    }

    /**
     * Two messages match on equal client ids, or on equal server ids when those are not null.
     */
    private fun isSame(a: MessageReceived, b: MessageReceived): Boolean =
        a.clientMessageId == b.clientMessageId ||
                (a.serverMessageId != null && a.serverMessageId == b.serverMessageId)

    private fun addMessage(message: MessageReceived) {
        messages.add(message)
        adapter.notifyItemInserted(messages.size - 1)
        // Each new message scrolls the list to its last row.
        findViewById<RecyclerView>(R.id.recyclerChat).scrollToPosition(messages.size - 1)
    }

    /**
     * A timestamp with a numeric offset such as +01:00; Locale.US keeps the digits ASCII.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())

    private fun sendText(text: String) {
        val message = text.trim()
        if (message.isEmpty()) return
        // The same UUID is the local row's client id and is passed to the send, so the ack and
        // echo find this row.
        val uuid = UUID.randomUUID()
        addMessage(MessageReceived(uuid.toString(), message, "customer", now()))
        modelView.sendNewMessage(message, uuid)
    }

    private fun sendPosition() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without permission the request is made and the method returns; a grant calls
        // sendPosition again.
        if (!PermissionUtil.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION)
            return
        }
        // lastLocation can be null when there is no recent fix, which shows a toast and sends
        // nothing.
        LocationServices.getFusedLocationProviderClient(this).lastLocation
            .addOnSuccessListener { location: Location? ->
                if (location == null) {
                    UtilsFunction.longToast(this, R.string.main_activate_location)
                } else {
                    val uuid = UUID.randomUUID()
                    addMessage(MessageReceived(uuid.toString(), location.latitude.toString(),
                        location.longitude.toString(), "customer", now()))
                    modelView.senNewLocation(location.latitude, location.longitude, uuid)
                }
            }
    }

    /**
     * Records into a scratch file; stopRecording moves it to the name the audio row of its
     * position reads ("file_<position>").
     */
    private fun startRecording() {
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        if (!PermissionUtil.hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_AUDIO)
            return
        }
        // A service without an id records nothing, after permission has been checked.
        val serviceId = service?.id ?: return
        // The scratch name is the same for every recording, so each one overwrites the last.
        val file = with(FileUtils) { getFileAudio(serviceId, "recording") }
        // The error callback goes through runOnUiThread, so the views are only touched on the main
        // thread.
        val audioRecorder = AudioRecorder { runOnUiThread { onRecordingError() } }
        // State is set before the recorder starts, so the next tap goes to stopRecording.
        recorder = audioRecorder
        recordFile = file
        recordStart = System.currentTimeMillis()
        findViewById<TextView>(R.id.textRecording).visibility = View.VISIBLE
        audioRecorder.initialize()
        audioRecorder.start(file.absolutePath)
    }

    private fun stopRecording() {
        val audioRecorder = recorder ?: return
        val file = recordFile
        // Duration is measured at the stop tap in milliseconds, before the recorder has finished
        // stopping.
        val duration = (System.currentTimeMillis() - recordStart).toInt()
        // Cleared before stop completes, so a new tap starts a fresh recording rather than
        // stopping this one again.
        recorder = null
        findViewById<TextView>(R.id.textRecording).visibility = View.GONE
        audioRecorder.stop {
            val serviceId = service?.id
            if (file != null && serviceId != null) {
                // Named after the position the new row will take: with 5 messages shown the file
                // is file_5 and the row is added at index 5.
                val target = with(FileUtils) { getFileAudio(serviceId, "file_" + messages.size) }
                // If the rename fails no message is added.
                if (file.renameTo(target)) {
                    // upload = true makes the row upload the file and then send it on the socket.
                    addMessage(MessageReceived(UUID.randomUUID().toString(), duration, "customer", now(), target, true))
                }
            }
        }
    }

    private fun onRecordingError() {
        recorder = null
        findViewById<TextView>(R.id.textRecording).visibility = View.GONE
        UtilsFunction.longToast(this, R.string.failed_send_audio)
    }

    /**
     * Services that use the IVR ask the server to call; otherwise the driver's phone is dialled.
     */
    private fun callDriver() {
        if (service?.isUvrToCallTaxi == true) {
            // An error result shows its own message, or failed_conexion when it has none.
            modelView.callTaxiUsingIVR().observe(this, Observer {
                if (it.status == Resource.Status.SUCCESS) {
                    it.data?.message?.let { text -> UtilsFunction.longToast(this, text) }
                } else {
                    UtilsFunction.longToast(this, it.error?.message ?: getString(R.string.failed_conexion))
                }
            })
        } else {
            // Without a telephone nothing happens.
            service?.taxi?.telephone?.let { UtilsFunction.callNumber(this, it) }
        }
    }

    /**
     * Opens a position message in a maps application.
     */
    private fun openPosition(message: MessageReceived) {
        // Messages without both coordinates, such as text and audio, are not opened.
        val lat = message.body?.lat ?: return
        val lon = message.body?.lon ?: return
        // Example: lat 40.1, lon -3.2 opens "geo:40.1,-3.2?q=40.1,-3.2"; with no app for it,
        // nothing happens.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon")))
        } catch (e: ActivityNotFoundException) {
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If any permission is denied, nothing is retried.
        if (!PermissionUtil.verifyPermissions(grantResults)) return
        when (requestCode) {
            REQUEST_LOCATION -> sendPosition()
            REQUEST_AUDIO -> startRecording()
        }
    }

    override fun onResume() {
        super.onResume()
        modelView.onResume()
        // Events that came while paused were kept by the socket; shown ones are skipped.
        modelView.retryMessageBackground().forEach { onChatEvent(it) }
        modelView.sendOnline()
    }

    override fun onPause() {
        modelView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // The pending hide is removed and the recorder is stopped with an empty callback, so no
        // audio message is added after destroy.
        handler.removeCallbacks(hideWriting)
        recorder?.stop {}
        adapter.stopOldAudioRecord()
        modelView.close()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
