/*
 * Connects the chat screen to a chat websocket, sends text, location, typing and online events,
 * and acknowledges unread driver messages when history pages arrive. Recorded audio is sent in
 * three steps: fetch upload limits and a URL, upload the file as multipart, then send the returned
 * token over the socket. Chat audio is downloaded into a file through a Flow. `service` must be
 * set before connecting or calling the service-id methods, and `setContext` must be called before
 * any audio upload, because those observers force-unwrap the activity.
 */
package com.fenroLix.view.chat

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ChatSocket
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.ProgressRequestBody
import com.fenroLix.apijson.repository.ChatRepository
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.context
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.MessageChat
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseAudioChat
import com.fenroLix.datamodel.Service
import com.fenroLix.view.adapter.AudioViewHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.coroutines.CoroutineContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.ResponseBody

/**
 * Implements UploadCallBacks so it can pass itself as the progress listener for audio uploads.
 */
class ChatModelView() : ViewModel(), ProgressRequestBody.UploadCallBacks {

    /**
     * Serves as the lifecycle owner for the upload observers, and stays null until setContext is
     * called.
     */
    private var activity: ChatListActivity? = null
    private val chatSocket = ChatSocket()

    /**
     * Paging cursor for history requests. It starts at "0" and each history page replaces it; if a
     * page sets it to null, loadMore sends nothing.
     */
    var nextToken: String? = "0"
    var newReplyFast = MutableLiveData<String>()
    var service: Service? = null

    fun setContext(activity: ChatListActivity) {
        this.activity = activity
    }

    /**
     * The socket connects only when the service has a non-empty chat URL, but the mapped LiveData
     * is returned either way.
     */
    fun connectChat() : LiveData<MessageChat?>{
        service?.chat?.url?.let{
            if (it.isNotEmpty()){
                chatSocket.connectWebSocket(it)
            }
        }

        return Transformations.map(chatSocket.chatLiveData) {
            it?.let {
                // Any event named history-page is cast to HistoryChat and stores its cursor. Each
                // item from the driver that is not read and has a server id gets one ack; for
                // example, three items with one such driver message send one ack.
                if(it.event == "history-page") {
                    val history = it as HistoryChat
                    nextToken = history.nextToken
                    if(history.items.size > 0) {
                        val itemFromDriver = history.items.filter { itF ->
                            itF.from == "driver" && itF.status != "read" && itF.serverMessageId != null
                        }
                        for(item in itemFromDriver) {
                            chatSocket.sendAck(item.serverMessageId!!)
                        }
                    }
                }
                // The event is passed on unchanged, so this map exists only for the history side
                // effects.
                it
            }
        }

    }

    fun loadMore() {
        nextToken?.let {
            chatSocket.getHistory(it)
        }
    }

    fun sendNewMessage(text: String, uuid: UUID) {
        chatSocket.sendMessage(text, uuid)
    }

    fun sendWriting() {
        chatSocket.sendWritingEvent()
    }

    fun sendOnline() {
        chatSocket.senOnlineEvent()
    }

    fun callTaxiUsingIVR() : LiveData<Resource<Message>> {
        val repository = ServiceRepository()
        // Throws NullPointerException if service or its id is null.
        return repository.callTaxiUsingIVR(service?.id!!)
    }

    fun close() {
        chatSocket.close()
    }

    fun onPause() {
        chatSocket.saveArray = true
    }

    fun onResume() {
        chatSocket.saveArray = false
    }

    fun retryMessageBackground() : ArrayList<MessageChat>{
        Log.d("+chatSocket.array","--"+chatSocket.array)

        // Copies into a new list, so the caller's list is separate from chatSocket.array even
        // though the elements are shared.
        val array = ArrayList<MessageChat>()

        array.addAll(chatSocket.array)

        return array
    }

    // ACA SE ENVIA LA NUEVA UBICACION
    fun senNewLocation(latitud: Double?, longitud: Double?, uuid: UUID) {
        // A location is sent only when both coordinates are present; otherwise the call does
        // nothing.
        if (latitud != null && longitud != null) {
            chatSocket.sendLocation(latitud.toString(), longitud.toString(), uuid)
        }
    }

    // ACA SE ENVIA EL AUDIO GRABADO
    private fun sendNewAudio(token: String, duration: Int = -1, uuid: UUID) {
        chatSocket.sendAudio(token, duration, uuid)
    }

    var repositoryChat: ChatRepository = ChatRepository()
    // PARA OBTENER LA URL POST DEL AUDIO GRABADO EN EL CHAT
    fun getUrlAudioChat(holder: AudioViewHolder, success: (Boolean, String) -> Unit) {
        // The returned parameters are checked before uploading. For example, with a maxFileSize of
        // 1000 and a 1200-byte recording, the check fails with the audio_too_big message and
        // nothing is uploaded.
        val audioChatTaxi  = repositoryChat.getUrlAudioChat(service?.id!!)
        audioChatTaxi.observe(activity!!, androidx.lifecycle.Observer { it ->
            if (it.status == Resource.Status.SUCCESS && it.data != null) {
                // chequeo que el archivo no supere el peso del archivo que tiene permitido enviar
                if (it.data.maxFileSize < holder.file!!.length()) {
                    success(false, context.getString(R.string.audio_too_big))
                } else {
                    this.uploadAudioChat(holder, it.data, holder.file, this, success)
                }
            } else {
                // Any emission whose status is not SUCCESS, or that has null data, reports
                // failure. If the resource has no error, the message becomes the text "null".
                success(false, it.error?.message.toString())
            }
        })
    }

