package com.fenroLix.view.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.maps.android.ui.IconGenerator

class MainActivity : AppCompatActivity(), OnMapReadyCallback,
    SelectionOriginDestinationFragment.OnSelectionDirectionFragment, OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason,
    OnViewHasChanged, ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated, GoogleMap.OnMarkerClickListener,
    InfoTaxiFragment.OnTaxiInfoListener, GoogleMap.OnMapClickListener {

    private lateinit var modelView: MainModelView

    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null

    private var orderNowFragment: OrderNowFragment? = null
    private var firstTimeMap = false
    private var bottomSheetDialogFragment: SelectionOriginDestinationFragment? = null
    private var isAddressFromSearch: Boolean = false
    private var isFirstTime: Boolean = false
    private var showTapTarget: Boolean = false
    private var MARKER_ORIGIN: Int = 1
    private val MARKER_DESTINATION: Int = 2

    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private val ACTIVITY_RESULT_LOGIN = 600
    private val ACTIVITY_RESULT_USER_IS_UPDATED = 65
    private val REQUEST_CODE_FRAGMENT_SEARCH_DIRECTION = 85
    private val ACTIVITY_RESULT_PROFILE = 70
    private val ACTIVITY_RESULT_OPEN_SERVICE = 500
    private val CODE_FOR_SEARCH_ADDRESS = 700
    private val VIEW_CARDS_ACTIVITY_CODE = 800


    private var orderNow = false


    override fun onButtonOrderNow() {
        isFirstTime = false
        orderNow = true
        val client = FenrolixApplication.client
        // Company clients skip the check for a service in progress and order at once.
        if (client != null && client.isCompany) {
            orderNow = false
            orderNow()
        } else {
            // Registered on every press. Clearing the orderNow flag before calling orderNow() lets
            // only the first non-empty, non-success emission start an order. A success emission
            // resumes the service in progress instead.
            modelView.service.observe(this, Observer {

                if (it?.status == Resource.Status.SUCCESS) {
                    getServiceInProgress()
                } else if (it?.status != Resource.Status.EMPTY) {
                    if (orderNow) {
                        orderNow = false
                        orderNow()
                    }
                }
            })
        }
    }

    override fun onCancelationClicked(cancelation: Extra) {
        modelView.cancelingService()
        updateWaitingFragment(15) //cancel
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Search results are used only when the screen was not cancelled. The profile, user-update
        // and login codes below run whatever the result code.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == CODE_FOR_SEARCH_ADDRESS) {
                if (data != null && data.hasExtra("SEARCHMODEL_EXTRA")) {
                    var searchAddressModel = data.getParcelableExtra("SEARCHMODEL_EXTRA") as SearchAddressModel
                    modelView.searchOptionsModel = searchAddressModel
                    bottomSheetDialogFragment?.updateUiFromSearch()
                }
            }
            if (requestCode == REQUEST_CODE_FRAGMENT_SEARCH_DIRECTION) {
                if (data != null && data.hasExtra("SEARCHMODEL_EXTRA")) {
                    isAddressFromSearch = true
                    var searchAddressModel = data.getParcelableExtra("SEARCHMODEL_EXTRA") as SearchAddressModel
                    var isOpenInMap = data.getBooleanExtra("SEARCHMODEL_EXTRA_IN_MAP", false)
                    modelView.searchOptionsModel = searchAddressModel
                    bottomSheetDialogFragment?.updateUiFromSearch()
                    if (isOpenInMap) {
                        openSearchAddressInMapActivity()
                    }
                    // Mode 13 moves the camera to the destination and mode 12 to the origin. Any
                    // other mode, or a null address, leaves the camera where it is.
                    if (searchAddressModel.modeSelection == 13) {
                        if (searchAddressModel.addresDestination != null)
                            moveCameraToAddress(searchAddressModel.addresDestination)
                    } else if (searchAddressModel.modeSelection == 12) {
                        if (searchAddressModel.addressOrigin != null)
                            moveCameraToAddress(searchAddressModel.addressOrigin)
                    }
                }
            }
        }
        /*Usuario General*/
        if (requestCode == ACTIVITY_RESULT_USER_IS_UPDATED) {
            updateProfile()

        } else if (requestCode == ACTIVITY_RESULT_PROFILE) {
            this.firstTimeMap = true
            if (PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
                getLastLocation()
            }
        }

        /*Logare*/
        if (requestCode == ACTIVITY_RESULT_LOGIN) {
            // Logout runs before updateUser(), so the user info and the service query are
            // refreshed after it.
            if (data != null && data.getBooleanExtra("logout", false)) {
                onLogout()
            }
            updateUser()
        }

        /*Cuando se programa un nuevo servicio**/
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_OPEN_SERVICE) {
            if (data != null) {
                val action = data.getStringExtra("ACTION")
                if (action == "newScheduled") {
                    val message = getString(R.string.message_new_scheduled)
                    UtilsFunction.showDialogAlert(this, "", message)
                    showTapTarget = true
                } else if (action == "serviceInProgress") {
                    // A service returned by the activity is wrapped as a successful resource so it
                    // goes through the same getService() path as a fetched one. Without it, the
                    // service in progress is queried again.
                    val service = data.getParcelableExtra("SERVICE") as Service?
                    if (service != null) {
                        val serviceResource: MutableLiveData<Resource<Service>> = MutableLiveData()
                        serviceResource.setValue(Resource.success(service))
                        getService(serviceResource)
                    } else {
                        getServiceInProgress()
                    }
                }
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == VIEW_CARDS_ACTIVITY_CODE) {
            checkAddCreditCard()
        }

        // The superclass gets the result last, after every request code here has been handled.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateUser() {
        setInfoUser()
        modelView.removeCallback()
        getServiceInProgress()
    }

    private fun initOrderNowFragment() {

        // A fragment left under the tag is removed and replaced by a new instance, so the new one
        // always gets the current showTapTarget value.
        orderNowFragment = supportFragmentManager.findFragmentByTag("ORDER_NOW") as OrderNowFragment?
        if (orderNowFragment == null) {
            orderNowFragment = OrderNowFragment()
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(orderNowFragment!!).commit()
            orderNowFragment = OrderNowFragment()
        }
        orderNowFragment?.showTapTarget = showTapTarget
        // The tap target is shown at most once per request that set it.
        showTapTarget = false
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
        transaction.replace(com.libercab.alsa.customer.R.id.container_selector, orderNowFragment!!, "ORDER_NOW").commit()
    }


    /**
     * Bottom and top padding are set before the bounds are applied, so both markers fit between
     * the app bar and the selector container. Padding is reset to zero afterwards.
     */
    private fun setRouteView() {
        setPaddingMap(true)
        val builder = LatLngBounds.Builder()
        val addressDestination = modelView.addresDestinationDecode.value
        var latDestination = addressDestination?.data?.latitude
        var lngDestnation = addressDestination?.data?.longitude
        if (!latDestination.isNullOrEmpty() && !lngDestnation.isNullOrEmpty()) {
            val latValue = latDestination.toDouble()
            val lngValue = lngDestnation.toDouble()
            addMarkerRouteAddress(latValue, lngValue, MARKER_DESTINATION)
            builder.include(LatLng(latValue, lngValue))
        }
        val addressOrigin = modelView.addresOriginDecode.value
        // The destination variables are reused for the origin.
        latDestination = addressOrigin?.data?.latitude
        lngDestnation = addressOrigin?.data?.longitude
        if (!latDestination.isNullOrEmpty() && !lngDestnation.isNullOrEmpty()) {
            val latValue = latDestination.toDouble()
            val lngValue = lngDestnation.toDouble()
            addMarkerRouteAddress(latValue, lngValue, MARKER_ORIGIN)
            builder.include(LatLng(latValue, lngValue))
        }
        modelView.modeSelection = 14
        val view = this.mapFragment?.view
        // At least one address must have coordinates, because LatLngBounds.Builder.build() throws
        // when no point was included.
        val bounds = builder.build()
        MapsUtils.moveCamera(view, mMap, bounds)
        setPaddingMap(false)
    }

    private fun setPaddingMap(hasPaddingBotton: Boolean) {
        var sizeFragment = 0
        var sizeAppBar = 0
        if (hasPaddingBotton) {
            val fragment = findViewById<FrameLayout>(R.id.container_selector)
            // Adds a 40 px margin to each measured height. For example, a 300 px container and a
            // 150 px app bar give a bottom padding of 340 and a top padding of 190.
            sizeFragment = fragment.height + 40
            val appbar = findViewById<AppBarLayout>(R.id.appBarLayout)
            sizeAppBar = appbar.height + 40
        }
        // With hasPaddingBotton false, all padding is zero.
        mMap?.setPadding(0, sizeAppBar, 0, sizeFragment)
    }

    private fun addMarkerClient(latDestination: Double?, lngDestnation: Double?) {
        val markerClient = layoutInflater.inflate(R.layout.marker_client, null)
        val mark = markerClient.findViewById<ImageView>(com.libercab.alsa.customer.R.id.backgroundMarker)
        val text = markerClient.findViewById<TextView>(com.libercab.alsa.customer.R.id.textMarker)
        val txt = modelView.serviceInProcess?.value?.data?.timeAndDistances?.toPassenger?.time
        val status = modelView.serviceInProcess?.value?.data?.rawStatus
        // Status 7: the time to the passenger is not shown on the marker
        if (txt != null && status != 7) {
            text.text = txt
        } else {
            if (status == 7) {
                mark.setColorFilter(ContextCompat.getColor(baseContext, R.color.colorSecondary))
                val travel = modelView.serviceInProcess?.value?.data?.timeAndDistances?.travel?.time
                text.visibility = View.GONE
            } else {
                text.visibility = View.GONE
            }
        }
        addMarkerToMapView(latDestination, lngDestnation, ViewUtils.getIconFactory(this, markerClient))
    }

    private fun addMarkerTaxi(latDestination: Double?, lngDestnation: Double?): Marker? {
        val markerTaxi = layoutInflater.inflate(R.layout.marker_taxi, null)
        return addMarkerToMapView(latDestination, lngDestnation, ViewUtils.getIconFactory(this, markerTaxi))
    }

    /**
     * Returns null when either coordinate is null or the map is not ready. The anchor comes from
     * the IconGenerator, so the bitmap lines up with the position.
     */
    private fun addMarkerToMapView(latDestination: Double?, lngDestnation: Double?, markerTaxi: IconGenerator): Marker? {

        var marker: Marker? = null

        if (latDestination != null && lngDestnation != null) {
            marker = mMap?.addMarker(MarkerOptions()
                .position(LatLng(latDestination, lngDestnation))
                .anchor(markerTaxi.anchorU, markerTaxi.anchorV))
            // The icon is set on the marker after it has been added.
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(markerTaxi.makeIcon()))
        }
        return marker
    }
}
