/*
 * Plays one audio chat message inside a RecyclerView row and drives its play button, seek bar,
 * duration text and progress spinner. bindAudio must run first, because it picks the local file
 * for the row and finds the views that the other methods use. initializeMediaPlayer then opens
 * that file, and onPlayAudio, onPauseAudio and onStopAudio move the player between playing, paused
 * and stopped, while a background poller copies the position into the seek bar. The downloader and
 * uploader flags and the two transfer methods, which delegate to ChatModelView, switch the icon
 * and spinner around file transfers.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.chat.ChatModelView

import java.io.File

class AudioViewHolder(val view:View,val modelView: ChatModelView): RecyclerView.ViewHolder(view) {
    var play: ImageButton? = null
    var progress: ProgressBar? = null
    private var date: TextView? = null
    private var seekbar: SeekBar? = null
    private var duration: TextView? = null
    private var mediaPlayer: MediaPlayer? = null
    private val audio: AudioManager
    var file: File? = null
    /**
     * True only between onPlayAudio and the next pause or stop, and onStopAudio reads it to decide
     * whether the pause icon must be swapped back.
     */
    var playing = false
    /**
     * Tells a paused player (false) apart from a stopped or never-started one (true); pausing
     * keeps the player, while stopping releases it.
     */
    var stopPlayer = true
    /**
     * Read by the poller on each tick, and cleared before the poller is interrupted so that a tick
     * already running skips its update.
     */
    private var currentProgress = false
    var message: MessageReceived? = null


    init {
        audio=itemView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun bindAudio(message: MessageReceived){
        val context=itemView.context
        // The file name comes from the row position, so position 3 gives "file_3". The service and
        // its id must be non-null here, or the !! throws NullPointerException.
        file=with(FileUtils){context.getFileAudio(modelView.service?.id!!,"file_"+adapterPosition)}
        this.message=message
        play = itemView.findViewById(R.id.play_audio)
        progress = itemView.findViewById(com.libercab.alsa.customer.R.id.progress)
        seekbar = itemView.findViewById(R.id.seekbar)
        duration = itemView.findViewById(R.id.duration)
        date = itemView.findViewById(R.id.date)
        message.body?.duration_ms?.let {
            duration?.text = UtilsFunction.convertCurrentDuration(it)
        }
        date?.setText(UtilsFunction.getTimeStamChat(message.timestamp))
    }

    fun initializeMediaPlayer() {
        try {
            // MediaPlayer.create returns null when the file cannot be opened, which makes
            // onPlayAudio a no-op, and anything thrown here is swallowed.
            mediaPlayer = MediaPlayer.create(itemView.context, Uri.fromFile(file))
            mediaPlayer?.setOnCompletionListener {
                onStopAudio()
            }
        } catch (_: Throwable) {
        }
    }

    fun onPlayAudio() {
        // A muted music stream only triggers a hint, and playback still starts.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
            UtilsFunction.longToast(itemView.context,R.string.up_volume)
        }
        // Does nothing when no player exists, for example after onStopAudio has released it and
        // initializeMediaPlayer has not run again.
        mediaPlayer?.apply {
            play?.let {
                setImage(it,R.drawable.ic_baseline_pause_24)
            }
            // Inside apply, duration resolves to the player's length in milliseconds, not to the
            // TextView. The seek bar range, the polled position and seekTo therefore all use
            // milliseconds, so a 5000 ms clip gives a max of 5000.
            setMaxProgress(duration)
            start()
            playing = true
            stopPlayer = false
            currentProgress = true
            setCurrentProgress()
        }
    }

    fun onPauseAudio() {
        mediaPlayer?.let {
            it.pause()
            play?.let { image->
                setImage(image,R.drawable.ic_baseline_play_arrow_24)
            }
            playing = false
            stopPlayer = false
        }
    }


    /**
     * Runs on completion as well as on demand. It releases the player, so initializeMediaPlayer
     * must run again before the next onPlayAudio.
     */
    fun onStopAudio() {
        mediaPlayer?.let {
            currentProgress = false
            stopCurrentProgress()
            it.stop()
            it.release()
            mediaPlayer = null
            if (playing) {
                play?.let { image->
                    setImage(image,R.drawable.ic_baseline_play_arrow_24)
                }
            }
            // Shows the full length again in place of the last polled position.
            this.message?.body?.duration_ms?.let { dur ->
                duration?.text = UtilsFunction.convertCurrentDuration(dur)
            }
            seekbar?.progress = 0
            playing = false
            stopPlayer = true
        }
    }


    fun setOnPlay(){
        play?.let {
           // Shows the play icon when the audio file is already on disk, and the download icon
           // otherwise.
           setImage(it,if (file!= null &&file!!.exists())R.drawable.ic_baseline_play_arrow_24 else R.drawable.ic_download)
        }
    }
    private fun setImage(imageButton: ImageButton,image:Int){
        imageButton.setBackgroundResource(image)
    }

  private fun setMaxProgress(value:Int){
        seekbar?.progress=0
        seekbar?.max=value
        seekbar?.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }
            // Seeking happens only when the user lets go of the thumb, and the positions passed
            // while dragging are ignored.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.progress?.let { seek(it) }
            }
        })
    }

   private fun setProgressValue(value:Int){
       // Called by the poller with the current position, so the text counts up during playback; a
       // position of 1500 ms is passed to convertCurrentDuration.
       duration?.text=UtilsFunction.convertCurrentDuration(value)
       seekbar?.progress=value
    }

   private fun seek(position:Int){
            mediaPlayer?.let {
                if (mediaPlayer != null) {
                   it.seekTo(position)
                }

            }
    }
    private var runThreads:Thread?=null

    // Polls the player position every 100 ms while playing
    private fun setCurrentProgress(){
        // The poller of an earlier play (e.g. before a pause) is ended before a new one replaces it.
        stopCurrentProgress()
        runThreads=UtilsFunction.runThread(100) {
            if (currentProgress && mediaPlayer!=null)
                mediaPlayer?.currentPosition?.let {
                    setProgressValue(it)
                }
        }
        runThreads?.start()
    }

    private fun stopCurrentProgress(){
        // Only interrupts the thread; the stored reference stays until the next setCurrentProgress
        // replaces it.
        runThreads?.interrupt()
    }


   /**
    * The setter toggles the spinner and then calls setOnPlay. Clearing the flag after a download
    * therefore shows the play icon if the file now exists, or the download icon again if it does
    * not.
    */
   internal var downloader= false
      set( download) {
        field=download
        if (download){
            progress?.let {
                UtilsFunction.show(it)
            }
        }else{
            progress?.let {
                UtilsFunction.hide(it)
            }
        }
          setOnPlay()
    }
 /**
  * While true the button shows the upload icon, and clearing it restores the play icon, which
  * uploadFile replaces again on failure.
  */
 internal var uploader= false
     set(upload) {
        field=upload
        if (upload){
            progress?.let {
                UtilsFunction.show(it)
            }
        }else{
            progress?.let {
                UtilsFunction.hide(it)
            }
        }
        play?.let {
            setImage(it,if (upload)R.drawable.ic_baseline_file_upload_24 else R.drawable.ic_baseline_play_arrow_24)
        }
    }

    fun downLoadFile(url: String) {
      // The spinner reset and the error toast are both posted with runOnUiThread, and the spinner
      // is cleared whether the download succeeds or fails.
      modelView.downloadFileAudio(url,file){ success,response ->
          UtilsFunction.runOnUiThread {
              downloader=false
          }
          if (!success)
              UtilsFunction.runOnUiThread {
                  UtilsFunction.longToast(itemView.context, response)

              }
      }
    }

    fun uploadFile(success:()->Unit) {
        // On failure, the upload icon set below replaces the play icon that clearing uploader has
        // just set, and the callback's message is shown; on success the caller's lambda is
        // invoked.
        modelView.getUrlAudioChat(this){ uploaded,message ->

            uploader=false
            if (uploaded){
                success.invoke()
            }else{
                play?.let {
                    setImage(it,R.drawable.ic_baseline_file_upload_24)
                }
                UtilsFunction.longToast(itemView.context,message)
            }

        }
    }

}
