package com.fenroLix.view.main

import android.location.Location
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.utils.MapsUtils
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
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

class MainActivity : AppCompatActivity(),
    OnMapReadyCallback,
    SelectionOriginDestinationFragment.OnSelectionDirectionFragment,
    OrderNowFragment.OnOrderNowFragmentListener,
    CancelationReasonDialogFragment.ListenerCancelationReason,
    OnViewHasChanged,
    ServiceFinishedFragment.OnServiceIsFinished,
    RateServiceFragment.OnServiceRated,
    GoogleMap.OnMarkerClickListener,
    InfoTaxiFragment.OnTaxiInfoListener,
    GoogleMap.OnMapClickListener {
    private lateinit var modelView: MainModelView
    private lateinit var toggle: ActionBarDrawerToggle

    private val TAG_FRAGMENT_FINISHING = "esh_fragment_finished"

    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    private var mLastKnownLocation: Location? = null

    private fun setMarkerTaxiDestination() {
        // Clearing first removes earlier markers and polylines. Everything below re-adds only what
        // currently applies.
        mMap?.clear()
        val serviceEntity = modelView.serviceInProcess?.value?.data
        val latDestination = serviceEntity?.destination?.latitude
        val logDestination = serviceEntity?.destination?.longitude
        if (serviceEntity?.destination != null) {
            // Coordinates arrive as strings. The client marker is added only when both are
            // non-empty.
            if (!TextUtils.isEmpty(latDestination) && !TextUtils.isEmpty(logDestination))
                addMarkerClient(
                    latitude = latDestination?.toDouble(),
                    longitude = logDestination?.toDouble()
                )
        }
        mLastKnownLocation?.let {
            addMarkerTaxi(
                latitude = it.latitude,
                longitude = it.longitude
            )
        }
        mLastKnownLocation?.let {
            if (!TextUtils.isEmpty(latDestination) && !TextUtils.isEmpty(logDestination)) {
                // The bounds cover both the last known location and the destination, so the camera
                // frames both points. The destination strings were checked non-empty just above,
                // so the !! only runs on present values.
                val latlngBoundsBuilder = LatLngBounds.builder()
                    .include(LatLng(it.latitude, it.longitude))
                    .include(
                        LatLng(
                            latDestination!!.toDouble(),
                            logDestination!!.toDouble()
                        )
                    )
                MapsUtils.moveCamera(mapFragment?.view, mMap, latlngBoundsBuilder.build())

            } else {

                // With no destination there is nothing to fit, so the camera centres on the last
                // known location alone at zoom 18.
                val cameraPosition = CameraUpdateFactory.newLatLngZoom(
                    LatLng(it.latitude, it.longitude),
                    18f
                )
                mMap?.animateCamera(cameraPosition)
            }
        }
        // The in-progress route polyline is drawn only when at least one position has been
        // recorded.
        if (modelView.taxiPositionsInProgress.isNotEmpty()) {
            MapsUtils.addPolyLine(
                mMap, mapFragment?.view,
                modelView.taxiPositionsInProgress
            )
        }
        setPaddingMap(true)
    }

    private fun setRouteToTaxi() {

        // Each point is added only when both its latitude and longitude strings are non-empty, so
        // the bounds hold whichever of taxi, first tracked position and address are present.
        val latlngBoundsBuilder = LatLngBounds.Builder()
        // modeSelection is 16 while the map is cleared and rebuilt, and becomes 14 once the
        // markers are placed, before the camera moves.
        modelView.modeSelection = 16
        mMap?.clear()
        setPaddingMap(true)

        var latTaxi: String? = modelView.serviceInProcess?.value?.data?.taxi?.latitude
        if (!latTaxi.isNullOrEmpty()) {
            var lngTaxi: String? = modelView.serviceInProcess?.value?.data?.taxi?.longitude
            if (!lngTaxi.isNullOrEmpty()) {
                addMarkerTaxi(
                    latitude = latTaxi?.toDouble(),
                    longitude = lngTaxi?.toDouble()
                )
                latlngBoundsBuilder.include(LatLng(latTaxi!!.toDouble(), lngTaxi!!.toDouble()))
                // Only the first entry of taxiPostions joins the bounds, but the whole list is
                // drawn as the polyline.
                if (modelView.taxiPostions.isNotEmpty()) {
                    latlngBoundsBuilder.include(
                        LatLng(
                            modelView.taxiPostions[0].latitude,
                            modelView.taxiPostions[0].longitude
                        )
                    )
                    MapsUtils.addPolyLine(
                        mMap, mapFragment?.view,
                        modelView.taxiPostions
                    )
                }
            }
        }
        var latDestination: String? = modelView.serviceInProcess?.value?.data?.address?.latitude
        if (!latDestination.isNullOrEmpty()) {
            var lngDestination: String? = modelView.serviceInProcess?.value?.data?.address?.longitude
            if (!lngDestination.isNullOrEmpty()) {

                addMarkerClient(
                    latitude = latDestination?.toDouble(),
                    longitude = lngDestination?.toDouble()
                )
                latlngBoundsBuilder.include(
                    LatLng(
                        latDestination!!.toDouble(),
                        lngDestination!!.toDouble()
                    )
                )
            }
        }
        modelView.modeSelection = 14

        MapsUtils.moveCamera(mapFragment?.view, mMap, latlngBoundsBuilder.build())

    }

    private fun updateServiceFinished(status: Int, canBePaid: Boolean) {
        // An already paid service with status 8 skips the finished screen
        if (status == 8) {
            val data = modelView.serviceInProcess?.value?.data
            if (data != null && data.paid) {
                onFinishServiceButton()
                return
            }
        }
        // If the finished fragment is already added, it is updated in place. The slide-in
        // transaction only runs when no tagged fragment is attached yet.
        val serviceFinished =
            supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_FINISHING) as ServiceFinishedFragment?

        if (serviceFinished != null && serviceFinished.isAdded) {
            serviceFinished.apply {
                this.updateUI(status, canBePaid)
            }
        } else {
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
                .replace(
                    com.libercab.alsa.customer.R.id.container_selector,
                    ServiceFinishedFragment(),
                    TAG_FRAGMENT_FINISHING
                ).commit()
        }
    }

    private fun setToolbarTextAppoinmentPoint(addressName: String, visibility: Int) {
        findViewById<TextView>(R.id.appointmentPointText).apply {
            text = addressName
            ViewUtils.setvisibilityFadeInOut(baseContext, this, visibility)
        }
        // Showing the appointment point text hides the toolbar icons, the wallet button and the
        // selected-taxi panel.
        setToolbarIconsVisivility(false, false)
        findViewById<View>(R.id.lyTaxiSelected).apply {
            this.visibility = View.GONE
        }
    }

    private fun setToolbarIconsVisivility(
        iconsAreVisible: Boolean,
        isBactNavegationAvailable: Boolean
    ) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The second argument restarts the drawable's animation when it becomes visible.
        toolbar.navigationIcon?.setVisible(
            iconsAreVisible,
            iconsAreVisible
        )
        if (iconsAreVisible) {

            val configurationApp =
                FenrolixApplication.configurationApp

            if (configurationApp?.walletConfig != null && configurationApp?.walletConfig?.enable!!) {
                val imageButtonWallet = findViewById<ImageButton>(R.id.nav_wallet)
                UtilsFunction.hide(imageButtonWallet)
            } else {
                val imageButtonWallet = findViewById<ImageButton>(R.id.nav_wallet)
                UtilsFunction.hide(imageButtonWallet)
            }
            // The drawer indicator always ends up as the opposite of isBactNavegationAvailable. It
            // is off when back navigation is shown and on otherwise.
            if (isBactNavegationAvailable) {
                toggle.isDrawerIndicatorEnabled = !isBactNavegationAvailable
            }
            supportActionBar!!.setDisplayHomeAsUpEnabled(isBactNavegationAvailable)
            supportActionBar!!.setDisplayShowHomeEnabled(isBactNavegationAvailable)
            if (!isBactNavegationAvailable) {
                toggle.isDrawerIndicatorEnabled = !isBactNavegationAvailable
            }
            // The navigation icon is reset to icon_navigation on every call. When back navigation
            // is on, the up indicator is then switched to the back arrow.
            toolbar.navigationIcon = ContextCompat.getDrawable(
                this@MainActivity,
                R.drawable.icon_navigation
            )

            if (isBactNavegationAvailable) {
                supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_arrow_back)
            }

        } else {
            toggle.isDrawerIndicatorEnabled = false
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            val imageButtonWallet = findViewById<ImageButton>(R.id.nav_wallet)
            UtilsFunction.hide(imageButtonWallet)
        }
    }

    private fun updateViewServiceInterrupted(status: Int) {
        UtilsFunction.showDialogAlert(
            this, "",
            UtilsFunction.getTitleStatusService(status, this)
        )
        reStartView()
    }
}
