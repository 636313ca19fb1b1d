package com.fenroLix.view.main

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.prefs
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Taxi
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaBold
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaRegular
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.adapter.MenuNavigationAdapter
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.toptoche.searchablespinnerlibrary.SearchableListDialog
import java.util.Date

class MainActivity : AppCompatActivity(), OnMapReadyCallback, SelectionOriginDestinationFragment.OnSelectionDirectionFragment, OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason, OnViewHasChanged, ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated, GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener, GoogleMap.OnMapClickListener{

    inner class UpdateServiceBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Both actions are checked independently, and any other action is ignored.
            if (intent.action == "update_service") {
                modelView.updateNowServiceStatus()
            }
            if (intent.action == "update_num_scheduled") {
                getNumScheduled()
            }
        }
    }

    private var dialogCreditCard: MaterialDialog? = null

    private var progress: MaterialDialog? = null

    private var locationCallback: LocationCallback? = null

    private var mLocationRequest: LocationRequest? = null

    private val UPDATEINTERVALINMILLISECONDS: Long = 100
    /**
     * Half of the 100 ms interval, so location updates may arrive every 50 ms.
     */
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATEINTERVALINMILLISECONDS / 2

    private var relativeLayoutMyLocationButton: RelativeLayout.LayoutParams? = null

    private var searchDialog: SearchableListDialog? = null

    private lateinit var menuAdapter: MenuNavigationAdapter

    private lateinit var toggle: ActionBarDrawerToggle

    private var iconMenuPiggyBank: MenuItem? = null

    private var bottomSheetDialogFragment: SelectionOriginDestinationFragment? = null

    private var orderNowFragment: OrderNowFragment? = null

    private var broadCastUpdate: UpdateServiceBroadCast? = null

    private var markerAddresDestination: Marker? = null
    private var markerAddressOrigin: Marker? = null
    private var markerAddressDestinationSelected: Marker? = null
    private var markerAddressOriginSelected: Marker? = null
    private var markerTaxiSelected: Marker? = null

    private val MARKER_DESTINATION = 1
    private var MARKER_ORIGIN = 0

    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    private var permisionDenied = false
    private var isLocationErrorShown = false
    private var isnetworkErrorShown = false
    private var showTapTarget = false
    private var isAddressFromSearch = false
    private val REQUEST_LOCATION = 12

    private val TAG_FRAGMENTSELECTADDRESSTAG = "SELECT_ADDRESS"
    private val TAG_FRAGMENTSEARCHTAXI = "SEARCHING_TAXI"
    private val TAG_FRAGMENT_FINISHING = "SERVICEFINISHED_FRAGMENT"
    private val TAG_FRAGMENTSEARCHING = "SEARCHIMNG_FRAGMENT"
    private val TAG_FRAGMENT_TAXICOMING = "COMINGTAXI_FRAGMENT"
    private val TAG_FRAGMENT_RATE = "RATE_SERVICE_FRAGMENT"
    private val TAG_FRAGMENT_INFOTAXI = "INFO_TAXi"

    lateinit var fusedLocationClient: FusedLocationProviderClient
    var mLastKnownLocation: Location? = null

    var mRequestingLocationUpdates: Boolean = true

    lateinit var modelView: MainModelView

    var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private var firstTimeMap = true
    private var isFirstTime = true
    private var orderService = true

    private var isServiceInProcess = false
    private var isFirstTimeRetry = true
    private var isFirstTimeServiceInCourse = true
    var isMyLocationSelected: Boolean = false

    private var cancelCreditCard: Boolean = false

    private var dateLastLocation = Date()

    override fun onMarkerClick(marker: Marker): Boolean {
        // Address markers are matched by identity before the tag is checked, so only markers that
        // are neither address marker fall through to the Taxi check.
        if (markerAddresDestination == marker || markerAddressOrigin == marker){
            setViewEditAddress(marker)
        }
        else if (markerAddressOriginSelected == marker || markerAddressDestinationSelected == marker){
            onEditAddressMarkerSelected(marker)
        }
        else if (marker.tag is Taxi){
            modelView.setTaxiSelected(marker.tag as Taxi)
            marker.showInfoWindow()
            showInfoTaxi()
            markerTaxiSelected = marker
        }
        // Returning true consumes every marker tap, so the map never runs its default behaviour
        // (moving the camera, opening the info window); the taxi branch opens the info window
        // itself.
        return true
    }

    // 12 edits the origin, 13 the destination
    private fun onEditAddressMarkerSelected(marker: Marker){
        modelView.setModeSelectionSearch(if (marker == markerAddressOriginSelected) 12 else 13)
        openSearchAddressActivity()
    }

    override fun onMapClick(p0: LatLng) {
        if (markerTaxiSelected!=null) {
            markerTaxiSelected!!.showInfoWindow()
        }
    }

    private fun showInfoTaxi(){
        if (modelView.isTaxiSelectionAvailable()) {
            var infoFrag = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_INFOTAXI)
            // An earlier info fragment is removed first, so only one fragment with this tag ever
            // sits in the container and the tag lookup stays unambiguous.
            if (infoFrag != null) {
                supportFragmentManager.beginTransaction().remove(infoFrag).commit()
            }
            infoFrag = InfoTaxiFragment()
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
                    .add(com.libercab.alsa.customer.R.id.container_selector, infoFrag, TAG_FRAGMENT_INFOTAXI)
                    .commit()
        }
    }

    private fun setViewEditAddress(marker: Marker) {
        // The destination marker edits with mode 13 and any other marker with 12, the same codes
        // used when a selected-address marker is tapped.
        val modeSelection =
                if (markerAddresDestination == marker) 13 else 12
        // The current fragment is popped off the back stack before the address selector is
        // rebuilt, so the two are not stacked.
        supportFragmentManager.popBackStack()
        initSelecctionAddressFragment()
        modelView.editSelection()
        modelView.setModeSelection(modeSelection)
        // Clears every marker and overlay on the map, taxis included, while the address selector
        // is back in front.
        mMap?.clear()
        setToolbarIconsVisivility(true, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The view model has to be assigned before any of the observers below are registered on
        // it.
        modelView = ViewModelProvider(this).get(MainModelView::class.java)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        initToolbar()
        setStatusBar()
        initMap()
        initNavegationDrawer()
        initMarkerPosition()
        createLocationCallback()
        createLocationRequest()
        buildLocationSettingsRequest()
        getStatusService()
        getServiceInProgress()
        getCurrentService()
        val layout: FrameLayout = findViewById(R.id.container_selector)
        // This listener is never removed and runs on every layout pass, so the location button
        // tracks the container height as fragments come and go.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val linearGpsButtonLayout = findViewById<LinearLayout>(R.id.linear_button_location)
                val heightFragment = findViewById<FrameLayout>(R.id.container_selector).height
                // The height is in pixels, so a container 300 px tall gives 350 px of bottom
                // padding.
                val heightPaddingSelectionOrigin = heightFragment + 50
                val hasMapPadding: Boolean
                linearGpsButtonLayout.setPadding(0, 0, 0, heightPaddingSelectionOrigin)
                // The map gets padding only while the origin/destination selector or the order-now
                // fragment is visible.
                hasMapPadding = if (bottomSheetDialogFragment?.isVisible == true || orderNowFragment?.isVisible == true) true else false
                setPaddingMap(hasMapPadding)
            }
        })
    }

    private fun checkAddCreditCard(){
        modelView.addCreditCard().observe(this, Observer<Payment?> {payment ->
            if (payment != null) {
                // A required card always shows the dialog. An optional card with no stored token
                // shows it unless the user opted out. A null payment or an existing token goes
                // straight to ordering.
                when {
                    payment.requireCreditCard ->  showDialogAddCreditCard(payment)
                    !payment.requireCreditCard && !payment.tokenAvailable ->
                        if (!prefs.notShowAgainAddCreditCard) {
                            showDialogAddCreditCard(payment)
                        } else {
                            showOrderNow()
                        }
                    else -> showOrderNow()
                }
            } else {
                showOrderNow()
            }
        })
    }

    private fun showDialogAddCreditCard(payment: Payment){
        val rootView = LayoutInflater.from(this).inflate(R.layout.dialog_add_credit_card, null, false)
        dialogCreditCard = UtilsFunction.showDialogAlert(this, rootView, false)
        val btnSkip = rootView.findViewById<Button>(R.id.btn_skip)
        val btnCancel = rootView.findViewById<Button>(com.libercab.alsa.customer.R.id.btn_cancel)
        val checkNotShow = rootView.findViewById<CheckBox>(R.id.btn_not_again)
        val btnAdd = rootView.findViewById<Button>(com.libercab.alsa.customer.R.id.btn_accept)
        // When a card is required, the skip button and the opt-out box are hidden and cancel is
        // shown, so the user can only add a card or leave.
        if (payment.requireCreditCard){
            checkNotShow.hide()
            btnSkip.hide()
            btnCancel.show()
        }
        checkNotShow.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, isChecked ->
            prefs.notShowAgainAddCreditCard = isChecked
        })
        btnCancel.setOnClickListener { dialogCreditCard?.dismiss()
            // The flag is set before onBackPressed runs, so back handling sees it.
            cancelCreditCard = true
            onBackPressed()
        }
        btnSkip.setOnClickListener { dialogCreditCard?.dismiss()
            this@MainActivity.showOrderNow()
        }
        btnAdd.setOnClickListener { dialogCreditCard?.dismiss()
            launchPaymentWebView(payment)
        }
        btnCancel.fontAlsaRegular(22f)
        btnSkip.fontAlsaRegular(22f)
        checkNotShow.fontAlsaRegular(22f)
        btnAdd.fontAlsaRegular(22f)
        rootView.findViewById<TextView>(com.libercab.alsa.customer.R.id.textViewInfo).fontAlsaRegular(20f)
        rootView.findViewById<TextView>(com.libercab.alsa.customer.R.id.textView11).fontAlsaBold(26f)
    }

    private fun launchPaymentWebView(selectedPayment: Payment){
        val webViewIntent = Intent(this, DisclaimerActivity::class.java)
        webViewIntent.putExtra("title",selectedPayment.name)
        webViewIntent.putExtra("url_conditions",selectedPayment.url)
        webViewIntent.putExtra("needs_token",true)
        // Request code 800 tags this launch when its result comes back.
        startActivityForResult(webViewIntent,800)
    }

    private fun getCurrentService() {
        modelView.isRetryService().observe(this, Observer<Boolean?> { isRetryService ->
            if (isRetryService == true) {
                getServiceToRetry()
            }
        })
    }
}
