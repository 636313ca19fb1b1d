/*
 * Shows one scheduled service in detail: its text fields, a list of coloured fare info labels and
 * a fixed map with origin and destination markers and an optional route line. The service comes
 * from the activity-scoped ScheduleServicesModelView through its selectedScheduled LiveData. The
 * map comes later, from a child SupportMapFragment, in onMapReady. Either can arrive first: the
 * observer redraws the map if it is already ready, and onMapReady draws whatever service is
 * already stored. The service and mMap fields are the state these paths share, and the map
 * fragment is removed again in onDestroyView.
 */
package com.fenroLix.view.scheduleservices

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Info
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator

class DetailScheduledFragment : Fragment(), OnMapReadyCallback{
    /**
     * Null until onMapReady runs. Every map call either checks it first or uses a safe call.
     */
    private var mMap: GoogleMap? = null
    /**
     * Set only in onCreate, and only while the fragment is attached to an activity. onViewCreated
     * reads it unconditionally, so it must be initialised by then.
     */
    private lateinit var modelView: ScheduleServicesModelView
    /**
     * Holds the last non-null service from the LiveData. updateMap reads it when the map becomes
     * ready after the data.
     */
    private var service : Service? = null
    /**
     * Non-null from addMapFragment until onDestroyView. This stops a second map fragment from
     * being created for the same view.
     */
    private var mapFragment: SupportMapFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            // Scoping the ViewModel to the activity gives the same instance
            // ScheduleServicesActivity writes selectedScheduled into before it adds this fragment.
            modelView = ViewModelProvider(it).get(ScheduleServicesModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.item_service_schedule_unfolded, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cancel button in the shared layout is not used on this screen, so it is hidden.
        val btnCancelScheduled:ImageView = requireView().findViewById(R.id.imageView18)

        UtilsFunction.hide(btnCancelScheduled)

        setupFont()
        // Map setup starts before the observer is registered. The observer may fire at once with
        // the stored value, and it then draws only the text until onMapReady follows.
        addMapFragment()

        // Bound to the view lifecycle, so the observer is dropped in onDestroyView; null values
        // are ignored and the last shown service stays on screen. A map already ready is redrawn.
        modelView.selectedScheduled.observe(viewLifecycleOwner, Observer {

            it?.let {
                service = it
                initViewDetail(service)
                if (mMap != null) updateMap()
            }
        })
    }

    private fun setupFont(){
        val servicePermalinkSchedule:TextView = requireView().findViewById(R.id.servicePermalinkSchedule)
        UtilsFunction.fontAlsaBold(servicePermalinkSchedule, 16f)
        val pickUpSchedule:TextView = requireView().findViewById(R.id.textView9)
        UtilsFunction.fontAlsaBold(pickUpSchedule, 18f)
        val destination:TextView = requireView().findViewById(R.id.textView10)
        UtilsFunction.fontAlsaBold(destination, 18f)
        val message:TextView = requireView().findViewById(R.id.textView14)
        UtilsFunction.fontAlsaBold(message, 18f)
        val messageToDriver:TextView = requireView().findViewById(R.id.messageToDriver)
        UtilsFunction.fontAlsaRegular(messageToDriver, 20f)
        val numberPassengers:TextView = requireView().findViewById(R.id.numberPassengers)
        UtilsFunction.fontAlsaRegular(numberPassengers, 20f)
        val options:TextView = requireView().findViewById(R.id.options)
        UtilsFunction.fontAlsaRegular(options, 20f)
        val titleOption:TextView = requireView().findViewById(R.id.textView13)
        UtilsFunction.fontAlsaRegular(titleOption, 20f)
        val passengers:TextView = requireView().findViewById(R.id.textView18)
        UtilsFunction.fontAlsaRegular(passengers, 20f)
        val originSchedule:TextView = requireView().findViewById(R.id.originSchedule)
        UtilsFunction.fontAlsaRegular(originSchedule, 19f)
        val destino:TextView = requireView().findViewById(R.id.destinationSchedul)
        UtilsFunction.fontAlsaRegular(destino, 19f)
    }

