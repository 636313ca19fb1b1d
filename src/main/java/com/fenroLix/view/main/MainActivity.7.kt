package com.fenroLix.view.main

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.ui.IconGenerator

class MainActivity : AppCompatActivity(), OnMapReadyCallback, SelectionOriginDestinationFragment.OnSelectionDirectionFragment, OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason, OnViewHasChanged, ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated, GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener, GoogleMap.OnMapClickListener {

    private var mMap: GoogleMap? = null
    private lateinit var modelView: MainModelView
    /**
     * Mode values shared by both marker builders. Any other value colours the marker as origin and
     * stores it in neither field.
     */
    private val MARKER_DESTINATION: Int = 0
    private var MARKER_ORIGIN: Int = 1

    private var markerAddressOrigin: Marker? = null
    private var markerAddressOriginSelected: Marker? = null
    private var markerAddresDestination: Marker? = null
    private var markerAddressDestinationSelected: Marker? = null
    private var progress: MaterialDialog? = null
    private var firstTimeMap = false
    private var isFirstTimeRetry = false
    private var isFirstTimeServiceInCourse = false
    var isMyLocationSelected: Boolean = false
    private var isServiceInProcess: Boolean = false

    private fun addMarkerRouteAddress(latitude: Double?, longitude: Double?, mode: Int) {
        val viewMarker: View = layoutInflater.inflate(R.layout.marker_route, null)
        val markerImage: ImageView = viewMarker.findViewById(R.id.backgroundMarker3)
        val textAddress: TextView = viewMarker.findViewById(R.id.text)
        var markerAddress: Marker? = null
        if (mode == MARKER_DESTINATION) {
            textAddress.text = modelView.serviceApplication.destinationDirection
            markerImage.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorSecondary))
        } else {
            textAddress.text = modelView.serviceApplication.originDirection?.name
            markerImage.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorPrimary))
        }
        // The tag carries the mode, so code reading the inflated view can tell origin from
        // destination.
        viewMarker.tag = mode
        viewMarker.findViewById<ConstraintLayout>(R.id.markerDirection).setOnClickListener { }

        val iconFactory: IconGenerator = ViewUtils.getIconFactory(this@MainActivity, viewMarker)

        // Without both coordinates no marker is added, but the origin or destination field below
        // is still overwritten with null.
        if (latitude != null && longitude != null) {
            markerAddress = mMap?.addMarker(MarkerOptions()
                    .position(LatLng(latitude, longitude))
                    .anchor(iconFactory.anchorU, iconFactory.anchorV))
            // The icon is set after adding because it comes from the inflated view rendered by the
            // generator, not from the options.
            markerAddress?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        }
        if (mode == MARKER_ORIGIN) {
            markerAddressOrigin = markerAddress
        } else if (mode == MARKER_DESTINATION) {
            markerAddresDestination = markerAddress
        }
    }


    private fun addMarkerAddressSelected(address: Address?, mode: Int) {
        val viewMarker: View = layoutInflater.inflate(R.layout.marker_route, null);

        val markerImage: ImageView = viewMarker.findViewById(R.id.backgroundMarker3)
        val textAddress: TextView = viewMarker.findViewById(R.id.text)
        var markerAddress: Marker? = null
        // Label precedence: "current location" when selected, else "street, number", else the
        // address name, else the per-mode default. For example, street "Main" with number "12"
        // gives "Main, 12".
        textAddress.text = if (isMyLocationSelected) {
            getString(R.string.current_location)
        } else {
            address?.let {
                if (!TextUtils.isEmpty(it.street)) {
                    "${it.street}, ${address.number}"
                } else {
                    address.name
                            ?: if (mode == MARKER_DESTINATION) getString(R.string.map_marker_detination) else getString(R.string.map_marker_origin)
                }
            } ?: if (mode == MARKER_DESTINATION) getString(R.string.map_marker_detination) else getString(R.string.map_marker_origin)
        }

        if (mode == MARKER_DESTINATION) {
            markerImage.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorSecondary))
        } else {
            markerImage.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorPrimary))
        }

        viewMarker.tag = mode
        viewMarker.findViewById<ConstraintLayout>(R.id.markerDirection).setOnClickListener { }

        val iconFactory: IconGenerator = ViewUtils.getIconFactory(this@MainActivity, viewMarker)
        var latitude: Double? = address?.latitude?.toDouble()
        var longitude: Double? = address?.longitude?.toDouble()
        // Unlike addMarkerRouteAddress, the selected-marker fields change only when a marker is
        // actually added. Otherwise the previous reference is kept.
        if (mode == MARKER_ORIGIN) {
            if (latitude != null && longitude != null) {
                markerAddress = mMap?.addMarker(MarkerOptions()
                        .position(LatLng(latitude, longitude))
                        .draggable(true)
                        .anchor(iconFactory.anchorU, iconFactory.anchorV))
                markerAddressOriginSelected = markerAddress
                markerAddress?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
            }
        } else if (mode == MARKER_DESTINATION) {
            if (latitude != null && longitude != null) {
                markerAddress = mMap?.addMarker(MarkerOptions()
                        .position(LatLng(latitude, longitude))
                        .draggable(true)
                        .anchor(iconFactory.anchorU, iconFactory.anchorV))
                markerAddressDestinationSelected = markerAddress
                markerAddress?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
            }
        }
    }


    private fun moveCameraToAddress(address: Address?, animated: Boolean = true) {
        var latitude: String? = address?.latitude
        var longitude: String? = address?.longitude
        // The camera stays put when either coordinate is null or empty. Zoom is fixed at 17.
        if (!(latitude.isNullOrEmpty() || longitude.isNullOrEmpty() || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude))) {
            // The check above guarantees both strings are non-null here.
            val longitudeDestination = longitude!!.toDouble()
            val latitudeDestination = latitude.toDouble()
            if (animated) {
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitudeDestination, longitudeDestination), 17f))
            } else {
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitudeDestination, longitudeDestination), 17f))
            }
        }
    }

    private fun getStatusService() {
        modelView.serviceStatus.observe(this, Observer {
            if (it != null) {
                if (it.data?.prepaid == true) {
                    val isPaid = it.data?.canBePaid!!
                }
            }
            // Runs for every emission, including null and non-success resources.
            updateServiceStatusView(it)
        })
    }

    fun orderNow() {
        showProgress(R.string.waiting_searching_taxi_state)
        modelView.createNewService()
    }


    private fun showProgress(text: Int) {
        progress = UtilsFunction.showProgressDialog(this, getString(text))
    }

    private fun dismissProgress() {
        if (progress != null && progress!!.isShowing) {
            progress?.dismiss()
        }
    }

    private fun updateServiceStatusView(service: Resource<Service>?) {
        val status = service?.data?.rawStatus
        // Reset on every update. Only status 7 sets it back to true.
        isServiceInProcess = false
        // Only a successful resource with a status changes the view. Loading and error emissions
        // leave it as it is.
        if (service?.status == Resource.Status.SUCCESS && status != null) {
            // The progress dialog is left open while firstTimeMap is true.
            if (!firstTimeMap)
                dismissProgress()
            when (status) {
                // Statuses 1 and 2 rebuild the screen from scratch: the back stack and the map are
                // cleared before the waiting or prepaid fragment is shown.
                1, 2 -> {
                    clearStack()
                    modelView.setModeSelection(15)
                    mMap?.clear()
                    val address = modelView.serviceApplication.originDirection
                    setToolbarTextAppoinmentPoint(address?.name, View.VISIBLE)
                    // Prepaid services get the prepaid fragment, which also receives whether
                    // payment is possible now.
                    if (service.data!!.prepaid)
                        updatePrepaidFragment(status, service.data!!.canBePaid)
                    else
                        updateWaitingFragment(status)
                }
                3, 6 -> {
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street, View.VISIBLE)
                    setRouteToTaxi()
                    updateServiceInProcessFragment(status)
                }
                7 -> {
                    isServiceInProcess = true
                    modelView.setModeSelection(16)
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street, View.GONE)
                    // The last location is requested on this status only when
                    // isFirstTimeServiceInCourse is set.
                    if (isFirstTimeServiceInCourse) {
                        getLastLocation()
                    }
                    updateServiceInProcessFragment(status)
                }
                8 -> {
                    // The map is cleared and its padding reset before the finished view is shown.
                    mMap?.clear()
                    setPaddingMap(false)
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street, View.GONE)
                    updateServiceFinished(8, service.data!!.canBePaid)
                    modelView.setModeSelection(19)
                }
                9 -> {
                    // The no-taxi dialog is skipped while a retry is running. A null value counts
                    // as not retrying.
                    if (modelView.isRetry.value != true) {
                        updateViewServiceRetry(service.data!!.showIncentivatorMessage, false)
                    }
                }
                4, 5 -> {
                    updateViewServiceInterrupted(status)
                }
                10, 11, 12 -> {
                    setPaddingMap(false)
                    modelView.setModeSelection(18)
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street, View.VISIBLE)
                    updateServiceInProcessFragment(status)
                    val taxi = service.data!!.taxi
                    // The map is cleared first, so the taxi marker ends up as the only marker
                    // drawn.
                    mMap?.clear()
                    // The taxi marker is drawn only when the taxi has a non-empty latitude.
                    if (taxi != null && !TextUtils.isEmpty(taxi.latitude)) {
                        addMarkerTaxi(taxi.latitude!!.toDouble(), taxi.longitude!!.toDouble())
                    }
                }
                13 -> {
                    // A prepaid scheduled service that can be paid now goes to the prepaid
                    // fragment. Every other scheduled service shows the schedule dialog, refreshes
                    // the scheduled count and restarts the view.
                    if (service.data!!.prepaid) {
                        if (service.data!!.canBePaid)
                            updatePrepaidFragment(status, service.data!!.canBePaid)
                        else {
                            // The fare line is appended only when a fare exists. The message
                            // reads: schedule text with the date, the time line, the optional fare
                            // line, a blank line, then the menu hint.
                            val fare = if (service.data?.fare != null)
                                "\n${this.getString(R.string.tarifa_schedule)}: ${modelView.getStringFare(service.data!!, 0f)}" else ""
                            val messageScheduledService = "${getString(R.string.main_service_schedule)} ${service.data!!.schedule?.date}\n" +
                                    (getString(R.string.main_service_schedule_time) + ": " + service.data!!.schedule?.time ?: "") + fare + "" +
                                    "\n\n" + getString(R.string.main_schedule_menu_info)
                            UtilsFunction.showDialogAlert(this, getString(R.string.snack_service_schedule), messageScheduledService)
                            getNumScheduled()
                            reStartView()
                        }
                    } else {
                        val fare = if (service.data?.fare != null)
                            "\n${this.getString(R.string.tarifa_schedule)}: ${modelView.getStringFare(service.data!!, 0f)}" else ""
                        val messageScheduledService = "${getString(R.string.main_service_schedule)} ${service.data!!.schedule?.date}\n" +
                                (getString(R.string.main_service_schedule_time) + ": " + service.data!!.schedule?.time ?: "") + fare + "" +
                                "\n\n" + getString(R.string.main_schedule_menu_info)
                        UtilsFunction.showDialogAlert(this, getString(R.string.snack_service_schedule), messageScheduledService)
                        getNumScheduled()
                        reStartView()
                    }
                }
            }
        }
    }

    private fun updateViewServiceRetry(showMessageIncentivator: Boolean, isRetryFromNotification: Boolean) {
        resetViewElements()
        var messageAlert = getString(R.string.alert_no_taxi_info)
        var title = getString(R.string.alert_no_taxi_title)
        if (showMessageIncentivator) {
            messageAlert = getString(R.string.alert_no_taxi_incentivator)
            title = getString(R.string.alert_no_taxi_title_incentivator)
        }
        // The first action restarts the view. The second reopens order-now, or asks the server to
        // retry when the dialog came from a notification.
        UtilsFunction.showDialogAlert(this, title, messageAlert, true, getString(R.string.alert_no_taxi_action_init), getString(R.string.alert_no_taxi_action_retry),
                { reStartView() },
                {
                    if (!isRetryFromNotification) {
                        initOrderNowView()
                    } else {
                        getServiceToRetry()
                    }
                })
    }

    private fun getServiceToRetry() {
        modelView.retryService().observe(this, Observer {
            // The first emission after a notification shows the dialog again, this time in
            // notification mode. The flag is then cleared, so later emissions go straight to the
            // order-now view.
            if (isFirstTimeRetry) {
                val isMessageToIncentivator = it?.data?.showIncentivatorMessage ?: false
                updateViewServiceRetry(isMessageToIncentivator, true)
                isFirstTimeRetry = false
            } else {
                initOrderNowView()
            }
        })
    }


    private fun initOrderNowView() {
        // The map is cleared before the order-now fragment and nearest taxis are drawn, so no
        // service markers remain.
        mMap?.clear()
        initOrderNowFragment()
        updateMapToOrderNowView()
        initTaxisNearest(true)

    }

}