    // PARA ENVIAR EL ARCHIVO DE AUDIO GRABADO AL CHAT
    private fun uploadAudioChat(
        holder: AudioViewHolder,
        response: ResponseAudioChat,
        audioFile: File?,
        listener: ProgressRequestBody.UploadCallBacks, success: (Boolean, String) -> Unit
    ) {
        var parte: MultipartBody.Part? = null
        // With no file, a null part is passed to the repository.
        if (audioFile != null) {
            val fileBody = ProgressRequestBody(0, MediaType.parse("audio/*"), audioFile, listener)
            parte = MultipartBody.Part.createFormData("file", audioFile.name, fileBody)
        }
        val audioResponse = repositoryChat.uploadAudioChat(response.uploadUrl!!, parte, response.uploadFields!!)
        audioResponse.observe(activity!!, androidx.lifecycle.Observer {
            if (it.status == Resource.Status.SUCCESS) {
                // The socket message is sent only after the upload succeeds, using the server
                // token, the message's duration_ms (which must be non-null) and a fresh UUID.
                this.sendNewAudio(response.token!!, holder.message?.body?.duration_ms!!, UUID.randomUUID())

                success(true,"")
            } else {
                success(false, context.getString(R.string.failed_send_audio))
            }
        })
    }

    //  ACA SE DESCARGAN LOS AUDIOS DEL CHAT
    fun downloadFileAudio(url: String, file: File?, success: (Boolean, String) -> Unit) {
        // Runs on the Default-dispatcher scope, so success is invoked from a background coroutine
        // rather than the main thread.
        scope.launch {
            // Only IOException is caught here. It reports the failed_conexion string, or "Error"
            // when no application context exists.
            val response = try {
                ApiServiceConexion.apiWithOutHeader().downloadAudioChat(url)
            } catch (e: IOException) {
                success(false, FenrolixApplication.context?.getString(R.string.failed_conexion)?:"Error")
                return@launch
            }
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    downloadToFileWithProgress(body, file).collect { download ->
                        when (download) {
                            is Download.Progress -> { }
                            is Download.Finished -> {
                                success(true, "")
                            }
                            is Download.Error -> {
                                success(false, download.error)
                            }
                        }
                    }
                }
            } else {
                // For a non-successful HTTP response, ErrorUtils builds the message, with the
                // connection error text as fallback.
                val errors = ErrorUtils.validateError(response, FenrolixApplication.context?.getString(R.string.failed_conexion)?:"Error")
                success(false, errors)
            }
        }
    }

    internal fun downloadToFileWithProgress(
        body: ResponseBody,
        fileDest: File?
    ): Flow<Download> =
        flow {
            // Progress(0.0) is always emitted first, even when the destination is null.
            emit(Download.Progress(0.0))
            if (fileDest == null) {
                emit(Download.Error("Error al crear archivo, contacte con el administrador"))
                return@flow
            }

            try {
                // Write to the file
                val buffer = ByteArray(4 * 1024)
                var read: Int
                var totalRead: Long = 0
                body.byteStream().use { inputStream ->
                    FileOutputStream(fileDest).use { outputStream ->
                        while (inputStream.read(buffer).also { read = it } != -1) {
                            outputStream.write(buffer, 0, read)
                            totalRead += read
                            // The value is whole kilobytes read, not a percentage: 5000 bytes
                            // gives 5000/1024 = 4, emitted as 4.0.
                            emit(Download.Progress((totalRead / 1024).toDouble()))
                        }
                        outputStream.flush()
                    }
                }
                emit(Download.Finished(fileDest))
            } catch (ex: Throwable) {
                // Any throwable, including a write failure, emits Error and deletes the partially
                // written file.
                emit(Download.Error("Error al descargar archivo, intente nuevamente"))
                fileDest.delete()
            }
        }.flowOn(Dispatchers.IO).distinctUntilChanged()

    /**
     * Upload progress is ignored; only the final result reaches the success callback.
     */
    override fun onProgressUploadFile(fileIndex: Int, percentage: Int) {  }

    /**
     * Sealed, so the when in downloadFileAudio covers every case without an else branch.
     */
    sealed class Download {
        data class Progress(val percent: Double) : Download()
        data class Finished(val file: File) : Download()
        data class Error(val error: String) : Download()
    }

    /**
     * Shared by every download coroutine; cancelling this job would cancel all of them.
     */
    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)
}
