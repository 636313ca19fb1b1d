/*
 * Lets the user pick an origin or a destination by panning a map, then hands the edited search
 * model back to the caller. onCreate copies the model from the intent into the view model,
 * inflates the layout, requests the map asynchronously, and sets up the observers, the location
 * request and the location callback. onMapReady then centres the camera on the saved address and
 * draws a marker for the other end of the route. Each time the camera settles, updatePosition
 * writes the camera target into the model and the view model, whose LiveData refresh the origin
 * and destination labels. A one-shot location fix started in onStart can recentre the map, and
 * isMyLocationSelected labels the move that follows it.
 */
package com.fenroLix.view.searchAddressInMap

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_DESTINATION
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class SelectionAddressInMapActivity : AppCompatActivity(), OnMapReadyCallback {

    private var mapFragment: SupportMapFragment? = null
    /**
     * Stays null until onMapReady, and every use goes through a safe call, so map work requested
     * earlier is silently skipped.
     */
    internal var mMap: GoogleMap? = null
    /**
     * Filled by the update callback or by the location button's lastLocation query. The button
     * falls back to it when the permission check fails.
     */
    internal var mLastKnownLocation: Location? = null
    /**
     * Assigned in createLocationRequest during onCreate. onStart relies on that, since onCreate
     * always runs first.
     */
    internal lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Built in init. onStart dereferences this and mLocationRequest with !!, so both must exist
     * before the first onStart.
     */
    private var locationCallback: LocationCallback? = null
    private var mLocationRequest: LocationRequest? = null
    private lateinit var modelView: SelectionAddressInMapModelView
    /**
     * 100 ms between updates, and the fastest interval is half of that, 50 ms. In practice only
     * the first result is used, because the callback unregisters itself.
     */
    private val UPDATEINTERVALINMILLISECONDS = 100L
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATEINTERVALINMILLISECONDS / 2

    /**
     * Set just before a camera move caused by a location fix. The next camera-idle event shows the
     * current-location label and clears the flag, so only that one move is labelled this way.
     */
    internal var isMyLocationSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(SelectionAddressInMapModelView::class.java)

        // If the extra is missing or of another type, the model stays null. Every mode comparison
        // below is then false, and setAddress takes its origin branch.
        if (intent.extras != null) {
            modelView.searchOptionsModel =
                intent.getParcelableExtra("SEARCHMODEL_EXTRA")
        }

        // Must come before initMap and init, which look up the map fragment and views in this
        // layout.
        setContentView(R.layout.activity_selection_address_in_map)

        initMap()
        init()
    }

    override fun onStart() {
        super.onStart()
        // Returns only when neither fine nor coarse permission is granted, so coarse alone is
        // enough to start updates here.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The callback removes itself after the first result, so each onStart asks for a new
        // single fix. Looper.myLooper() is the main looper here, so results arrive on the UI
        // thread.
        fusedLocationClient.requestLocationUpdates(
            mLocationRequest!!,
            locationCallback!!,
            Looper.myLooper()!!
        )
    }

    private fun initMap() {

        // The safe cast yields null if the fragment is missing or of another type. In that case
        // getMapAsync is never called and onMapReady never runs.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    private fun init() {
        initToolbar()
        setStatusBar()
        // Both observers use the activity as lifecycle owner, so they stop when it is destroyed.
        updateOriginDirection()
        updateDestinationDirection()

        UtilsFunction.hide(findViewById(R.id.confirmDestinationMandatory))
        UtilsFunction.hide(findViewById(R.id.relatedAgrupationRecycler))
        UtilsFunction.hide(findViewById(R.id.textview_title_agrupations))


        //Location provider request
        createLocationRequest()
        createLocationCallback()
        // The same button is relabelled and given a listener that returns the model. That model
        // was mutated in place by updatePosition after each pan.
        findViewById<Button>(R.id.confirmDirectionButtom).setText(R.string.dialog_button_acept)
        findViewById<Button>(R.id.confirmDirectionButtom).setOnClickListener(View.OnClickListener {

            val returnIntent = Intent()
            returnIntent.putExtra(
                "SEARCHMODEL_EXTRA",
                modelView.searchOptionsModel
            )
            // The caller has to match result code 700 to read the returned model.
            setResult(700, returnIntent)
            finish()
        })
    }

    private fun setAddress() {
        // Mode 12 selects the origin, mode 13 the destination
        if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_DESTINATION) {
            val color = ContextCompat.getColor(
                baseContext,
                R.color.colorSecondary
            )
            findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)

            UtilsFunction.hide(findViewById<View>(R.id.layoutOrigin))
            UtilsFunction.hide(findViewById<View>(R.id.favoriteDestinationButton))

            findViewById<TextView>(R.id.textMarker).text = getString(R.string.map_marker_detination)

            val addres =
                modelView.searchOptionsModel?.addresDestination
                    ?: modelView.searchOptionsModel?.addressOrigin

            // The camera moves only when the chosen address has both coordinates. Otherwise it
            // stays wherever the map first showed until a location fix arrives.
            if (addres?.latitude != null && addres.longitude != null)
                mMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            addres.latitude.toDouble(),
                            addres.longitude.toDouble()
                        ), 17f
                    )
                )

        } else {
            val color = ContextCompat.getColor(
                baseContext,
                R.color.colorPrimary
            )

            findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)

            UtilsFunction.hide(findViewById<View>(R.id.layoutDestination))
            UtilsFunction.hide(findViewById<View>(R.id.favoriteOriginnButton))

            findViewById<TextView>(R.id.textMarker).text = getString(R.string.map_marker_origin)

            // Mirrors the destination branch: the origin is preferred, and the destination is the
            // fallback.
            val addres =
                modelView.searchOptionsModel?.addressOrigin
                    ?: modelView.searchOptionsModel?.addresDestination

            if (addres?.latitude != null && addres.longitude != null)
                mMap?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            addres.latitude.toDouble(),
                            addres.longitude.toDouble()
                        ), 17f
                    )
                )
        }

    }

    private fun initToolbar() {
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_arrow_back)
    }


    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setStatusBar() {
        // Draws the layout behind the status bar and makes the bar transparent, so the map fills
        // the screen.
        this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onMapReady(googleMap: GoogleMap) {

        // Moves the compass clear of the app bar that overlays the top of the map.
        if (mapFragment != null) {
            UtilsFunction.setPaddingCompass(mapFragment?.view, findViewById<AppBarLayout>(R.id.appBarLayout))
        }

        mMap = googleMap
        // The built-in my-location button is disabled because the fab_location button handles
        // recentring.
        mMap?.uiSettings?.isMyLocationButtonEnabled = false
        mMap?.uiSettings?.isMapToolbarEnabled = false
        mMap?.uiSettings?.isZoomControlsEnabled = false

        // Both calls need mMap, so they can only run here, once the map exists.
        setAddress()
        addMarkerAddressSelected()

        // Fires after every pan, zoom or programmatic move. Only the two known modes record the
        // camera target as the chosen position.
        mMap?.setOnCameraIdleListener {


            if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_DESTINATION ||
                modelView.searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN
            ) {

                updatePosition(
                    mMap?.cameraPosition?.target?.latitude,
                    mMap?.cameraPosition?.target?.longitude
                )
            }
        }

        findViewById<FloatingActionButton>(R.id.fab_location).setOnClickListener {

            // Unlike onStart, this requires both fine and coarse permission. Otherwise it falls
            // back to the fix cached by the update callback.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The flag is set even when lastLocation delivers null and the camera does not
                // move. In that case the next pan shows the current-location label.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        mLastKnownLocation = location
                        isMyLocationSelected = true;

                        if (location != null) {
                            mMap?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        location.latitude,
                                        location.longitude
                                    ), 17f
                                )
                            )
                        }
                    }

            } else {

                val lat = mLastKnownLocation?.latitude

                val lng = mLastKnownLocation?.longitude

                if (lat != null && lng != null) {
                    isMyLocationSelected = true;
                    // Animates from the cached fix. If no fix has arrived yet, the click does
                    // nothing.
                    mMap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(lat, lng),
                            17f
                        )
                    )
                }
            }

        }
    }


    /**
     * Creates the client and the request. Both must exist before onStart registers for updates.
     */
    private fun createLocationRequest() {

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        mLocationRequest = LocationRequest.create()
        mLocationRequest?.interval = UPDATEINTERVALINMILLISECONDS
        mLocationRequest?.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        // High accuracy asks for the most precise fix the device can give, typically GPS.
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            // Handles only the first result, because it unregisters at the end.
            override fun onLocationResult(locationResult: LocationResult) {

                mLastKnownLocation = locationResult.lastLocation

                if (ActivityCompat.checkSelfPermission(
                        this@SelectionAddressInMapActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                        this@SelectionAddressInMapActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Shows the blue my-location dot, but only when both permissions are granted.
                    mMap?.isMyLocationEnabled = true
                }


                // The location button appears only after a first fix has arrived.
                findViewById<FloatingActionButton>(R.id.fab_location).show()

                val latitud = mLastKnownLocation?.latitude

                val longitud = mLastKnownLocation?.longitude

                // Picks origin, then destination, regardless of mode.
                val address = modelView.searchOptionsModel?.addressOrigin
                    ?: modelView.searchOptionsModel?.addresDestination

                // The map recentres on the fix only when the chosen address has no latitude. For
                // example, a null origin and a destination with a null latitude lets the fix win,
                // while an origin with coordinates keeps the camera on it.
                if (latitud != null && longitud != null && address?.latitude == null) {
                    isMyLocationSelected = true;
                    mMap?.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(latitud, longitud),
                            17f
                        )
                    )
                }

                // Stops updates after this single result, so location tracking is one-shot per
                // onStart.
                fusedLocationClient.removeLocationUpdates(locationCallback!!)
            }

        }
    }


    /**
     * Called on camera idle with the camera target. The arguments are null only if mMap is null.
     */
    private fun updatePosition(latitud: Double?, longitud: Double?) {
        when (modelView.searchOptionsModel?.modeSelection) {
            SELECIONMODE_ORIGIN -> {
                val text = findViewById<TextView>(R.id.textMarker)
                // Shows the current-location label only for the idle event right after a
                // location-driven move. Manual pans show the origin or destination label.
                text.text = if (isMyLocationSelected) {
                    getString(R.string.current_location)
                } else {
                    getString(R.string.map_marker_origin)
                }
            }

            SELECIONMODE_DESTINATION -> {
                val text = findViewById<TextView>(R.id.textMarker)
                text.text = if (isMyLocationSelected) {
                    getString(R.string.current_location)
                } else {
                    getString(R.string.map_marker_detination)
                }
            }
        }

        // Cleared for every call, so a later manual pan reverts to the origin or destination
        // label.
        isMyLocationSelected = false
        // Writes the position into the model that is returned to the caller, then passes a
        // separate Position with the same values to the view model.
        modelView.searchOptionsModel?.position = Position(latitud, longitud)
        modelView.updateLocations(Position(latitud, longitud))

    }

    private fun updateOriginDirection() {

        // The label prefers the address name over the street. If both are empty, the old text
        // stays while the icon still switches to the pin.
        modelView.getAddressOrigin().observe(this, Observer { returnData ->

            val address = returnData?.data
            val advicesOrigin = findViewById<TextView>(R.id.originDirecctionTextView)

            // Clears any error shown on the origin label before each update.
            advicesOrigin.error = null

            if (returnData?.status == Resource.Status.SUCCESS && address != null) {

                if (!TextUtils.isEmpty(address.name)) {
                    findViewById<TextView>(R.id.originDirecctionTextView).text = address.name

                } else if (!TextUtils.isEmpty(address.street)) {
                    findViewById<TextView>(R.id.originDirecctionTextView).text = address.street

                }
                findViewById<ImageView>(R.id.imgSearchOrigin).setImageResource(
                    R.drawable.ic_person_pin_circle_black_24dp
                )

            } else {
                findViewById<TextView>(R.id.originDirecctionTextView).text = ""
                findViewById<ImageView>(R.id.imgSearchOrigin).setImageResource(
                    R.drawable.ic_search_24dp
                )
            }
        })
    }

    private fun updateDestinationDirection() {

        // Same rules as the origin observer, except that no error state is cleared here.
        modelView.getAddressDestination().observe(this, Observer { returnData ->

            val address = returnData?.data

            if (returnData?.status == Resource.Status.SUCCESS && address != null) {

                if (!TextUtils.isEmpty(address.name)) {
                    findViewById<TextView>(R.id.destinationDirecctionTextView).text = address.name

                } else if (!TextUtils.isEmpty(address.street)) {
                    findViewById<TextView>(R.id.destinationDirecctionTextView).text =
                        address.street

                }
                findViewById<ImageView>(R.id.imgSearchDestination).setImageResource(
                    R.drawable.ic_person_pin_circle_black_24dp
                )

            } else {
                findViewById<TextView>(R.id.destinationDirecctionTextView).text = ""
                findViewById<ImageView>(R.id.imgSearchDestination).setImageResource(
                    R.drawable.ic_search_24dp
                )
            }
        })
    }

    /**
     * Draws a marker for the end of the route that is not being edited.
     */
    private fun addMarkerAddressSelected() {

        // Marks the opposite end of the route: the origin while choosing the destination (13) and vice versa
        val address =
            if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_DESTINATION) {
                modelView.searchOptionsModel?.addressOrigin
            } else {
                modelView.searchOptionsModel?.addresDestination
            }

        // Inflated with no parent. The view is only used to build a bitmap icon through
        // ViewUtils.getIconFactory.
        val marker = layoutInflater.inflate(R.layout.marker_route, null)
        val imageBackground = marker.findViewById<ImageView>(R.id.backgroundMarker3)
        val text = marker.findViewById<TextView>(com.hbb20.R.id.text)

        // Uses "street, number" when a street exists; for example, street Main and number 5 gives
        // "Main, 5". Otherwise it uses the name. With neither, or with no address, it shows the
        // generic label for the opposite end.
        text.text = if (address != null) {
            if (!TextUtils.isEmpty(address.street)) {
                "${address.street}, ${address.number}"
            } else {
                address.name ?: if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN) {
                    getString(R.string.map_marker_detination)
                } else {
                    getString(R.string.map_marker_origin)
                }
            }
        } else {
            if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN) {
                getString(R.string.map_marker_detination)
            } else {
                getString(R.string.map_marker_origin)
            }
        }

        // Secondary colour when picking the origin, because the marker then shows the destination.
        // This matches setAddress, which tints the destination marker secondary. Any other mode
        // gets the primary colour.
        val colorSelected = if (modelView.searchOptionsModel?.modeSelection == SELECIONMODE_ORIGIN) {
            ContextCompat.getColor(
                baseContext,
                R.color.colorSecondary
            )
        } else {
            ContextCompat.getColor(
                baseContext,
                R.color.colorPrimary
            )
        }
        imageBackground.setColorFilter(colorSelected)

        val icon = ViewUtils.getIconFactory(this, marker)
        var mark: Marker? = null
        val latitude = address?.latitude?.toDouble()
        val longitude = address?.longitude?.toDouble()

        // The marker is added only when the opposite address has both coordinates. Otherwise mark
        // stays null and the icon step below is skipped.
        if (latitude != null && longitude != null)
            mark = mMap?.addMarker(
                MarkerOptions().position(LatLng(latitude, longitude)).draggable(true)
                    .anchor(icon.anchorU, icon.anchorV)
            )

        // The icon is applied after the marker is added, using the anchor taken from the same icon
        // factory.
        mark?.setIcon(BitmapDescriptorFactory.fromBitmap(icon.makeIcon()))
    }

}
