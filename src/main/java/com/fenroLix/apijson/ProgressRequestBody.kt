package com.fenroLix.apijson

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Used to set progress on upload file
 * @param file: file on upload
 * @param fileIndex: index of file uploaded, used to know what item in array is currently uploaded
 * @param mediaType: type of file
 * @param listener: interface of type UploadCallBacks, used for callBack data
 */

class ProgressRequestBody(
    private val fileIndex: Int,
    private val mediaType: MediaType?,
    private val file: File,
    private val listener: UploadCallBacks
) : RequestBody() {

    private var numWriteToCalls = 0
    interface UploadCallBacks {
        fun onProgressUploadFile(fileIndex: Int, percentage: Int)
    }

    override fun contentType(): MediaType? {
        return mediaType
    }

    @Throws(IOException::class)
    override fun contentLength(): Long {
        return file.length()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // Each call streams the whole file again, so progress restarts from zero.
        numWriteToCalls++
        val fileLength = file.length()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val `in` = FileInputStream(file)
        var uploaded: Long = 0
        `in`.use { _ ->
            var read: Int
            // Updates are posted to the main looper so that listeners can touch the UI.
            var handler = Handler(Looper.getMainLooper())
            while (`in`.read(buffer).also { read = it } != -1) {

                uploaded += read.toLong()
                sink.write(buffer, 0, read)
                if (numWriteToCalls > 0) {
                    // One update per chunk of up to 2048 bytes, so a 10240-byte file posts 5
                    // updates.
                    handler.post(ProgressUpdater(uploaded, fileLength))
                }
            }
        }
    }

    /**
     * Holds the byte count from the moment of posting, because the running total keeps changing.
     */
    private inner class ProgressUpdater(
        private val mUploaded: Long, private val mTotal: Long
    ) : Runnable {

        override fun run() {
            // Multiplying before dividing keeps integer precision: 1024 of 4096 bytes gives 25. An
            // empty file posts no update, so mTotal is never zero here.
            listener.onProgressUploadFile(fileIndex, (100 * mUploaded / mTotal).toInt())
        }
    }

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 2048
    }
}
