/*
 * Backs the ticket report screens. Listing, viewing, creating and answering tickets go straight to
 * TicketRepository and come back as LiveData. Attachment downloads run in this class's own
 * coroutine scope: the response body is streamed to disk as a Flow of progress, finished and error
 * events. Those events are posted to downloadFileProgress and downloadFileObserver for the UI to
 * observe.
 */
package com.fenroLix.view.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.repository.TicketRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.TicketResponse
import com.fenroLix.datamodel.Tickets
import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

class ReportViewModel : ViewModel() {
    private val ticketRepository: TicketRepository = TicketRepository()
    /**
     * Parent job for the download coroutines; the coroutineContext getter below pairs it with the
     * Default dispatcher to build scope.
     */
    private val parentJob = Job()
    private val scope = CoroutineScope(coroutineContext)
    var selectedTicket: MutableLiveData<Tickets> = MutableLiveData()

    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default

    /**
     * An error posts the pair (message, null) and a finished download posts (null, file).
     */
    var downloadFileObserver: MutableLiveData<Pair<String?, File?>> = MutableLiveData()
    /**
     * Kilobytes written so far, posted from the download flow's progress events.
     */
    var downloadFileProgress: MutableLiveData<Double> = MutableLiveData()

    /**
     * Replaces both download LiveData objects, dropping any value left by an earlier download;
     * observers still attached to the old objects stop receiving updates.
     */
    fun init() {
        downloadFileObserver = MutableLiveData()
        downloadFileProgress = MutableLiveData()
    }

    fun setSelectedTicket(tickets: Tickets) {
        this.selectedTicket.value = tickets
    }

    fun sendReport(
        subject: RequestBody,
        content: RequestBody,
        idService: RequestBody?,
        files: Array<MultipartBody.Part>?,
        type: RequestBody? = null
    ): LiveData<Resource<TicketResponse>> {
        // The repository takes files before idService, so the argument order differs from this
        // method's parameters.
        return ticketRepository.sendReport(subject, content, files, idService, type)
    }

    fun getTickets(offset: String, status: String) : LiveData<Resource<ArrayList<Tickets>>>{
        return ticketRepository.getTickets(offset, status)
    }

    fun showTicket(id: String): LiveData<Resource<Tickets>> {
        return ticketRepository.showTicket(id)
    }

    fun setAnswer(
        id: String,
        content: RequestBody,
        files: Array<MultipartBody.Part>?
    ): LiveData<Resource<TicketResponse>> {
        return ticketRepository.setAnswer(id, content, files)
    }

    fun downloadFileTicket(id: String, file: File?) {
        scope.launch {
            // An IOException from the request becomes a null response, which sends control to the
            // error branch below.
            val response = try { ApiServiceConexion.apiService?.downloadFileTicket(id) } catch (e: IOException) { null }
            if (response != null && response.isSuccessful && response.body() != null) {
                downloadToFileWithProgress(response.body()!!, file)
                    .collect {
                        when (it) {
                            is Download.Progress -> {
                                downloadFileProgress.postValue(it.kilobytes)
                            }
                            is Download.Error -> {
                                downloadFileObserver.postValue(Pair(it.error, null))
                            }
                            is Download.Finished -> {
                                downloadFileObserver.postValue(Pair(null, it.file))
                            }
                        }
                    }
            } else {
                val context = FenrolixApplication.context
                // Falls back to the literal "Error" when no application context is available.
                val failedConnection = context?.getString(R.string.failed_conexion) ?: "Error"
                downloadFileObserver.postValue(
                    Pair(
                        ErrorUtils.validateError(response, failedConnection),
                        null
                    )
                )
            }
        }
    }


    sealed class Download {
        data class Progress(val kilobytes: Double) : Download()
        data class Finished(val file: File) : Download()
        data class Error(val error: String) : Download()
    }


    /**
     * Always emits zero progress first, and a null file yields an error without reading the body;
     * file copying runs on the IO dispatcher, and distinctUntilChanged drops consecutive equal
     * events.
     */
    fun downloadToFileWithProgress(body: ResponseBody, file: File?): Flow<Download> = flow {
        emit(Download.Progress(0.0))
        if (file == null) {
            emit(Download.Error("Error al crear archivo, contacte con el administrador"))
        } else {
            try {
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(4 * 1024) // 4k
                        var read: Int
                        var progressBytes = 0L
                        // The also block stores each read count in read before the end-of-stream
                        // check against -1.
                        while (input.read(buffer).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                            progressBytes += read
                            // Integer division truncates before the conversion, so 5000 bytes
                            // emits 4.0. If the next read only brings the total to 5100, it emits
                            // 4.0 again and that duplicate is dropped.
                            emit(Download.Progress((progressBytes / 1024).toDouble()))
                        }
                        output.flush()
                    }
                }
                emit(Download.Finished(file))
            } catch (e: Throwable) {
                emit(Download.Error("Error al descargar archivo, intente nuevamente"))
                // Deletes the partly written file after a failed copy so no truncated download is
                // left behind.
                file.delete()
            }
        }
    }.flowOn(Dispatchers.IO).distinctUntilChanged()

}
