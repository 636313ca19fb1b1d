package com.fenroLix.view.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.toptoche.searchablespinnerlibrary.SearchableListDialog
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), OnMapReadyCallback, SelectionOriginDestinationFragment.OnSelectionDirectionFragment,
        OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason, OnViewHasChanged,
    ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated,
        GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener,
    GoogleMap.OnMapClickListener {

    private val TAG_FRAGMENTSELECTADDRESSTAG = ""
    private var bottomSheetDialogFragment: SelectionOriginDestinationFragment? = null
    /**
     * These values only tell origin and destination markers apart.
     */
    private var MARKER_ORIGIN: Int = 0
    private val MARKER_DESTINATION: Int = 1
    private var orderNowFragment: OrderNowFragment? = null

    internal  lateinit var fusedLocationClient: FusedLocationProviderClient
    private var mLocationRequest: LocationRequest? = null
    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
    private val REQUEST_LOCATION = 0

    private var firstTimeMap: Boolean = false
    private var mapFragment: SupportMapFragment? = null
    internal var mMap: GoogleMap? = null
    private var locationCallback: LocationCallback? = null
    private var mRequestingLocationUpdates: Boolean = false
    internal var mLastKnownLocation: Location? = null
    private var isnetworkErrorShown = false
    private var isLocationErrorShown= false
    internal lateinit var modelView: MainModelView

    private var markerAddressDestinationSelected: Marker? = null
    private var markerAddressOriginSelected: Marker? = null

    internal var isMyLocationSelected = false
    private var isFirstTimeServiceInCourse = false
    private var cancelCreditCard: Boolean = false

    private var searchDialog: SearchableListDialog? = null

    private var isServiceInProcess: Boolean = false

    /**
     * A map tap shows the selection marker and resolves the address of the tapped point.
     */
    override fun onMapClick(latLng: LatLng?) {
        ViewUtils.animateOpen(findViewById<View>(R.id.imageSelectionMarker))
        modelView.refreshAddressByCoordinates(latLng)
    }

    private fun showErrorDialogReStartView(service: Resource<*>?) {
        // While firstTimeMap is still true, the waiting-location progress stays up through an
        // error. onLocationChanged dismisses it when a fix arrives.
        if (!firstTimeMap)
            dismissProgress()

        // The && binds tighter than ||, so this reads as an error whose code is 422 or 401 and
        // which carries a message. These dialogs are shown every time. Every other error except
        // 204 goes to the branch below.
        if ((service != null && service.status == Resource.Status.ERROR) &&
                (service.error != null && service.error.code == 422 || service.error != null && service.error.code == 401) &&
                service.error.message != null) {

            UtilsFunction.showDialogAlert(this@MainActivity, "", service.error.message
                    ?: getString(R.string.error_dialog_title_service))

        } else if (service != null && service.status == Resource.Status.ERROR &&
                (service.error != null && service.error?.code != 204)
                && service.error?.message != null) {
                var errorMessage = service.error.message ?: ""
                // A 500 replaces the server text with the generic network message.
                if (service.error.code == 500) {
                    errorMessage = getString(R.string.error_dialog_networK)
                }
            // Only one generic error dialog is open at a time. The flag is cleared in the dialog's
            // dismiss callback, so repeated failures do not stack alerts.
            if (!isnetworkErrorShown) {
                isnetworkErrorShown = true
                UtilsFunction.showDialogAlert(this@MainActivity, "", errorMessage, false) {
                    isnetworkErrorShown = false }
            }

        }
    }


    override fun onStop() {
        // Only company clients with the search dialog attached get cleanup here. The model
        // callback is removed before the dialog is dismissed.
        if (FenrolixApplication.client != null && FenrolixApplication.client?.isCompany != null &&
                FenrolixApplication.client?.isCompany == true &&
                searchDialog != null && searchDialog!!.isAdded) {
            modelView.removeCallback()
            searchDialog!!.dismiss()
        }
        super.onStop()
    }


    private fun initSelecctionAddressFragment() {

        modelView.setIdLocation("")
        bottomSheetDialogFragment = SelectionOriginDestinationFragment()
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up,
                        R.anim.slide_out_down)
                .replace(com.libercab.alsa.customer.R.id.container_selector, bottomSheetDialogFragment!!, TAG_FRAGMENTSELECTADDRESSTAG)
                .commit()
    }

    override fun onUpdateMarkers(address: Address) {
        if (mMap != null)
            mMap!!.clear()
        initTaxisNearest(false)
        UtilsFunction.hide(findViewById<View>(R.id.imageSelectionMarker))
        // In mode 12 the given address is drawn as origin and the stored destination is redrawn.
        // Mode 13 is the mirror. Both branches first need the map cleared above.
        if (modelView.selectionMode.value != null && modelView.selectionMode.value == 12) {
            addMarkerAddressSelected(address, MARKER_ORIGIN)
            val addresDestination = modelView.searchOptionsModel.addresDestination
            if (addresDestination != null)
                addMarkerAddressSelected(addresDestination, MARKER_DESTINATION)
            moveCameraOriginDestine(address, addresDestination)

        }
        //OnDestine
        if (modelView.selectionMode.value != null && modelView.selectionMode.value == 13) {
            addMarkerAddressSelected(address, MARKER_DESTINATION)
            val addressOrigin = modelView.searchOptionsModel.addressOrigin
            if (addressOrigin != null)
                addMarkerAddressSelected(addressOrigin, MARKER_ORIGIN)
            moveCameraOriginDestine(addressOrigin, address)
        }
            // Cleared so the camera-change listener stops re-geocoding the camera target once
            // markers are placed.
            isMyLocationSelected = false

    }

    private fun addMarkerAddressSelected(address: Address, marker: Int) {

        // A missing coordinate becomes 0.0. A non-numeric string makes parseDouble throw
        // NumberFormatException.
        val latitude = if (address.latitude != null) java.lang.Double.parseDouble(address.latitude!!) else 0.0
        val longitude = if (address.longitude != null) java.lang.Double.parseDouble(address.longitude!!) else 0.0
        val markerOptions = MarkerOptions()
        markerOptions.position(LatLng(latitude, longitude))
        markerOptions.icon(BitmapDescriptorFactory.fromResource(if (marker == MARKER_ORIGIN)
            R.drawable.em_marker_origin
        else R.drawable.em_marker_destination))

        val markerSelected = mMap!!.addMarker(markerOptions)
        if (marker == MARKER_ORIGIN) {
            // At most one marker of each kind exists. The previous one is removed before the new
            // one is stored.
            if (markerAddressOriginSelected != null)
                markerAddressOriginSelected!!.remove()
            markerAddressOriginSelected = markerSelected
        } else {
            if (markerAddressDestinationSelected != null) markerAddressDestinationSelected!!.remove()
            markerAddressDestinationSelected = markerSelected
        }
        findViewById<View>(R.id.containerSearchOptions).visibility = View.VISIBLE
        val model = MainModelView.selectedAddresOptionModelView.value
        // selectedAddresOptionModelView must already hold a value, or the !! throws.
        model!!.isInitialState = false
        model.isOriginFilleSetted = true
        modelView.setselectedAddresOptionModelView(model)
        ViewUtils.setVisibility(this, findViewById<View>(R.id.txtAlertAddressInfo), View.GONE)
        ViewUtils.setVisibility(this, findViewById<View>(R.id.markerImage), View.VISIBLE)
    }

    private fun moveCameraOriginDestine(addressOrigin: Address?, addressDestine: Address?) {
        // With one address missing, the camera centres on the other instead of fitting bounds.
        if (addressOrigin == null || addressDestine == null) {
            moveCameraToAddress(if (addressOrigin == null) addressDestine else addressOrigin)
        } else {
            // build() needs at least one included point. At least one address must carry both
            // coordinates, or there are no bounds to fit.
            val bounds = LatLngBounds.Builder()
            val addressOriginLatitud = if (addressOrigin.latitude != null) java.lang.Double.parseDouble(addressOrigin.latitude!!) else null
            val addressOriginLongitude = if (addressOrigin.longitude != null) java.lang.Double.parseDouble(addressOrigin.longitude!!) else null
            val addressDestineLatitude = if (addressDestine.latitude != null) java.lang.Double.parseDouble(addressDestine.latitude!!) else null
            val addressDestineLongitude = if (addressDestine.longitude != null) java.lang.Double.parseDouble(addressDestine.longitude!!) else null

            if (addressOriginLatitud != null && addressOriginLongitude != null)
                bounds.include(LatLng(addressOriginLatitud, addressOriginLongitude))
            if (addressDestineLatitude != null && addressDestineLongitude != null)
                bounds.include(LatLng(addressDestineLatitude, addressDestineLongitude))

            MapsUtils.moveCamera(if (mapFragment != null) mapFragment?.view else null, mMap, bounds.build())
        }
    }



    /**
     * *
     * Updates the UI elemnts given a location.
     *
     * @param latitude  the latitude of location coordinate
     * @param longitude the longitude of location cooardinate
     */

    private fun updateUILocation(latitude: Double, longitude: Double) {
        if (mLastKnownLocation != null && mMap != null) {
            val position = LatLng(latitude, longitude)
            // The my-location layer is enabled only when both fine and coarse permissions are
            // granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap!!.isMyLocationEnabled = true
            }
            findViewById<FloatingActionButton>(R.id.fab_location).show()
            if (mMap != null) {
                // Zoom 18 is a street-level view of the current position.
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 18f))

            }
        }

    }


    /**
     * *
     * Starts the supportFragmentMap and notifies when supportFragmentMap is ready to use.
     */

    private fun initMap() {
        mapFragment = supportFragmentManager.findFragmentById(com.fenroLix.R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }


    /**
     * Callback of when the supportFragmentMap is ready to use..
     *
     * @param googleMap the google supportFragmentMap
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        // The right padding of 25 px shifts the map's own controls away from the edge.
        mMap!!.setPadding(0, 0, 25, 0)
        mMap!!.setOnCameraChangeListener {
            // Moving the camera cancels the address alert until an origin is set. In my-location
            // mode the flag is switched off and the new camera target is geocoded.
            if (modelView.selectedAddresOptionModelView.value == null ||
                    !modelView.selectedAddresOptionModelView.value!!.isOriginFilleSetted!!) {
                cancelAlertAddress()
            }
            ViewUtils.setVisibility(this@MainActivity, findViewById<View>(R.id.reference_point_layout), View.GONE)
            if (isMyLocationSelected) {
                modelView.setisMyLocationSelected(false)
                modelView.getAddressbyCoordinates(mMap!!.cameraPosition.target)

            }
        }


        // Must run before getLastLocation, which dereferences mLocationRequest and
        // locationCallback with !!. onMapReady therefore builds the request before
        // recoverLastLocation starts updates.
        initLocationUpdates()
        recoverLastLocation()
        initTaxisNearest(false)

        val CHICAGO = LatLng(19.2023331, -96.1988304)
        mMap!!.addMarker(MarkerOptions().position(CHICAGO)
                .title("Marker in Chicago"))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLng(CHICAGO))
        mMap!!.setOnMapClickListener(this@MainActivity)

        mMap!!.setOnMarkerClickListener(this)


    }

    private fun initLocationUpdates() {
        mLocationRequest = LocationRequest.create()
        // Updates arrive about every 10 s, and never faster than every 5 s.
        mLocationRequest!!.interval = TimeUnit.SECONDS.toMillis(10)
        mLocationRequest!!.fastestInterval = TimeUnit.SECONDS.toMillis(5)
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (locationResult == null) {
                    return
                }
                // Fixes are forwarded only when Play Services is available.
                if (PlatformInformation(this@MainActivity).isGooglePlayServicesAvailable) {
                    onLocationChanged(locationResult.lastLocation)
                }
            }
        }
    }
    private fun onLocationChanged(location: Location) {
        mLastKnownLocation = location
        dismissProgress()
        // Only the first fix after firstTimeMap is set moves the camera and geocodes the position.
        // The flag is then cleared, so later fixes only refresh mLastKnownLocation and dismiss the
        // progress. While a service is in process, that first fix is consumed without touching the
        // UI.
        if (firstTimeMap) {
            if (isServiceInProcess) {
            } else {
                updateUILocation(location.latitude, location.longitude)
                ViewUtils.setVisibility(this@MainActivity, findViewById<View>(R.id.appointmentPointText), View.GONE)
                modelView.refreshAddressByCoordinates(LatLng(location.latitude, location.longitude))
            }
            firstTimeMap = false
        }
    }

    /**
     * *
     * Asks to enable location if it is off, requests the location permissions
     * and resumes location updates when they were requested.
     */

    override fun onStart() {
        super.onStart()
        // isLocationErrorShown is never cleared in this class. The settings prompt is shown at
        // most once per activity instance; accepting it opens location settings with request code
        // 70.
        if (!PermissionUtil.isLocationEnabled(baseContext) && !isLocationErrorShown)  {
            isLocationErrorShown = true
            UtilsFunction.showDialogAlert(this@MainActivity, "", getString(R.string.main_activate_location),
                    true) {
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(myIntent, 70)
                    }
        }

        // Permissions are requested on every start until granted. Updates are resumed only if they
        // were already requested.
        if (!PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION)

        } else if (mRequestingLocationUpdates) {
            getLastLocation()
        }

    }

    /**
     * Method to get the   last location
     */
    private fun getLastLocation() {


        if (firstTimeMap && !isServiceInProcess) {
            showProgress(R.string.waiting_location)
        }

        // Looper.myLooper() must be non-null, so this must run on a looper thread such as the main
        // thread. Callbacks are delivered on that looper.
        @SuppressLint("MissingPermission")
        fusedLocationClient.requestLocationUpdates(mLocationRequest!!, locationCallback!!, Looper.myLooper()!!)

    }


    internal fun updatePosition(lat: Double?, lon: Double?) {
        // The search model and the location update receive the same position, and null coordinates
        // are passed through unchanged.
        modelView.searchOptionsModel.position = Position(lat, lon)
        modelView.updateLocations(Position(lat, lon))
    }

    private fun setStatusBar() {
        val decor = window.decorView
        // The content is laid out behind the now transparent status bar.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * resetViewElements runs first so the fragment removals queued by clearStack are committed
     * before the new selection fragment is added.
     */
    private fun reStartView() {
        modelView.setLocator(null)
        resetViewElements()
        modelView.resetModelView()
        isMyLocationSelected = true
        initSelecctionAddressFragment()
    }

    private fun resetViewElements() {
        isServiceInProcess = false
        isFirstTimeServiceInCourse = true
        setToolbarIconsVisivility(true, false)
        ViewUtils.setvisibilityFadeInOut(baseContext, findViewById<TextView>(R.id.appointmentPointText), View.GONE)


        setToolbarIconsVisivility(true, false)
        findViewById<View>(R.id.lyTaxiSelected).visibility = View.GONE
        if (mMap != null) {
            mMap!!.clear()
        }
        // The markers were already wiped by clear(). Nulling the fields stops
        // addMarkerAddressSelected from removing stale handles.
        markerAddressDestinationSelected = null
        markerAddressOriginSelected = null
        clearStack()

        findViewById<TextView>(R.id.appointmentPointText).visibility = View.GONE


    }

    private fun clearStack() {
        //Here we are clearing back stack fragment entries
        val backStackEntry = supportFragmentManager.backStackEntryCount

        // The entry count is read once, then popped immediately one at a time. The loop therefore
        // runs exactly that many pops, however the count changes meanwhile.
        if (backStackEntry > 0) {
            for (i in 0 until backStackEntry) {
                supportFragmentManager.popBackStackImmediate()
            }
        }

        //Here we are removing all the fragment that are shown here
        if (supportFragmentManager != null && supportFragmentManager.fragments != null && supportFragmentManager.fragments.size > 0) {
            for (i in supportFragmentManager.fragments.indices) {
                val mFragment = supportFragmentManager.fragments[i]
                // The map fragment is kept so mMap and its listeners stay valid after a reset.
                if (mFragment != null && mFragment !is SupportMapFragment) {
                    supportFragmentManager.beginTransaction().remove(mFragment).commit()
                }
            }
        }

    }



    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // The grouping dialog is shown while the order-now screen is active or after a cancelled credit card
        if ((orderNowFragment?.isVisible == true && orderNowFragment?.isResumed == true) || cancelCreditCard) {
            cancelCreditCard = false
            val transaction = supportFragmentManager.beginTransaction()
            val dialog = AgrupationListDialogFragment()
            // setBack is set on the class, not on this dialog instance.
            AgrupationListDialogFragment.setBack(true)
            dialog.setMListener(object : AgrupationListDialogFragment.OnAgrupationSelectedListener {

                override fun onAgrupationClicked() {
                    onConfirmAddress()
                }

                override fun onBack() {
                    // The in-process service is cleared before the view is rebuilt.
                    modelView.serviceInProcess?.value = null
                    reStartView()

                }
            })
            dialog.show(transaction, "dialog_o")

        } else if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            // In selection mode 15 the system back action is ignored.
            if (modelView.selectionMode.value == null ||
                    modelView.selectionMode.value != 15) {
                super.onBackPressed()
            }
        }

    }
}