    /**
     * getMapAsync is registered before the commit, and the callback arrives later on the main
     * thread. Until then updateMap is skipped by the observer, and onMapReady calls it instead.
     */
    private fun addMapFragment() {
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            mapFragment!!.getMapAsync(this)
            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.map, mapFragment!!).commit()
        }
    }

    /**
     * The child map fragment is removed before super.onDestroyView. The field is cleared even if
     * the transaction throws, so the next onViewCreated builds a fresh map.
     */
    override fun onDestroyView() {
        try {
            if (mapFragment != null) {
                childFragmentManager.beginTransaction().remove(mapFragment!!).commit()
                mapFragment = null
            }
        } catch (e: Throwable) {
            Log.e("ScheduledDetailFragment", e.message.toString())
            mapFragment = null
        }

        super.onDestroyView()
    }

    /**
     * Does nothing for a null service. Otherwise it overwrites every field on each call.
     * Destination is first reset to "", so a service without a destination does not keep the
     * previous one's street.
     */
    private fun initViewDetail (service: Service?){
        service?.let {
            val originSchedule:TextView = requireView().findViewById(R.id.originSchedule)
            originSchedule.text = it.address?.street
            val destino:TextView = requireView().findViewById(R.id.destinationSchedul)
            destino.text = ""
            if (it.destination != null){
                destino.text = it.destination.street
            }
            val servicePermalinkSchedule:TextView = requireView().findViewById(R.id.servicePermalinkSchedule)
            servicePermalinkSchedule.text = it.permalink
            val numberPassengers:TextView = requireView().findViewById(R.id.numberPassengers)
            numberPassengers.text = it.passengers

            // TextUtils.isEmpty is true for both null and "". So a missing or blank extraData
            // shows the no_message string.
            if (!TextUtils.isEmpty(it.address?.extraData)){
                val messageToDriver :TextView = requireView().findViewById(R.id.messageToDriver)
                messageToDriver.text = it.address?.extraData
            }else{
                val messageToDriver :TextView = requireView().findViewById(R.id.messageToDriver)
                messageToDriver.text = getString(R.string.no_message)
            }
            if (!TextUtils.isEmpty(it.characteristics)){
                val options:TextView = requireView().findViewById(R.id.options)
                options.text = it.characteristics
            }else{
                val options:TextView = requireView().findViewById(R.id.options)
                options.text = getString(R.string.no_characteristics)
            }
            // A non-null info list makes the container visible. addInfo can still hide it again
            // when that list is empty.
            if (it.fare?.info != null) {
                val linearInfo: LinearLayout = this.requireView().findViewById(R.id.linearInfoUnfold)
                linearInfo.visibility = View.VISIBLE
                val listInfo = it.fare.info
                val layout:LinearLayout = requireView().findViewById(R.id.linearInfoUnfold)
                addInfo(listInfo, layout)
            } else {
                val linearInfo: LinearLayout = this.requireView().findViewById(R.id.linearInfoUnfold)
                linearInfo.visibility = View.GONE
            }

        }
    }

    /**
     * Clears the container first so a repeated call does not duplicate rows. An empty list hides
     * the container. Otherwise one item_info view is inflated and appended per Info, in list
     * order.
     */
    private fun addInfo(listInfo: ArrayList<Info>, linearInfo:LinearLayout) {
        linearInfo.removeAllViews()
        if (listInfo.size > 0) {
            for (info in listInfo) {
                val inflater = LayoutInflater.from(requireContext())
                val item = inflater.inflate(R.layout.item_info, null, false)
                val info_text = item.findViewById(R.id.item_text_info) as TextView
                info_text.text = info.value
                // Each known type sets a preset background. Only "primary" also forces white text,
                // and any other type string keeps the layout's defaults.
                if (info.type != null) {
                    when (info.type) {
                        "primary" -> {
                            info_text.setBackgroundColor(ContextCompat.getColor(item.context, R.color.type_primary))
                            info_text.setTextColor(ContextCompat.getColor(item.context, R.color.white))
                        }
                        "success" -> info_text.setBackgroundColor(ContextCompat.getColor(item.context, R.color.type_success))
                        "danger" -> info_text.setBackgroundColor(ContextCompat.getColor(item.context, R.color.type_danger))
                        "info" -> info_text.setBackgroundColor(ContextCompat.getColor(item.context, R.color.type_info))
                        "warning" -> info_text.setBackgroundColor(ContextCompat.getColor(item.context, R.color.type_warning))
                    }
                }
                // An explicit color overrides the type's background. Color.parseColor accepts
                // forms like "#3366FF" and throws IllegalArgumentException for a string it cannot
                // parse.
                if (info.color != null && info.color != "") {
                    val color = Color.parseColor(info.color)
                    // White text on dark backgrounds, black otherwise
                    info_text.setTextColor(ContextCompat.getColor(item.context, if (UtilsFunction.isDark(color)) R.color.white else android.R.color.black))
                    info_text.setBackgroundColor(color)
                }
                linearInfo.addView(item)
            }
        }else{
            linearInfo.visibility = View.GONE
        }
    }
    
    /**
     * Zoom controls, zoom gestures and scrolling are all off, so the map keeps the framing
     * addMarkers sets. It then draws the service stored so far, if any.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap

        mMap!!.uiSettings.isZoomControlsEnabled = false
        mMap!!.uiSettings.isZoomGesturesEnabled = false
        mMap!!.uiSettings.isScrollGesturesEnabled = false

        updateMap()
    }
    
    /**
     * clear() removes the previous markers and polyline, so switching services does not pile up
     * overlays. When MapsUtils.addPolyLine returns null, no line is added.
     */
    private fun updateMap() {
        mMap?.clear()
        addMarkers(service)

        service?.route?.let { route ->
            MapsUtils.addPolyLine(context!!, route)?.let { mMap?.addPolyline(it) }
        }
    }

    /**
     * A missing latitude or longitude falls back to 0.0. addMarkerToMapView treats 0.0 as a
     * coordinate to skip when drawing.
     */
    private fun addMarkers(service: Service?) {
        service?.let {
            val latLngOrigin = LatLng(service.address?.latitude?.toDouble() ?: 0.0, service.address?.longitude?.toDouble() ?: 0.0)
            val latLngDestination = LatLng(service.destination?.latitude?.toDouble() ?: 0.0, service.destination?.longitude?.toDouble() ?: 0.0)

            // Ajustamos el zoom para que todos los puntos queden en pantalla
            val boundsBuilder = LatLngBounds.Builder()

            boundsBuilder.include(latLngOrigin)
            boundsBuilder.include(latLngDestination)
            addMarker(latLngOrigin, false)
            addMarker(latLngDestination, true)

            // The loading overlay is hidden only once a service has been placed. It stays visible
            // while the map waits for data.
            val progressMap: RelativeLayout = requireView().findViewById(R.id.progress_map)
            progressMap.visibility = View.GONE

            // The bounds spanning both points are padded by 60 pixels on each side.
            mMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 60))
        }
    }

    /**
     * Inflates the marker layout, hides its text and tints the background: colorPrimary for the
     * origin, colorSecondary for the destination. The view is turned into an icon through
     * ViewUtils.getIconFactory.
     */
    private fun addMarker(latLng: LatLng, isDestination: Boolean) {
        val markerView = layoutInflater.inflate(R.layout.marker_client, null, false)
        val backgroundMarker = markerView.findViewById<ImageView>(com.libercab.alsa.customer.R.id.backgroundMarker)
        val markerTextView = markerView.findViewById<TextView>(com.libercab.alsa.customer.R.id.textMarker)

        markerTextView.visibility= View.GONE
        backgroundMarker.setColorFilter(if (isDestination) ContextCompat.getColor(requireContext(), R.color.colorSecondary) else ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        addMarkerToMapView(latLng, ViewUtils.getIconFactory(requireContext(), markerView))
    }

    private fun addMarkerToMapView(latLng: LatLng?, iconFactory: IconGenerator) {
        // A point is drawn only when both coordinates are non-zero. A service lacking a
        // destination, which becomes (0.0, 0.0), therefore shows only its origin marker.
        latLng?.let { if (it.latitude != 0.0 && it.longitude != 0.0) {
            // The anchor comes from the icon generator, so the icon's anchor point sits on the
            // coordinate.
            val markerOpt = MarkerOptions().position(latLng).anchor(iconFactory.anchorU, iconFactory.anchorV)
            val marker = mMap?.addMarker(markerOpt)

            // The marker is null when mMap is null, and then no icon is set.
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        }}
    }
}
