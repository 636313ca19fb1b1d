package com.fenroLix.view.main

import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.fenroLix.BuildConfig
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.fenroLix.view.wallet.WalletActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.tasks.OnCompleteListener
import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), OnMapReadyCallback,
    SelectionOriginDestinationFragment.OnSelectionDirectionFragment,
    OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason,
    OnViewHasChanged, ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated,
    GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener, GoogleMap.OnMapClickListener {

    private val UPDATEINTERVALINMILLISECONDS: Long
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS: Long

    private var MARKER_ORIGIN: Int
    private val MARKER_DESTINATION: Int
    var mMap: GoogleMap? = null
    private var mLocationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null
    var mLastKnownLocation: Location? = null

    private var mRequestingLocationUpdates: Boolean = false

    var isMyLocationSelected: Boolean = false
    lateinit var modelView: MainModelView
    lateinit var fusedLocationClient: FusedLocationProviderClient

    private var isServiceInProcess: Boolean = false
    /**
     * When true, the next fix refreshes the taxi position even if fewer than 3 seconds have
     * passed.
     */
    private var isFirstTimeServiceInCourse: Boolean = false
    /**
     * Time of the last taxi position refresh; the 3-second throttle in setLocationCallback is
     * measured against it.
     */
    private var dateLastLocation: Date



    private fun initToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<ImageButton>(R.id.buttonCancelTaxi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var taxi = modelView.taxi
                // Only clears the selection and hides the panel when a taxi is actually selected.
                if (taxi?.value != null) {
                    modelView.setTaxiSelected(null)
                    findViewById<View>(R.id.lyTaxiSelected).visibility = View.GONE
                }
            }
        })
        findViewById<ImageButton>(R.id.nav_wallet).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var intent:Intent = Intent(this@MainActivity, WalletActivity::class.java)
                // The wallet screen receives the model's location id under the "LOCATION" extra.
                intent.putExtra("LOCATION", modelView.idLocation)
                startActivity(intent)
            }
        })

    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create().apply {
            interval = UPDATEINTERVALINMILLISECONDS
            fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
            // High accuracy is requested, within the interval bounds set above.
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Store the fix before routing, because setLocationCallback reads
                // mLastKnownLocation rather than the result.
                mLastKnownLocation = locationResult.lastLocation
                setLocationCallback()
            }
        }
    }

    private var firstTimeMap = false

    private fun setLocationCallback(){
        // A latitude of exactly 0.0 is treated as no usable fix yet and is ignored, as is a null
        // location.
        if (mLastKnownLocation != null && mLastKnownLocation!!.latitude != 0.0) {
            if (isServiceInProcess) {
                // The elapsed time is truncated to whole seconds, so 2999 ms gives 2 and the
                // refresh is skipped, while 3000 ms gives 3 and it runs.
                var diff = System.currentTimeMillis() - dateLastLocation.time
                var sec = TimeUnit.MILLISECONDS.toSeconds(diff)

                // Refresh the taxi position at most every 3 seconds, except the first time
                if (sec >= 3 || isFirstTimeServiceInCourse) {
                    // Clear the first-time flag and restamp the time before updating, so the next
                    // fix is measured from this refresh.
                    isFirstTimeServiceInCourse = false
                    dateLastLocation = Date()
                    modelView.updateArrayTaxiPosition(mLastKnownLocation!!)
                    setMarkerTaxiDestination()
                }
            } else if (firstTimeMap) {
                isMyLocationSelected = true

                moveMapFirstTime(mLastKnownLocation!!.latitude.toString(), mLastKnownLocation!!.longitude.toString())
                updatePosition(mLastKnownLocation?.latitude , mLastKnownLocation?.longitude )
                updateUILocation(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude)

                // Updates stop after the first fix is applied, so later fixes never move the
                // camera or marker again.
                stopLocationUpdates()
            }
        }
    }

    private fun moveMapFirstTime (latitude: String, longitude:String){

        val address = Address(
            getString(R.string.current_location),
            latitude = latitude,
            longitude = longitude
        )
        val mode = modelView.getSelectionMode().value
        UtilsFunction.hide(findViewById<View>(R.id.imageSelectionMarker))
        // Mode 12 places the origin marker; any other mode, including a null one, places the
        // destination marker.
        addMarkerAddressSelected(address, if (mode != 12) MARKER_DESTINATION else MARKER_ORIGIN)
        moveCameraToAddress(address, false)
        dismissProgress()
    }

    private fun stopLocationUpdates() {
        // Throws if createLocationCallback has not run. The requesting flag is cleared only once
        // removal completes, not when it is asked for.
        fusedLocationClient.removeLocationUpdates(locationCallback!!).addOnCompleteListener(this, OnCompleteListener {
            mRequestingLocationUpdates = false
        })
    }

    private fun initMarkerPosition() {
        // Null selection modes are ignored, so the marker keeps its last state.
        modelView.getSelectionMode().observe(this, Observer { value ->
            if (value != null) {
                updateSelectorMarker(value)
            }
        })
    }

    private fun updateSelectorMarker(selectionMode: Int) {
        // The progress bar is hidden for every mode; only mode 17 shows it again.
        findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
        when (selectionMode) {
            // Selecting the origin
            12 -> {
                mMap?.uiSettings?.setAllGesturesEnabled(true)
                var color = ContextCompat.getColor(baseContext, R.color.colorPrimary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.map_marker_origin))
                findViewById<TextView>(R.id.textMarker).visibility = View.VISIBLE
                val address = modelView.getAddresOriginDecode().value?.data
            }

             // Selecting the destination
             13 -> {
                 mMap?.uiSettings?.setAllGesturesEnabled(true)
                 var color = ContextCompat.getColor(baseContext, R.color.colorSecondary)
                 findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                 findViewById<TextView>(R.id.textMarker).setText(getString(R.string.map_marker_detination))
                 findViewById<TextView>(R.id.textMarker).visibility = View.VISIBLE
                 var address = modelView.getAddresDestinationDecode().value?.data
                 // Only builds whose application id contains "chile" also tint imageView9.
                 if (BuildConfig.APPLICATION_ID.contains("chile") ) {
                     findViewById<ImageView>(R.id.imageView9).setBackgroundColor(color)
                 }
             }
            // Waiting at the meeting point
            15 -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.VISIBLE
                // Gestures are disabled from here on so the user cannot pan away from the camera
                // position set below.
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
                var color = ContextCompat.getColor(baseContext, R.color.colorPrimary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.marker_meating_point))
                findViewById<TextView>(R.id.textMarker).visibility = View.VISIBLE
                val location = modelView.getAddresOriginDecode().value?.data
                if (location != null) {
                    moveCameraToAddress(location)
                }
            }
            // Taxi has arrived
            18 -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.VISIBLE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
                var color = ContextCompat.getColor(baseContext, R.color.colorPrimary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                // Unlike the other modes, this one leaves the label's visibility unchanged.
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.marker_taxi_arrived))

                val address = modelView.serviceInProcess?.value?.data?.address
                if (address != null) {
                    moveCameraToAddress(address)
                }
            }

            // Waiting for the service to finish
            17 -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.GONE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.VISIBLE
            }

            // Service finished
            19 -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.VISIBLE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                var color = ContextCompat.getColor(baseContext, R.color.colorSecondary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.marker_service_fisnished))
                // The label text is set but then hidden, so only the marker shows.
                findViewById<TextView>(R.id.textMarker).visibility = View.GONE

                val address = modelView.serviceInProcess?.value?.data?.destination
                if (address != null) {
                    moveCameraToAddress(address)
                }
            }

            else -> {
                // Any unlisted mode restores gestures and hides the selection marker.
                mMap?.uiSettings?.setAllGesturesEnabled(true)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.GONE
            }
        }
    }
}
