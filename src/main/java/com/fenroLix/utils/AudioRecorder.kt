/*
 * Wraps MediaRecorder to record microphone audio as HE-AAC in an MPEG-4 file, and reports failures
 * through errorAction. Calls go initialize, then start with a path, then stop. While no recorder
 * exists, start does nothing and stop only calls successFile.
 */
package com.fenroLix.utils

import android.media.MediaRecorder
import android.util.Log

class AudioRecorder(private val errorAction: () -> Unit) {

    private var recorder: MediaRecorder? = null

    fun initialize() {

        try {
            recorder = MediaRecorder()
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC)
                // This listener reports errors raised during recording, which the try blocks here
                // do not catch.
                setOnErrorListener { _, _, _ ->
                    errorAction()
                }
            }
        } catch (e: Throwable) {
            Log.e("AudioRecorder", e.message.toString())
            errorAction()
        }
    }

    fun start(filePath: String) {

        try {
            recorder?.apply {
                setOutputFile(filePath)
                // setOutputFile must come before prepare, and prepare before start, or
                // MediaRecorder throws.
                prepare()
                start()
            }
        } catch (e: Throwable) {
            Log.e("AudioRecorder", e.message.toString())
            errorAction()
        }
    }

   fun stop(successFile: () -> Unit) {

        try {
            recorder?.apply {
                stop()
                release()
            }
            // Clearing the field means initialize must run again before the next recording.
            recorder = null
            successFile()
        } catch (e: Throwable) {
            Log.e("AudioRecorder", e.message.toString())
            // The recorder and the microphone are released even when stop() threw.
            recorder?.release()
            recorder = null
            errorAction()
        }
    }

}
