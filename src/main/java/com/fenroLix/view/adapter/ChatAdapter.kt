/*
 * A RecyclerView adapter that shows a list of MessageReceived chat entries. getItemViewType turns
 * each message's sender and type strings into a view-type number, and onCreateViewHolder inflates
 * the matching layout and holder for that number. onBindViewHolder then fills the holder. Audio
 * rows start a download when their file is missing and an upload when the message is flagged, and
 * the holderAudio field lets only the last player started keep running. Location rows build their
 * map in onViewAttachedToWindow and destroy it on detach. A finished upload finds its message's
 * index again, clears the flag and redraws that row.
 */
package com.fenroLix.view.adapter

import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.utils.ColorUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.chat.ChatModelView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.item_chat_client.view.*
import kotlinx.android.synthetic.main.item_chat_location_client.view.*
import kotlinx.android.synthetic.main.item_chat_taxi.view.*

class ChatAdapter(private val modelView: ChatModelView,
                  private val messageChatList: ArrayList<MessageReceived>,
                  val listener: (MessageReceived) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Returned for any sender other than driver, customer or info. onCreateViewHolder then falls
    // to its else branch and builds a SendViewHolder, but onBindViewHolder has no branch for 0, so
    // such rows are never bound.
    var EMPTY: Int = 0
        private set
    // The audio holder that last initialized its player in checkFileAudio. stopOldAudioRecord
    // stops this holder before another one starts playing.
    private var holderAudio: AudioViewHolder? = null
    // These numbers must stay distinct, because getItemViewType, onCreateViewHolder,
    // onBindViewHolder and the attach and detach hooks all compare against them.
    val SENDED_TEXT: Int = 1
    val RECEIVED_TEXT: Int = 2
    val SENDED_LOCATION: Int = 3
    val RECEIVED_LOCATION: Int = 4
    val INFO: Int = 5
    val SENDED_AUDIO: Int = 6
    val RECEIVED_AUDIO: Int = 7


    // Both audio types share AudioViewHolder and get modelView, and both location types share
    // LocationViewHolder and get the click listener. Only the inflated layout differs within each
    // pair.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SENDED_AUDIO) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_audio_sended, parent, false)
            AudioViewHolder(view, modelView)
        } else if (viewType == RECEIVED_AUDIO) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_audio_received, parent, false)
            AudioViewHolder(view, modelView)
        } else if (viewType == SENDED_TEXT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_client, parent, false)
            SendViewHolder(view)
        } else if (viewType == RECEIVED_TEXT) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_taxi, parent, false)
            ReceivedViewHolder(view)
        } else if (viewType == SENDED_LOCATION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_location_client, parent, false)
            LocationViewHolder(view, listener)
        } else if (viewType == RECEIVED_LOCATION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_location_taxi, parent, false)
            LocationViewHolder(view, listener)
        } else if (viewType == INFO) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_info, parent, false)
            InfoViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_taxi, parent, false)
            SendViewHolder(view)
        }
    }

    // Any type other than text or audio is treated as a location. For example, from "driver" with
    // type "text" gives 2, while from "driver" with type "image" or a null type gives 4. An "info"
    // sender ignores the type.
    override fun getItemViewType(position: Int): Int = when (messageChatList[position].from) {
        "driver" -> when (messageChatList[position].type) {
            "text" -> RECEIVED_TEXT
            "audio" -> RECEIVED_AUDIO
            else -> RECEIVED_LOCATION
        }
        "customer" -> when (messageChatList[position].type) {
            "text" -> SENDED_TEXT
            "audio" -> SENDED_AUDIO
            else -> SENDED_LOCATION
        }
        "info" -> INFO
        else -> EMPTY
    }


    override fun getItemCount(): Int {
        return messageChatList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder.itemViewType == SENDED_TEXT -> (holder as SendViewHolder).bindMessage(messageChatList[position])
            holder.itemViewType == RECEIVED_TEXT -> (holder as ReceivedViewHolder).bindMessage(messageChatList[position])
            // Every bind sets up the play state again, tries a download, and retries the upload
            // while the message's upload flag is still true. The click handler captures this
            // message, so url!! throws if the body or its url is null.
            holder.itemViewType == SENDED_AUDIO -> {
                val message = messageChatList[position]
                val audioHolder = holder as AudioViewHolder
                audioHolder.bindAudio(message)
                audioHolder.setOnPlay()
                // This does nothing when a download is already running or the file is already on
                // disk.
                downLoadFile(audioHolder, message.body?.url)
                if (message.upload)
                    uploadFile(audioHolder)
                audioHolder.play?.setOnClickListener {
                    checkFileAudio(message.upload, audioHolder, message.body?.url!!)
                }
            }
            // The click handler always passes false for upload, so tapping a received clip can
            // only play, pause or download it.
            holder.itemViewType == RECEIVED_AUDIO -> {
                val audioHolder = holder as AudioViewHolder
                val message = messageChatList[position]
                audioHolder.bindAudio(message)
                audioHolder.setOnPlay()
                downLoadFile(audioHolder, message.body?.url)
                audioHolder.play?.setOnClickListener {
                    checkFileAudio(false, audioHolder, message.body?.url!!)
                }
            }
            // The message has to be set here, because the map callback in onViewAttachedToWindow
            // reads holder.message. The lateinit property throws if it is read before this
            // assignment. RecyclerView binds a row before attaching it.
            holder.itemViewType == SENDED_LOCATION || holder.itemViewType == RECEIVED_LOCATION -> {
                (holder as LocationViewHolder).message = (messageChatList[position])
                holder.bindLocation(messageChatList[position])
            }

            holder.itemViewType == INFO -> (holder as InfoViewHolder).bindMessage(messageChatList[position])
        }
    }

    // The map is created again on each attach and destroyed on each detach, so a recycled location
    // row never keeps the previous message's map.
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder.itemViewType == SENDED_LOCATION || holder.itemViewType == RECEIVED_LOCATION) {
            (holder as LocationViewHolder).getMapFragmentCallback(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    MapsInitializer.initialize(holder.view.context)
                    // Zooming, scrolling and the compass are turned off, so the map works as a
                    // fixed preview and cannot be dragged around.
                    googleMap.uiSettings.isZoomControlsEnabled = false
                    googleMap.uiSettings.isScrollGesturesEnabled = false
                    googleMap.uiSettings.isCompassEnabled = false
                    googleMap.uiSettings.isScrollGesturesEnabledDuringRotateOrZoom = false
                    googleMap.uiSettings.isZoomGesturesEnabled = false
                    val lat = holder.message.body?.lat
                    val lon = holder.message.body?.lon

                    // If either coordinate is null, no marker is added and the camera stays where
                    // it is. Otherwise the camera centers on the point at zoom 17.
                    if (lat != null && lon != null) {
                        googleMap.addMarker(MarkerOptions().position(LatLng(lat.toDouble(), lon.toDouble())))?.setIcon(BitmapDescriptorFactory.defaultMarker())
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat.toDouble(), lon.toDouble()), 17f))
                    }
                }
            })
        }
    }

    // onDestroy here pairs with the onCreate that getMapFragmentCallback calls on attach.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder.itemViewType == SENDED_LOCATION || holder.itemViewType == RECEIVED_LOCATION) {
            (holder as LocationViewHolder).removeMapFragment()
        }
    }

    // When the file exists, a pending upload is retried, a playing clip is paused, and an idle
    // clip is played. If stopPlayer shows the clip has no active player, the previous holder's
    // player is stopped and this holder is recorded and initialized first. For example, if A is
    // playing and B is tapped, A is stopped, holderAudio becomes B, and B starts. When the file is
    // missing, the tap starts a download.
    private fun checkFileAudio(upload: Boolean, holder: AudioViewHolder, url: String) {
        if (holder.file?.exists() == true) {
            if (upload) {
                uploadFile(holder)
            } else {
                if (holder.playing) {
                   holder.onPauseAudio()
                } else {
                    if (holder.stopPlayer) {
                        stopOldAudioRecord()
                        holderAudio = holder
                        holder.initializeMediaPlayer()
                    }
                    holder.onPlayAudio()
                }
            }
        } else {
            downLoadFile(holder, url)
        }
    }

    private fun downLoadFile(holder: AudioViewHolder, url: String?) {
        //Skip when a download is already running
        if (holder.downloader) {
            return
        }
        // A null file makes this comparison false, so no download starts, just as a file that
        // already exists.
        if (holder.file?.exists() == false) {
            // The flag is set before the download is requested, so that binding the same holder
            // again while the download runs returns early.
            holder.downloader = true
            holder.downLoadFile(url!!)
        }
    }

    private fun uploadFile(holder: AudioViewHolder) {
        //Skip when an upload is already running
        if (holder.uploader) {
            return
        }
        // An upload starts only when the file is present. A null or missing file leaves the flag
        // untouched, so the upload is tried again on the next bind or tap.
        if (holder.file?.exists() == true) {
            holder.uploader = true
            val message = holder.message
            holder.uploadFile {
                // The position is looked up when the upload finishes, by the message that was
                // uploaded, since the holder may have been recycled or detached meanwhile.
                val position = messageChatList.indexOf(message)
                if (position >= 0)
                    updateUploadSuccess(position)
            }
        }
    }

    // Only the holder recorded in holderAudio is affected. Rows that never initialized a player
    // through checkFileAudio are left alone.
    fun stopOldAudioRecord() {
        if (holderAudio != null) {
            // A paused player is stopped and released too, not only a playing one.
            if (holderAudio?.stopPlayer == false)
                holderAudio?.onStopAudio()
        }
    }

    // Clearing the flag stops later binds from starting the upload again. notifyItemChanged then
    // rebinds the row in its uploaded state.
    private fun updateUploadSuccess(position: Int) {
        messageChatList[position].upload = false
        notifyItemChanged(position)

    }

    // A row showing one shared location, with a map preview and an open button that hands the
    // message to the adapter's listener.
    class LocationViewHolder(val view: View, val listener: (MessageReceived) -> Unit) : RecyclerView.ViewHolder(view) {

        lateinit var message: MessageReceived

        fun bindLocation(message: MessageReceived) {
            val clickHandler: View.OnClickListener = object : View.OnClickListener {
                override fun onClick(v: View?) {
                    listener(message)
                }
            }
            view.map_open.setOnClickListener(clickHandler)
            // Only the layout with a checkSendLocation view shows a delivery status. In the other
            // location layout the view is null and this is skipped.
            if (view.checkSendLocation != null)
                setStatusCheck(message.status, view.checkSendLocation)

        }

        fun getMapFragmentCallback(callback: OnMapReadyCallback) {
            // The MapView gets no saved state, so each attach starts the map from scratch.
            view.map_chat.onCreate(null)
            view.map_chat.getMapAsync(callback)
        }

        fun removeMapFragment() {
            view.map_chat.onDestroy()
        }

    }

    // Fills an outgoing text row: web addresses in the text become clickable links, the timestamp
    // is formatted, and the status tick is shown.
    class SendViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bindMessage(message: MessageReceived) {
            view.textMessageC.text = message.body?.text
            Linkify.addLinks(view.textMessageC, Linkify.WEB_URLS)
            view.textTimeC.text = UtilsFunction.getTimeStamChat(message.timestamp)
            setStatusCheck(message.status, view.checkSend)
        }
    }


    // Fills an incoming text row the same way as SendViewHolder, but with no status tick.
    class ReceivedViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bindMessage(message: MessageReceived) {
            view.textMessageT.text = message.body?.text
            Linkify.addLinks(view.textMessageT, Linkify.WEB_URLS)
            view.textTimeT.text = UtilsFunction.getTimeStamChat(message.timestamp)

        }
    }

    // The info layout is inflated as it is, and none of its views are filled from the message.
    class InfoViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bindMessage(message: MessageReceived) {
        }
    }


    companion object {
        /**
         * Kotlin's equals on a nullable String returns false for null, so a null or unknown status
         * falls to the else branch. For example, "read" gives a blue double tick, "delivered" a
         * grey double tick, "received" a grey check, and null a grey done icon.
         */
        fun setStatusCheck(status: String?, view: ImageView) {
            when {
                status.equals("delivered") -> {
                    ColorUtil.tintImageViewCompact(view.context, R.color.dark_grey, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_double_tick))
                }

                status.equals("read") -> {
                    ColorUtil.tintImageViewCompact(view.context, R.color.com_facebook_blue, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_double_tick))
                }

                status.equals("received") -> {
                    ColorUtil.tintImageViewCompact(view.context, R.color.dark_grey, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_check_black_24dp))
                }

                else -> {
                    ColorUtil.tintImageViewCompact(view.context, R.color.dark_grey, view)
                    view.setImageDrawable(ContextCompat.getDrawable(view.context, R.drawable.ic_done_black_24dp))

                }
            }
        }

    }
}
