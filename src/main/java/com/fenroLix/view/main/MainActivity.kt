/*
 * Drives the main map screen of a taxi-ordering customer app. It lets the user pick an origin and
 * a destination on a Google map, orders a taxi, follows the service through its numeric server
 * statuses and opens the other screens from a navigation drawer. MainModelView holds the shared
 * state: the selection mode, the search model and the service LiveData. The activity observes that
 * state, redraws the markers and swaps one fragment at a time in container_selector. Location
 * fixes flow from FusedLocationProviderClient through locationCallback into setLocationCallback,
 * which either centres the first fix or tracks a trip, and results of launched activities return
 * through onActivityResult keyed by private request codes.
 */
package com.fenroLix.view.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.BuildConfig
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.CHARGING_PROGRESS
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.NO_ADRRESS_SEARCH
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_DESTINATION
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SELECIONMODE_ORIGIN
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SERVICE_FINISHED
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.SERVICE_PROGRESS
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.TAXI_ARRIVED
import com.fenroLix.datamodel.ConfigAddressSelectionView.Companion.WAITING_MODE
import com.fenroLix.datamodel.Extra
import com.fenroLix.datamodel.MenuNavigation
import com.fenroLix.datamodel.Payment
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.Taxi
import com.fenroLix.prefs
import com.fenroLix.utils.MapsUtils
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaBold
import com.fenroLix.utils.UtilsFunction.Companion.fontAlsaRegular
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.AboutActivity
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.adapter.MenuNavigationAdapter
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.myfavorites.FavoritesActivity
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.fenroLix.view.prepaid.PrePaidFragment
import com.fenroLix.view.profile.ProfileActivity
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.report.TicketsActivity
import com.fenroLix.view.scheduleservices.ScheduleServicesActivity
import com.fenroLix.view.searchAddress.SelectionAddressActivity
import com.fenroLix.view.searchAddressInMap.SelectionAddressInMapActivity
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.fenroLix.view.serviceWaitingTaxi.SearchingTaxiFragment
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.fenroLix.view.taxiAcceptedService.TaxiComingFragment
import com.fenroLix.view.wallet.WalletActivity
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
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.ui.IconGenerator
import com.libercab.alsa.customer.R as CustomerR
import com.squareup.picasso.Picasso
import com.toptoche.searchablespinnerlibrary.SearchableListDialog
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity(), OnMapReadyCallback, SelectionOriginDestinationFragment.OnSelectionDirectionFragment, OrderNowFragment.OnOrderNowFragmentListener, CancelationReasonDialogFragment.ListenerCancelationReason, OnViewHasChanged, ServiceFinishedFragment.OnServiceIsFinished, RateServiceFragment.OnServiceRated, GoogleMap.OnMarkerClickListener, InfoTaxiFragment.OnTaxiInfoListener, GoogleMap.OnMapClickListener{

    /**
     * Receives the two actions registered in onResume. "update_service" asks the view model to
     * refresh the current service status, and "update_num_scheduled" reloads the
     * scheduled-services count in the drawer menu. As an inner class it reaches the activity's
     * modelView and getNumScheduled directly.
     */
    inner class UpdateServiceBroadCast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "update_service") {
                modelView.updateNowServiceStatus()
            }
            if (intent.action == "update_num_scheduled") {
                getNumScheduled()
            }
        }
    }

    /**
     * Dialog offering to add a credit card before ordering; it is kept so onDestroy can dismiss it
     * if it is still showing.
     */
    private var dialogCreditCard: MaterialDialog? = null

    /**
     * Progress dialog created by showProgress and closed by dismissProgress when a location fix or
     * a service status arrives.
     */
    private var progress: MaterialDialog? = null

    /**
     * Created in createLocationCallback and reused to start updates in getLastLocation and to
     * remove them in stopLocationUpdates, so the same instance must reach both calls.
     */
    private var locationCallback: LocationCallback? = null

    private var mLocationRequest: LocationRequest? = null

    /**
     * Location updates are requested every 100 ms with a fastest interval of 100 / 2 = 50 ms, at
     * high accuracy.
     */
    private val UPDATEINTERVALINMILLISECONDS: Long = 100
    private val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATEINTERVALINMILLISECONDS / 2

    private var relativeLayoutMyLocationButton: RelativeLayout.LayoutParams? = null

    /**
     * Company-service picker from showDialogNewService; onStop dismisses it while it is still
     * added.
     */
    private var searchDialog: SearchableListDialog? = null

    private lateinit var menuAdapter: MenuNavigationAdapter

    private lateinit var toggle: ActionBarDrawerToggle

    private var iconMenuPiggyBank: MenuItem? = null

    /**
     * Address selection fragment currently in container_selector. onActivityResult calls
     * updateUiFromSearch on it after a search, and onCreate's layout listener checks its
     * visibility to choose the map padding.
     */
    private var bottomSheetDialogFragment: SelectionOriginDestinationFragment? = null

    /**
     * Order-now fragment; its visibility decides the map padding and whether onBackPressed shows
     * the grouping dialog.
     */
    private var orderNowFragment: OrderNowFragment? = null

    private var broadCastUpdate: UpdateServiceBroadCast? = null

    /**
     * Route markers drawn by addMarkerRouteAddress; a click on either one reopens address editing
     * through setViewEditAddress.
     */
    private var markerAddresDestination: Marker? = null
    private var markerAddressOrigin: Marker? = null
    /**
     * Draggable markers drawn by addMarkerAddressSelected while addresses are chosen. A click
     * opens the search screen and a drag end stores the new position; resetViewElements forgets
     * both.
     */
    private var markerAddressDestinationSelected: Marker? = null
    private var markerAddressOriginSelected: Marker? = null
    /**
     * Taxi marker whose info window is open; onMapClick shows it again and onTaxiSelected hides
     * and forgets it.
     */
    private var markerTaxiSelected: Marker? = null

    /**
     * Values passed to the marker helpers. They only tell origin markers from destination markers
     * and are not the view model's selection modes.
     */
    private val MARKER_DESTINATION = 1
    private var MARKER_ORIGIN = 0

    private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * Set when the location permission is refused; the camera idle listener then ends the
     * first-map state even without a fix.
     */
    private var permisionDenied = false
    /**
     * Limits the "activate location" dialog in onStart to a single showing; nothing in this class
     * sets it back to false.
     */
    private var isLocationErrorShown = false
    /**
     * Keeps network error dialogs from stacking; it is set while one is shown and cleared by that
     * dialog's callback.
     */
    private var isnetworkErrorShown = false
    /**
     * Set after a new scheduled service is created, handed once to the next OrderNowFragment and
     * then reset.
     */
    private var showTapTarget = false
    /**
     * Set when an address comes back from the search screen; the camera idle listener clears it.
     */
    private var isAddressFromSearch = false
    /**
     * Request code of the location permission request, matched in onRequestPermissionsResult.
     */
    private val REQUEST_LOCATION = 12

    /**
     * Fragment tags used with findFragmentByTag so an existing fragment is updated instead of
     * recreated. TAG_FRAGMENTSEARCHING is shared by the searching and prepaid fragments, and
     * TAG_FRAGMENTSEARCHTAXI only names their back stack entry.
     */
    private val TAG_FRAGMENTSELECTADDRESSTAG = "SELECT_ADDRESS"
    private val TAG_FRAGMENTSEARCHTAXI = "SEARCHING_TAXI"
    private val TAG_FRAGMENT_FINISHING = "SERVICEFINISHED_FRAGMENT"
    private val TAG_FRAGMENTSEARCHING = "SEARCHIMNG_FRAGMENT"
    private val TAG_FRAGMENT_TAXICOMING = "COMINGTAXI_FRAGMENT"
    private val TAG_FRAGMENT_RATE = "RATE_SERVICE_FRAGMENT"
    private val TAG_FRAGMENT_INFOTAXI = "INFO_TAXi"

    /**
     * Play services location client created in onCreate; it must be set before getLastLocation or
     * stopLocationUpdates run.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Latest device fix from onLocationChanged; during a trip it also places the taxi marker in
     * setMarkerTaxiDestination.
     */
    var mLastKnownLocation: Location? = null

    /**
     * Read in onStart to resume updates, and set to false by stopLocationUpdates once the removal
     * completes.
     */
    var mRequestingLocationUpdates: Boolean = false

    lateinit var modelView: MainModelView

    /**
     * Set in onMapReady; until then the map calls in this class go through ?. and do nothing.
     */
    var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * True until the first location has been placed on the map. It routes the first fix in
     * setLocationCallback and shows the waiting progress in getLastLocation, and it becomes true
     * again after a permission grant or a return from location settings.
     */
    private var firstTimeMap = true
    private var isFirstTime = true
    private var orderService = true

    /**
     * True only while the service status is 7; setLocationCallback then tracks the trip instead of
     * centring the map.
     */
    private var isServiceInProcess = false
    /**
     * Makes getServiceToRetry show the retry dialog only for its first emission.
     */
    private var isFirstTimeRetry = true
    /**
     * Lets the first fix of a trip bypass the three-second throttle; status 7 starts location
     * updates while this is true.
     */
    private var isFirstTimeServiceInCourse = true
    /**
     * While true, addMarkerAddressSelected labels the marker as the current location and the
     * camera idle listener reverse geocodes the camera target once.
     */
    var isMyLocationSelected: Boolean = false

    /**
     * Set by the card dialog's cancel button so that the following onBackPressed shows the
     * grouping dialog even without the order-now fragment.
     */
    private var cancelCreditCard: Boolean = false

    /**
     * Time of the last accepted trip fix; setLocationCallback measures against it to throttle taxi
     * position updates.
     */
    private var dateLastLocation = Date()

    companion object {
        // Request code of the profile screen. It equals ACTIVITY_RESULT_USER_IS_UPDATED (65), so
        // returning from the profile reaches updateProfile in onActivityResult.
        const val CODE_PROFILE = 65
    }

    /**
     * Request codes for startActivityForResult, each one matched in onActivityResult.
     */
    private val ACTIVITY_RESULT_LOGIN = 600
    private val ACTIVITY_RESULT_USER_IS_UPDATED = 65
    private val REQUEST_CODE_FRAGMENT_SEARCH_DIRECTION = 85
    private val ACTIVITY_RESULT_LOCATION_SETTINGS = 70
    private val ACTIVITY_RESULT_OPEN_SERVICE = 500
    private val CODE_FOR_SEARCH_ADDRESS = 700
    private val VIEW_CARDS_ACTIVITY_CODE = 800


    /**
     * Guards onButtonOrderNow so that repeated emissions of modelView.service create at most one
     * new service.
     */
    private var orderNow = false

    /**
     * Checks the route markers first, then the draggable selection markers, then taxi markers
     * recognised by a Taxi tag. Returning true consumes every click, so the map never applies its
     * default centring or info window; the taxi branch opens the info window itself.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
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
        return true
    }

    // 12 edits the origin, 13 the destination
    private fun onEditAddressMarkerSelected(marker: Marker){
        // The clicked selected marker sets the search mode, then SelectionAddressActivity opens
        // with the updated search model.
        modelView.setModeSelectionSearch(if (marker == markerAddressOriginSelected) SELECIONMODE_ORIGIN else SELECIONMODE_DESTINATION)
        openSearchAddressActivity()
    }

    /**
     * A map click closes open info windows by default, so the selected taxi's window is shown
     * again here. The centre marker image is then animated and the tapped point is reverse
     * geocoded by the view model.
     */
    override fun onMapClick(latLng: LatLng) {
        if (markerTaxiSelected!=null) {
            markerTaxiSelected!!.showInfoWindow()
        }
        ViewUtils.animateOpen(findViewById<View>(R.id.imageSelectionMarker))
        modelView.refreshAddressByCoordinates(latLng)
    }

    /**
     * Runs only when the view model allows taxi selection. Any existing info fragment is removed,
     * then a new InfoTaxiFragment is added over the current content of container_selector rather
     * than replacing it, so the fragment underneath stays.
     */
    private fun showInfoTaxi(){
        if (modelView.isTaxiSelectionAvailable) {
            var infoFrag = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_INFOTAXI)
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

    /**
     * The clicked route marker chooses the selection mode. The top of the back stack is popped, a
     * fresh address selection fragment fills the container, the view model enters edit mode with
     * that mode, and all markers are cleared before the toolbar returns to drawer mode.
     */
    private fun setViewEditAddress(marker: Marker) {
        val modeSelection =
                if (markerAddresDestination == marker) SELECIONMODE_DESTINATION else SELECIONMODE_ORIGIN
        supportFragmentManager.popBackStack()
        initSelecctionAddressFragment()
        modelView.editSelection()
        modelView.setModeSelection(modeSelection)
        mMap?.clear()
        setToolbarIconsVisivility(true, false)
    }

    /**
     * The call order matters. The view model and location client are needed by everything after
     * them, and initToolbar must set the support action bar. initNavegationDrawer must create
     * toggle and menuAdapter before getServiceInProgress, whose reStartView uses both through
     * setToolbarIconsVisivility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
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
        // The listener is never removed, so it runs on every layout pass of container_selector. It
        // lifts the location button above the bottom panel by the panel height plus 50 px, so a
        // 400 px panel gives 450 px of bottom padding. It pads the map only while the selection or
        // order-now fragment is visible.
        val layout: FrameLayout = findViewById(R.id.container_selector)
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val linearGpsButtonLayout = findViewById<LinearLayout>(R.id.linear_button_location)
                val heightFragment = findViewById<FrameLayout>(R.id.container_selector).height
                val heightPaddingSelectionOrigin = heightFragment + 50
                val hasMapPadding: Boolean
                linearGpsButtonLayout.setPadding(0, 0, 0, heightPaddingSelectionOrigin)
                hasMapPadding = if (bottomSheetDialogFragment?.isVisible == true || orderNowFragment?.isVisible == true) true else false
                setPaddingMap(hasMapPadding)
            }
        })
    }

    /**
     * Decides whether a card dialog comes before the order-now view. A null payment orders
     * directly, and a required card always brings the dialog. An optional card with no token
     * brings it unless the user ticked "don't show again", and an existing token goes straight to
     * showOrderNow.
     */
    private fun checkAddCreditCard(){
        modelView.addCreditCard().observe(this, Observer<Payment?> {payment ->
            if (payment != null) {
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

    /**
     * When a card is required the skip button and the "don't show again" box are hidden and cancel
     * is shown, so the user can only add a card or leave.
     */
    private fun showDialogAddCreditCard(payment: Payment){
        val rootView = LayoutInflater.from(this).inflate(R.layout.dialog_add_credit_card, null, false)
        dialogCreditCard = UtilsFunction.showDialogAlert(this, rootView, false)
        val btnSkip = rootView.findViewById<Button>(R.id.btn_skip)
        val btnCancel = rootView.findViewById<Button>(com.libercab.alsa.customer.R.id.btn_cancel)
        val checkNotShow = rootView.findViewById<CheckBox>(R.id.btn_not_again)
        val btnAdd = rootView.findViewById<Button>(com.libercab.alsa.customer.R.id.btn_accept)
        if (payment.requireCreditCard){
            checkNotShow.hide()
            btnSkip.hide()
            btnCancel.show()
        }
        // The box writes the preference at once, before any button is pressed, so ticking it and
        // then adding a card still stores the choice.
        checkNotShow.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, isChecked ->
            prefs.notShowAgainAddCreditCard = isChecked
        })
        // cancelCreditCard is set before onBackPressed runs, which makes onBackPressed open the
        // grouping dialog.
        btnCancel.setOnClickListener { dialogCreditCard?.dismiss()
            cancelCreditCard = true
            onBackPressed()
        }
        btnSkip.setOnClickListener { dialogCreditCard?.dismiss()
            this@MainActivity.showOrderNow()
        }
        // Adding a card opens the payment web view; a RESULT_OK from it re-runs checkAddCreditCard
        // in onActivityResult, so the payment state is checked again.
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

    /**
     * Opens DisclaimerActivity with the payment's name and url and needs_token set to true, under
     * VIEW_CARDS_ACTIVITY_CODE.
     */
    private fun launchPaymentWebView(selectedPayment: Payment){
        val webViewIntent = Intent(this, DisclaimerActivity::class.java)
        webViewIntent.putExtra("title",selectedPayment.name)
        webViewIntent.putExtra("url_conditions",selectedPayment.url)
        webViewIntent.putExtra("needs_token",true)
        startActivityForResult(webViewIntent,VIEW_CARDS_ACTIVITY_CODE)
    }

    /**
     * Starts the retry flow whenever the view model reports a service to retry; false and null
     * emissions are ignored.
     */
    private fun getCurrentService() {
        modelView.isRetryService().observe(this, Observer<Boolean?> { isRetryService ->
            if (isRetryService == true) {
                getServiceToRetry()
            }
        })
    }


    private fun initToolbar(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Clears the chosen taxi and hides its panel, but only when a taxi is currently set.
        findViewById<ImageButton>(R.id.buttonCancelTaxi).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var taxi = modelView.getTaxi()
                if (taxi?.value != null) {
                    modelView.setTaxiSelected(null)
                    findViewById<View>(R.id.lyTaxiSelected).visibility = View.GONE
                }
            }
        })
        // The wallet receives the current location id under "LOCATION";
        // initSelecctionAddressFragment resets that id to empty.
        findViewById<ImageButton>(R.id.nav_wallet).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var intent:Intent = Intent(this@MainActivity, WalletActivity::class.java)
                intent.putExtra("LOCATION", modelView.idLocation)
                startActivity(intent)
            }
        })

    }

    private fun createLocationRequest() {
        mLocationRequest = LocationRequest.create().apply {
            interval = UPDATEINTERVALINMILLISECONDS
            fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
    }

    /**
     * Fixes are forwarded only while PlatformInformation reports Google Play services available,
     * and only the batch's last location is used.
     */
    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (locationResult == null) {
                    return
                }
                if (PlatformInformation(this@MainActivity).isGooglePlayServicesAvailable) {
                    onLocationChanged(locationResult.lastLocation)
                }
            }
        }
    }

    /**
     * Each fix is stored, any progress dialog is closed, and setLocationCallback decides how the
     * fix is used.
     */
    private fun onLocationChanged(location: Location) {
        mLastKnownLocation = location
        dismissProgress()
        setLocationCallback()
    }


    /**
     * A fix with latitude exactly 0.0 is ignored. During a trip, whole seconds are compared, so a
     * fix 2.9 s after the last one truncates to 2 and is skipped, while one at 3.1 s passes.
     * Outside a trip, and only while firstTimeMap holds, the fix becomes the selected address, the
     * camera moves to it and updates stop. In every other case the fix is only stored.
     */
    private fun setLocationCallback(){
        if (mLastKnownLocation != null && mLastKnownLocation!!.latitude != 0.0) {
            if (isServiceInProcess) {
                var diff = System.currentTimeMillis() - dateLastLocation.time
                var sec = TimeUnit.MILLISECONDS.toSeconds(diff)

                // Refresh the taxi position at most every 3 seconds, except the first time
                if (sec >= 3 || isFirstTimeServiceInCourse) {
                    isFirstTimeServiceInCourse = false
                    dateLastLocation = Date()
                    // The view model appends the fix to the taxi track before
                    // setMarkerTaxiDestination redraws the map from that track.
                    modelView.updateArrayTaxiPosition(mLastKnownLocation!!)
                    setMarkerTaxiDestination()
                }
            } else if (firstTimeMap) {
                isMyLocationSelected = true

                // Marker, camera, position and zoom are applied before updates are removed, so
                // this first fix is used once.
                moveMapFirstTime(mLastKnownLocation!!.latitude.toString(), mLastKnownLocation!!.longitude.toString())
                updatePosition(mLastKnownLocation?.latitude , mLastKnownLocation?.longitude )
                updateUILocation(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude)

                stopLocationUpdates()
            }
        }
    }

    /**
     * Coordinates are passed as strings because Address keeps them as strings. A null selection
     * mode counts as destination here, since anything other than SELECIONMODE_ORIGIN gives
     * MARKER_DESTINATION. The camera jumps without animation to zoom 17.
     */
    private fun moveMapFirstTime (latitude: String, longitude:String){

        val address = Address(
            getString(R.string.current_location),
            latitude = latitude,
            longitude = longitude
        )
        val mode = modelView.getSelectionMode().value
        UtilsFunction.hide(findViewById<View>(R.id.imageSelectionMarker))
        addMarkerAddressSelected(address, if (mode != SELECIONMODE_ORIGIN) MARKER_DESTINATION else MARKER_ORIGIN)
        moveCameraToAddress(address, false)
        dismissProgress()
    }

    /**
     * mRequestingLocationUpdates becomes false only after the removal task completes, on a
     * listener bound to this activity.
     */
    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback!!).addOnCompleteListener(this, OnCompleteListener {
            mRequestingLocationUpdates = false
        })
    }

    /**
     * Every selection mode change from the view model restyles the centre marker through
     * updateSelectorMarker; null values are skipped.
     */
    private fun initMarkerPosition() {
        modelView.getSelectionMode().observe(this, Observer { value ->
            if (value != null) {
                updateSelectorMarker(value)
            }
        })
    }

    /**
     * Origin and destination modes enable map gestures and tint the centre marker. Waiting,
     * arrived, charging and finished modes lock the gestures and, when the service has the needed
     * address, move the camera to it. Any other mode value enables gestures and hides both the
     * progress bar and the centre marker.
     */
    private fun updateSelectorMarker(selectionMode: Int) {
        findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
        when (selectionMode) {
            // Selecting the origin
            SELECIONMODE_ORIGIN -> {
                mMap?.uiSettings?.setAllGesturesEnabled(true)
                var color = ContextCompat.getColor(baseContext, R.color.colorPrimary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.map_marker_origin))
                findViewById<TextView>(R.id.textMarker).visibility = View.VISIBLE
            }

             // Selecting the destination
             SELECIONMODE_DESTINATION -> {
                 mMap?.uiSettings?.setAllGesturesEnabled(true)
                 var color = ContextCompat.getColor(baseContext, R.color.colorSecondary)
                 findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                 findViewById<TextView>(R.id.textMarker).setText(getString(R.string.map_marker_detination))
                 findViewById<TextView>(R.id.textMarker).visibility = View.VISIBLE
                 // Builds whose application id contains "chile" also tint imageView9 with the
                 // destination colour.
                 if (BuildConfig.APPLICATION_ID.contains("chile") ) {
                     findViewById<ImageView>(R.id.imageView9).setBackgroundColor(color)
                 }
             }
            // Waiting at the meeting point
            WAITING_MODE -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.VISIBLE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
                var color = ContextCompat.getColor(baseContext, R.color.colorPrimary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.marker_meating_point))
                findViewById<TextView>(R.id.textMarker).visibility = View.VISIBLE
                // The meeting point is the decoded origin; while it is not decoded the camera
                // stays where it is.
                val location = modelView.addresOriginDecode.value?.data
                if (location != null) {
                    moveCameraToAddress(location)
                }
            }
            // Taxi has arrived
            TAXI_ARRIVED -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.VISIBLE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
                var color = ContextCompat.getColor(baseContext, R.color.colorPrimary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.marker_taxi_arrived))

                val address = modelView.serviceInProcess?.value?.data?.address
                if (address != null) {
                    moveCameraToAddress(address)
                }
            }

            // Waiting for the service to finish
            CHARGING_PROGRESS -> {
                // Only the progress bar shows while the charge is pending; the centre marker is
                // hidden.
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.GONE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.VISIBLE
            }

            // Service finished
            SERVICE_FINISHED -> {
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.VISIBLE
                mMap?.uiSettings?.setAllGesturesEnabled(false)
                var color = ContextCompat.getColor(baseContext, R.color.colorSecondary)
                findViewById<ImageView>(R.id.backgroundMarker).setColorFilter(color)
                findViewById<TextView>(R.id.textMarker).setText(getString(R.string.marker_service_fisnished))
                findViewById<TextView>(R.id.textMarker).visibility = View.GONE

                val address = modelView.serviceInProcess?.value?.data?.destination
                if (address != null) {
                    moveCameraToAddress(address)
                }
            }

            else -> {
                mMap?.uiSettings?.setAllGesturesEnabled(true)
                findViewById<ProgressBar>(R.id.progressBarMain).visibility = View.GONE
                findViewById<View>(R.id.imageSelectionMarker).visibility = View.GONE
            }
        }
    }


    /**
     * The toggle ties the drawer to the toolbar, and every menu click goes to
     * onNavigationItemSelected. setInfoUser must run after menuAdapter is assigned because it
     * fills the adapter.
     */
    private fun initNavegationDrawer() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toggle =
            ActionBarDrawerToggle(
                this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        menuAdapter = MenuNavigationAdapter {
            onNavigationItemSelected(it)
        }
        val recyclerNavigationDrawer: RecyclerView = findViewById(R.id.list_menu_navigation)
        recyclerNavigationDrawer.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerNavigationDrawer.adapter = menuAdapter
        recyclerNavigationDrawer.recycledViewPool.clear()
        setInfoUser()
        findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.icon_navigation)
    }

    /**
     * A new observation starts on each call: from onResume, from the broadcast and after a
     * scheduled service.
     */
    private fun getNumScheduled() {
        modelView.getNumScheduled().observe(this, Observer<Int> { data ->
            menuAdapter.updateNumScheduled(data)
        })
    }

    /**
     * Fills the drawer header from FenrolixApplication.client and rebuilds the menu. The employee
     * block, rating row and photo depend on fields that may be null, and each missing value hides
     * its view or falls back to the blank portrait.
     */
    private fun setInfoUser() {
        val userImagen: ImageView = findViewById(R.id.user_imagen)
        val userName: TextView = findViewById(R.id.user_name)
        val userMail: TextView = findViewById(CustomerR.id.user_mail)
        val linearEmployee: LinearLayout = findViewById(CustomerR.id.linear_if_employee)
        val userNameEmployee: TextView = findViewById(R.id.user_name_employee)

        if (FenrolixApplication.client?.employee != null) {
            UtilsFunction.show(linearEmployee)
            userNameEmployee.text = FenrolixApplication.client?.employee?.name
        } else {
            UtilsFunction.hide(linearEmployee)
        }

        userName.text = FenrolixApplication.client?.name
        userMail.text = FenrolixApplication.client?.email
        userImagen.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            val p1 = Pair.create(userImagen as View, "photoUserTransition")
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, p1)
            startActivityForResult(intent, CODE_PROFILE, options.toBundle())
        }
        if (FenrolixApplication.client?.rating != null) {
            findViewById<ImageView>(R.id.image_star_punctuaction).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_punctuation).visibility = View.VISIBLE
            findViewById<TextView>(R.id.user_punctuation).text =
                FenrolixApplication.client?.rating
        } else {
            findViewById<ImageView>(R.id.image_star_punctuaction).visibility = View.GONE
            findViewById<TextView>(R.id.user_punctuation).visibility = View.GONE
        }

        val avatarSizePx = UtilsFunction.dpToPx(75).toInt()
        val isCompany = FenrolixApplication.client?.isCompany == true
        // Company accounts show their logo; everyone else falls back to the avatar or a blank portrait
        if (isCompany && !TextUtils.isEmpty(FenrolixApplication.client?.logo)) {
            Picasso.get().load(FenrolixApplication.client?.logo)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .resize(avatarSizePx, avatarSizePx)
                .into(userImagen)
        } else if (!TextUtils.isEmpty(FenrolixApplication.client?.avatar)) {
            Picasso.get().load(FenrolixApplication.client?.avatar)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .resize(avatarSizePx, avatarSizePx)
                .into(userImagen)
        } else {
            Picasso.get().load(R.drawable.com_facebook_profile_picture_blank_portrait)
                .resize(avatarSizePx, avatarSizePx)
                .into(userImagen)
        }
        // The menu is cleared and rebuilt on each call, so a user change does not duplicate
        // entries. The account entry lists accounts when prefs.clients holds more than one client
        // and otherwise offers adding a user, and help is added only when helpMenuURL is not
        // empty.
        menuAdapter.clear()
        if (prefs.clients.size > 1) {
            menuAdapter.addMenu(
                MenuNavigation(
                    "account",
                    R.string.see_accounts,
                    R.drawable.ic_baseline_person_24,
                    false,
                    0
                )
            )
        } else {
            menuAdapter.addMenu(
                MenuNavigation(
                    "account",
                    R.string.add_new_user,
                    R.drawable.ic_baseline_person_add_24,
                    false,
                    0
                )
            )
        }
        menuAdapter.addMenu(
            MenuNavigation(
                "my_trips",
                R.string.menu_main_travels,
                R.drawable.ic_trip,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "reservations",
                R.string.menu_main_reservatios,
                R.drawable.ic_empty_services,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "favorites",
                R.string.menu_main_favorites,
                R.drawable.ic_heart,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "payment_methods",
                R.string.menu_main_payment,
                R.drawable.ic_credit_cards_payment,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "support",
                R.string.title_activity_tickets,
                R.drawable.ic_support,
                false,
                0
            )
        )
        if (!TextUtils.isEmpty(UtilsFunction.helpMenuURL)) {
            menuAdapter.addMenu(
                MenuNavigation(
                    "help",
                    R.string.mav_help,
                    R.drawable.ic_help,
                    false,
                    0
                )
            )
        }
        menuAdapter.addMenu(
            MenuNavigation(
                "about",
                R.string.menu_main_about,
                R.drawable.ic_information,
                false,
                0
            )
        )
        menuAdapter.addMenu(
            MenuNavigation(
                "logout",
                R.string.menu_main_logout,
                R.drawable.ic_logout,
                false,
                0
            )
        )

    }

    /**
     * Refreshes only the header photo and name, using the same logo, avatar and blank-portrait
     * order as setInfoUser but without resizing.
     */
    private fun updateProfile() {
        val userImagen: ImageView = findViewById(R.id.user_imagen)
        val userName: TextView = findViewById(R.id.user_name)

        if (FenrolixApplication.client?.isCompany == true && !TextUtils.isEmpty(FenrolixApplication.client?.logo)) {
            Picasso.get().load(FenrolixApplication.client?.logo)
                .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                .into(userImagen)
            userName.text = FenrolixApplication.client?.name
        } else {
            if (!TextUtils.isEmpty(FenrolixApplication.client?.avatar)) {
                Picasso.get().load(FenrolixApplication.client?.avatar)
                    .error(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(userImagen)
            } else {
                Picasso.get().load(R.drawable.com_facebook_profile_picture_blank_portrait)
                    .into(userImagen)
            }

            userName.text = FenrolixApplication.client?.name
        }

    }

    /**
     * reStartView first returns the screen to address selection. Company clients may have several
     * services, so the view model list is observed and a picker opens when it is non-empty; an
     * empty or failed list goes to showErrorDialogReStartView, which shows nothing for an empty
     * success. Other clients observe the single service LiveData.
     */
    private fun getServiceInProgress() {
        reStartView()
        if (FenrolixApplication.client?.isCompany == true) {
            getService(null)
            modelView.serviceInProcessList?.observe(this, Observer { servicesWrapper ->
                servicesWrapper?.data.let { services ->
                    if (servicesWrapper?.status == Resource.Status.SUCCESS && services?.isNotEmpty() == true) {
                        showDialogNewService(services)
                    } else {
                        showErrorDialogReStartView(servicesWrapper)
                    }
                }
            })
        } else {
            getService(modelView.service)
        }
    }

    /**
     * Picking an entry wraps that service in a new LiveData and sends it through getService, so it
     * follows the same status path as a loaded service. The positive button only removes the view
     * model callback.
     */
    private fun showDialogNewService(services: List<Service>) {
        val liveData = MutableLiveData<Resource<Service>>()
        searchDialog = UtilsFunction.showSearchableDialog(
            this,
            services.toItemsSearchable(),
            R.string.main_service_company_in_process,
            object : UtilsFunction.OnItemClickSearchable {
                override fun onItemClicked(item: String, position: Int) {
                    liveData.value = Resource.success(services[position])
                    getService(liveData)
                }

                override fun onButtonPositive() {
                    modelView.removeCallback()
                }
            })
        isFirstTime = false
    }

    /**
     * One label per service in list order, so the dialog position indexes straight back into the
     * list. A service with no destination street gets the "without destination" text.
     */
    private fun List<Service>.toItemsSearchable(): MutableList<String> {
        val items = mutableListOf<String>()
        this.indices.forEach { i ->
            val street = this[i].destination?.street
            if (street != null) {
                items.add(getString(R.string.service_destination) + ": " + this[i].destination?.street)
            } else {
                items.add(getString(R.string.service_destination) + ": " + getString(R.string.without_destine))
            }
        }
        return items
    }

    /**
     * The LiveData returned by the view model may be null, in which case nothing is observed.
     */
    private fun getService(data: LiveData<Resource<Service>>?) {
        modelView.serviceInProgress(data)?.observe(this, Observer { serviceEntiti ->
            if (serviceEntiti?.status == Resource.Status.SUCCESS) {
                updateServiceStatusView(serviceEntiti)
            } else {
                showErrorDialogReStartView(serviceEntiti)
            }
        })
    }



    /**
     * Errors 422 and 401 that carry a message show it in a plain alert. Any other error except 204
     * that has a message shows it one dialog at a time, with 500 replaced by the network error
     * text, so code 500 with message "x" shows the network text. A non-error result or a 204 shows
     * nothing, and the progress closes only once firstTimeMap is false.
     */
    private fun showErrorDialogReStartView(service: Resource<*>?) {
        if (!firstTimeMap)
            dismissProgress()

        if ((service != null && service.status == Resource.Status.ERROR) &&
                (service.error != null && service.error.code == 422 || service.error != null && service.error.code == 401) &&
                service.error.message != null) {

            UtilsFunction.showDialogAlert(this@MainActivity, "", service.error.message
                    ?: getString(R.string.error_dialog_title_service))

        } else if (service != null && service.status == Resource.Status.ERROR &&
                (service.error != null && service.error?.code != 204)
                && service.error?.message != null) {
                var errorMessage = service.error.message ?: ""
                if (service.error.code == 500) {
                    errorMessage = getString(R.string.error_dialog_networK)
                }
            if (!isnetworkErrorShown) {
                isnetworkErrorShown = true
                UtilsFunction.showDialogAlert(this@MainActivity, "", errorMessage, false) {
                    isnetworkErrorShown = false }
            }

        }
    }


    /**
     * For a company client, the picker is dismissed and the view model callback removed when the
     * activity stops.
     */
    override fun onStop() {
        if (FenrolixApplication.client != null && FenrolixApplication.client?.isCompany != null &&
                FenrolixApplication.client?.isCompany == true &&
                searchDialog != null && searchDialog!!.isAdded) {
            modelView.removeCallback()
            searchDialog!!.dismiss()
        }
        super.onStop()
    }


    /**
     * The location id is cleared whenever address selection restarts, so the wallet and payment
     * screens then receive an empty id.
     */
    private fun initSelecctionAddressFragment() {

        modelView.idLocation = ""
        bottomSheetDialogFragment = SelectionOriginDestinationFragment()
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_up,
                        R.anim.slide_out_down)
                .replace(com.libercab.alsa.customer.R.id.container_selector, bottomSheetDialogFragment!!, TAG_FRAGMENTSELECTADDRESSTAG)
                .commit()
    }

    /**
     * Called after an address is picked. The map is cleared and nearby taxis are reloaded, and the
     * picked address gets the draggable marker of the current mode. The other endpoint is redrawn
     * from the search model when known, and the camera fits both. isMyLocationSelected is cleared
     * so later labels use the address text.
     */
    override fun onUpdateMarkers(address: Address) {
        if (mMap != null)
            mMap!!.clear()
        initTaxisNearest(false)
        UtilsFunction.hide(findViewById<View>(R.id.imageSelectionMarker))
        if (modelView.getSelectionMode().value != null && modelView.getSelectionMode().value == SELECIONMODE_ORIGIN) {
            addMarkerAddressSelected(address, MARKER_ORIGIN)
            val addresDestination = modelView.searchOptionsModel.addresDestination
            if (addresDestination != null)
                addMarkerAddressSelected(addresDestination, MARKER_DESTINATION)
            moveCameraOriginDestine(address, addresDestination)

        }
        //OnDestine
        if (modelView.getSelectionMode().value != null && modelView.getSelectionMode().value == SELECIONMODE_DESTINATION) {
            addMarkerAddressSelected(address, MARKER_DESTINATION)
            val addressOrigin = modelView.searchOptionsModel.addressOrigin
            if (addressOrigin != null)
                addMarkerAddressSelected(addressOrigin, MARKER_ORIGIN)
            moveCameraOriginDestine(addressOrigin, address)
        }
            isMyLocationSelected = false

    }

    /**
     * With one side missing the camera centres on the other, and with both missing nothing moves.
     * With both present the coordinates are parsed as doubles and the camera fits their bounds.
     * LatLngBounds.Builder.build needs at least one included point, so at least one address must
     * carry both coordinates.
     */
    private fun moveCameraOriginDestine(addressOrigin: Address?, addressDestine: Address?) {
        if (addressOrigin == null || addressDestine == null) {
            moveCameraToAddress(if (addressOrigin == null) addressDestine else addressOrigin)
        } else {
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
        // The blue location layer is enabled only when both location permissions are granted; the
        // camera then animates to zoom 18.
        if (mLastKnownLocation != null && mMap != null) {
            val position = LatLng(latitude, longitude)
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap!!.isMyLocationEnabled = true
            }
            findViewById<FloatingActionButton>(R.id.fab_location).show()
            if (mMap != null) {
                mMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 18f))

            }
        }

    }


    /**
     * *
     * Starts the supportFragmentMap and notifies when supportFragmentMap is ready to use.
     */

    private fun initMap() {
        // The map arrives asynchronously in onMapReady; without a map fragment onMapReady never
        // runs.
        mapFragment = supportFragmentManager.findFragmentById(com.fenroLix.R.id.map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }


    /**
     * Starts the location updates unless a fix arrived before the map was ready; that fix is
     * placed by onMapReady itself.
     */
    private fun recoverLastLocation() {
        if (mLastKnownLocation == null && PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            getLastLocation()
        }
    }

    /**
     * Hides the address alert while no origin is set yet.
     */
    private fun cancelAlertAddress() {
        ViewUtils.setvisibility(this, findViewById<View>(R.id.txtAlertAddressInfo), View.GONE)
    }


    /**
     * *
     * Asks to enable location if it is off, requests the location permissions
     * and resumes location updates when they were requested.
     */

    override fun onStart() {
        super.onStart()
        // Because isLocationErrorShown stays true, the dialog appears once per activity instance.
        // Its action opens the system location settings, and the return from them sets
        // firstTimeMap again in onActivityResult.
        if (!PermissionUtil.isLocationEnabled(baseContext) && !isLocationErrorShown)  {
            isLocationErrorShown = true
            UtilsFunction.showDialogAlert(this@MainActivity, "", getString(R.string.main_activate_location),
                    true) {
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivityForResult(myIntent, ACTIVITY_RESULT_LOCATION_SETTINGS)
                    }
        }

        // A missing permission is requested here and handled in onRequestPermissionsResult; with
        // permission held, updates restart only if mRequestingLocationUpdates is set.
        if (!PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSIONS, REQUEST_LOCATION)

        } else if (mRequestingLocationUpdates) {
            getLastLocation()
        }

    }

    /**
     * Method to get the   last location
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {


        // The waiting dialog is shown only for the initial placement, never during a trip.
        if (firstTimeMap && !isServiceInProcess) {
            showProgress(R.string.waiting_location)
        }

        // Starts continuous updates with mLocationRequest on the calling thread's looper, and
        // fixes arrive in locationCallback. createLocationRequest and createLocationCallback must
        // have run first, as onCreate ensures.
        fusedLocationClient.requestLocationUpdates(mLocationRequest!!, locationCallback!!, Looper.myLooper()!!)

    }


    /**
     * The same position is written to the search model and sent to the view model.
     */
    internal fun updatePosition(lat: Double?, lon: Double?) {
        modelView.searchOptionsModel.position = Position(lat, lon)
        modelView.updateLocations(Position(lat, lon))
    }

    private fun setStatusBar() {
        val decor = window.decorView
        // Lets the layout draw under a transparent status bar; onMapReady then pads the compass
        // below the app bar.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Clears the locator, resets views and view model, and marks the current location as selected
     * so the next camera idle geocodes it. It then shows a new address selection fragment.
     */
    private fun reStartView() {
        modelView.locator = null
        resetViewElements()
        modelView.resetModelView()
        isMyLocationSelected = true
        initSelecctionAddressFragment()
    }

    /**
     * Takes the screen out of trip mode. isServiceInProcess becomes false, the next trip fix is
     * unthrottled, the toolbar returns to drawer mode, the taxi panel hides and the map is
     * cleared. The selection markers are forgotten and every fragment except the map is removed.
     */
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
        markerAddressDestinationSelected = null
        markerAddressOriginSelected = null
        clearStack()

        findViewById<TextView>(R.id.appointmentPointText).visibility = View.GONE


    }

    /**
     * Back stack entries are popped synchronously. Every remaining fragment other than the
     * SupportMapFragment is then removed in its own transaction; commit is asynchronous, so the
     * list being iterated does not change during the loop.
     */
    private fun clearStack() {
        //Here we are clearing back stack fragment entries
        val backStackEntry = supportFragmentManager.backStackEntryCount

        if (backStackEntry > 0) {
            for (i in 0 until backStackEntry) {
                supportFragmentManager.popBackStackImmediate()
            }
        }

        //Here we are removing all the fragment that are shown here
        if (supportFragmentManager != null && supportFragmentManager.fragments != null && supportFragmentManager.fragments.size > 0) {
            for (i in supportFragmentManager.fragments.indices) {
                val mFragment = supportFragmentManager.fragments[i]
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
            // The flag is consumed here, so one cancelled card opens the grouping dialog once.
            cancelCreditCard = false
            val transaction = supportFragmentManager.beginTransaction()
            val dialog = AgrupationListDialogFragment()
            // back is set on the class, not on this dialog instance.
            AgrupationListDialogFragment.back = true
            // Choosing a grouping continues with onConfirmAddress, which runs the card check
            // again. Going back drops the current service and restarts address selection.
            dialog.mListener = object : AgrupationListDialogFragment.OnAgrupationSelectedListener {

                override fun onAgrupationClicked() {
                    onConfirmAddress()
                }

                override fun onBack() {
                    modelView.serviceInProcess?.value = null
                    reStartView()

                }
            }
            dialog.show(transaction, "dialog_o")

        } else if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            // With the drawer closed, default back handling runs unless the mode is WAITING_MODE,
            // where the press is swallowed and the activity stays.
            if (modelView.getSelectionMode().value == null ||
                    modelView.getSelectionMode().value != WAITING_MODE) {
                super.onBackPressed()
            }
        }

    }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    val configurationApp = FenrolixApplication.configurationApp
    if (configurationApp?.walletConfig?.enable == true) {
      UtilsFunction.hide(findViewById<ImageButton>(R.id.nav_wallet))
    } else {
      UtilsFunction.hide(findViewById<ImageButton>(R.id.nav_wallet))
    }
    return true
  }

  /**
   * The wallet item passes the current location id the same way as the toolbar wallet button.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.action_piggy_bank -> {
        val intent = Intent(this@MainActivity, WalletActivity::class.java)
        intent.putExtra("LOCATION", modelView.idLocation)
        startActivity(intent)
        return true
      }

      else -> super.onOptionsItemSelected(item)
    }
  }

  private fun showWebView(title: String, url: String) {
    val intent = Intent(this@MainActivity, DisclaimerActivity::class.java)
    intent.putExtra("title", title)
    intent.putExtra("url_conditions", url)
    startActivity(intent)
  }

  /**
   * The result, under ACTIVITY_RESULT_OPEN_SERVICE, can announce a new scheduled service or return
   * a service in progress.
   */
  private fun showSchedule() {
    val intent = Intent(this@MainActivity, ScheduleServicesActivity::class.java)
    startActivityForResult(intent, ACTIVITY_RESULT_OPEN_SERVICE)
  }

  private fun showHistory() {
    val intent = Intent(this@MainActivity, ServicesHistoryActivity::class.java)
    startActivity(intent)
  }

  private fun showFavorites() {
    val intent = Intent(this@MainActivity, FavoritesActivity::class.java)
    startActivity(intent)
  }

  /**
   * Menu ids are the strings given to MenuNavigation in setInfoUser; the drawer closes after any
   * id, including one with no branch.
   */
  private fun onNavigationItemSelected(item: MenuNavigation) {
    when (item.id) {
      "legacy" -> UtilsFunction.openBrowser(this@MainActivity, UtilsFunction.conditionsTermsURL)
      "my_trips" -> showHistory()
      "reservations" -> showSchedule()
      "payment_methods" -> showPaymentSelection()
      "support" -> showTickets()
      "favorites" -> showFavorites()
      "account" -> {
        // Same rule as the menu label: several stored clients open the accounts list, otherwise
        // the login screen adds a user.
        if (prefs.clients.size > 1) {
          openAccounts(false)
        } else {
          val intent = Intent(this@MainActivity, LoginActivity::class.java)
          startActivity(intent)
        }

      }

      "messages" -> showMessages()
      "help" -> UtilsFunction.openBrowser(this@MainActivity, UtilsFunction.helpMenuURL)
      "privacy" -> UtilsFunction.openBrowser(this@MainActivity, UtilsFunction.privacyURL)
      "about" -> {
        val intent = Intent(this@MainActivity, AboutActivity::class.java)
        startActivity(intent)
      }

      "logout" -> {
        logOut()
      }
    }
    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

  }

  private fun showTickets() {
    val intent = Intent(this@MainActivity, TicketsActivity::class.java)
    startActivity(intent)
  }

  private fun showMessages() {
    val intent = Intent(this@MainActivity, MessagesActivity::class.java)
    startActivity(intent)
  }

  /**
   * The "delete" extra is true when the screen is opened from logout. Its result under
   * ACTIVITY_RESULT_LOGIN either logs out or reloads the user in onActivityResult.
   */
  private fun openAccounts(isSessionVisible: Boolean) {
    val intent = Intent(this@MainActivity, AccountsActive::class.java)
    intent.putExtra("delete", isSessionVisible)
    startActivityForResult(intent, ACTIVITY_RESULT_LOGIN)
  }

  /**
   * Function to open any url on the browser.
   *
   * @param url Url String to open
   */
  private fun openUrl(url: String) {
    if (url.isNotEmpty()) {
      val openURL = Intent(android.content.Intent.ACTION_VIEW)
      openURL.data = Uri.parse(url)
      try {
        startActivity(openURL)
      } catch (e: ActivityNotFoundException) {
        Toast.makeText(baseContext, "Error", Toast.LENGTH_SHORT).show()
      }
    }
  }

  private fun showPaymentSelection() {
    val intent = Intent(this@MainActivity, PaymentMethodsActivity::class.java)
    intent.putExtra("LOCATION", modelView.idLocation)
    startActivity(intent)
  }

  /*
   Closes the user session. With several accounts opens the account list, otherwise shows an alert
   dialog to confirm the logout action
  */
  private fun logOut() {
    if (prefs.clients.size > 1) {
      openAccounts(true)
    } else {
      UtilsFunction.showDialogAlert(this, "", getString(R.string.main_confirm_logout), true) {
        onLogout()
      }
    }

  }

  /**
   * finish() removes this screen, so back from the login screen does not return to it.
   */
  private fun onLogout() {
    modelView.logOut()
    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
    finish()
  }

  /**
   * A grant restarts the first-map flow. A denial sets permisionDenied, so the camera idle
   * listener can leave the first-map state without a fix.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode == REQUEST_LOCATION) {
      if (PermissionUtil.verifyPermissions(grantResults)) {
        firstTimeMap = true
        getLastLocation()
      } else {
        permisionDenied = true
        Toast.makeText(baseContext, getString(R.string.error_no_permision_granted), Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Sets the padding and listeners and hides the built-in map buttons, then places a fix that
   * arrived before the map. It starts location updates if no fix exists yet and loads nearby
   * taxis.
   */
  override fun onMapReady(googleMap: GoogleMap) {
    if (mapFragment != null) {
      val v = mapFragment?.view
      UtilsFunction.setPaddingCompass(v, findViewById<AppBarLayout>(R.id.appBarLayout))
    }
    mMap = googleMap
    mMap!!.setPadding(0, 0, 25, 0)
    mMap?.setOnMapClickListener(this)
    mMap?.setOnMarkerClickListener(this)

    //not show google map buttons
    mMap?.uiSettings?.isMyLocationButtonEnabled = false
    mMap?.uiSettings?.isMapToolbarEnabled = false
    mMap?.uiSettings?.isZoomControlsEnabled = false

    if (mLastKnownLocation != null) {
      updateUILocation(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude)
    }

    // Runs each time the camera stops. The address alert is hidden while no origin is set, and the
    // reference point panel is always hidden. After the first placement, in origin or destination
    // mode, a pending current-location selection is reverse geocoded once at the camera centre.
    // The first-map state ends once a fix exists, location is off or permission was denied.
    mMap?.setOnCameraIdleListener {
            if (modelView.selectedAddresOptionModelView.value == null ||
                    !modelView.selectedAddresOptionModelView.value!!.isOriginFilleSetted!!) {
                cancelAlertAddress()
            }
            ViewUtils.setvisibility(this@MainActivity, findViewById<View>(R.id.reference_point_layout), View.GONE)
      // 13 and 12 are the destination and origin selection modes
      if (!firstTimeMap && (modelView.getSelectionMode().value == SELECIONMODE_DESTINATION || modelView.getSelectionMode().value == SELECIONMODE_ORIGIN)) {
        if (isAddressFromSearch) {
          isAddressFromSearch = false
        }
            if (isMyLocationSelected) {
                isMyLocationSelected = false
                modelView.setisMyLocationSelected(false)
                modelView.getAddressbyCoordinates(mMap!!.cameraPosition.target)

            }
      }
      if (mLastKnownLocation != null || !PermissionUtil.isLocationEnabled(baseContext) || permisionDenied) {
        firstTimeMap = false
      }
    }

    mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
      override fun onMarkerDrag(marker: Marker) {
      }

      // Dropping a selection marker switches the mode to that marker's side and stores the drop
      // point as the position.
      override fun onMarkerDragEnd(marker: Marker) {
        if (marker == markerAddressOriginSelected) {
          modelView.setModeSelection(SELECIONMODE_ORIGIN)
        } else if (marker == markerAddressDestinationSelected) {
          modelView.setModeSelection(SELECIONMODE_DESTINATION)
        }
        updatePosition(marker.position.latitude, marker.position.longitude)
      }

      override fun onMarkerDragStart(marker: Marker) {
      }
    })

    // The location button restarts location updates; a fix is used for centring only while
    // firstTimeMap is true.
    findViewById<FloatingActionButton>(R.id.fab_location).setOnClickListener {
      getLastLocation()
    }
        recoverLastLocation()
        initTaxisNearest(false)
  }

  /**
   * The direction type is not used here; the search screen takes its mode from the search model.
   */
  override fun onDirectionClick(typeDirecctionSelected: Int) {
    openSearchAddressActivity()
  }

  /**
   * Starts an Activity to search for an address.
   */
  private fun openSearchAddressActivity() {
    // The whole search model travels under "SEARCHMODEL_EXTRA" and comes back under the same key
    // in onActivityResult.
    val intent = Intent(this@MainActivity, SelectionAddressActivity::class.java)
    intent.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
    startActivityForResult(intent, REQUEST_CODE_FRAGMENT_SEARCH_DIRECTION)
  }

  /**
   * Starts an Activity to search for an address on the map.
   */
  private fun openSearchAddressInMapActivity() {
    // Opened when a search result asks for map selection; its result returns under
    // CODE_FOR_SEARCH_ADDRESS.
    val intent = Intent(this@MainActivity, SelectionAddressInMapActivity::class.java)
    intent.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
    startActivityForResult(intent, CODE_FOR_SEARCH_ADDRESS)
  }

  /**
   * Confirming goes through the card check, which ends in showOrderNow unless the user leaves the
   * card dialog.
   */
  override fun onConfirmAddress() {
    checkAddCreditCard()
  }

  /**
   * Changes the view to the service confirmation mode.
   */
  private fun showOrderNow() {
    modelView.confirmServiceDirecction()
    initOrderNowView()
  }

  /**
   * Loads the request and display the nearest taxis markers
   */
  private fun initTaxisNearest(isHideStatus: Boolean) {
    // Each successful result adds one taxi marker per driver that has coordinates. The driver is
    // set as the marker tag so onMarkerClick can recognise it, and the title carries the driver's
    // time when the app configuration allows it.
    modelView.getNearest(isHideStatus).observe(this@MainActivity, Observer {
      if (it?.status == Resource.Status.SUCCESS) {
        it.data?.nearestTaxi?.let { drivers ->
          if (drivers.isNotEmpty()) {
            for (driver in drivers) {
              val markerTaxi = addMarkerTaxi(driver.latitude?.toDouble(), driver.longitude?.toDouble())
              if (FenrolixApplication.configurationApp?.showDistanceToNearTaxisForCustomer == true && markerTaxi != null) {
                markerTaxi.title = driver.time
              }
              markerTaxi?.tag = driver
            }
          }
        }
      }
    })
  }

  /**
   * moves the map toolbar to the map view mode.
   */
  private fun updateMapToOrderNowView() {
    // The back arrow replaces the drawer icon, and the toolbar handler decides at click time: with
    // the drawer indicator disabled it goes back, otherwise it opens the drawer.
    setToolbarIconsVisivility(iconsAreVisible = true, isBactNavegationAvailable = true)
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
      if (!toggle.isDrawerIndicatorEnabled) {
        onBackPressed()
      } else {
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
      }
    }
    // With a decoded destination the full route is drawn; with only an origin that has both
    // coordinates, just the origin marker is drawn.
    if (modelView.addresDestinationDecode.value?.data != null) {
      setRouteView()
    } else if (!modelView.addresOriginDecode.value?.data?.latitude.isNullOrEmpty() && !modelView.addresOriginDecode.value?.data?.longitude.isNullOrEmpty()) {
      modelView.setModeSelection(NO_ADRRESS_SEARCH)
      addMarkerRouteAddress(modelView.addresOriginDecode.value!!.data!!.latitude?.toDouble(), modelView.addresOriginDecode.value!!.data!!.longitude?.toDouble(), MARKER_ORIGIN)
    }
  }




    /**
     * Company clients order at once. Others observe the service LiveData, where SUCCESS means a
     * service already exists and reloads it. Any status other than SUCCESS and EMPTY, null
     * included, creates a new service, and the orderNow flag limits this to once, so emissions
     * null and then ERROR create one service, not two.
     */
    override fun onButtonOrderNow() {
        isFirstTime = false
        orderNow = true
        val client = FenrolixApplication.client
        if (client != null && client.isCompany) {
            orderNow = false
            orderNow()
        } else {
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

    /**
     * Marks the service as canceling in the view model, then passes a status to the searching
     * fragment.
     */
    override fun onCancelationClicked(cancelation: Extra) {
        modelView.cancelingService()
        updateWaitingFragment(15) //cancel
    }

    /**
     * A result that is not cancelled may carry a new search model. From the map search it only
     * refreshes the selection fragment. From the address search it may also open the map search
     * and centre on the address of the current mode. The profile, location settings and account
     * branches below run even on RESULT_CANCELED.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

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
                    // Marks the address as coming from search for the camera idle listener before
                    // the camera moves below.
                    isAddressFromSearch = true
                    var searchAddressModel = data.getParcelableExtra("SEARCHMODEL_EXTRA") as SearchAddressModel
                    var isOpenInMap = data.getBooleanExtra("SEARCHMODEL_EXTRA_IN_MAP", false)
                    modelView.searchOptionsModel = searchAddressModel
                    bottomSheetDialogFragment?.updateUiFromSearch()
                    if (isOpenInMap) {
                        openSearchAddressInMapActivity()
                    }
                    if (searchAddressModel.modeSelection == SELECIONMODE_DESTINATION) {
                        if (searchAddressModel.addresDestination != null)
                            moveCameraToAddress(searchAddressModel.addresDestination)
                    } else if (searchAddressModel.modeSelection == SELECIONMODE_ORIGIN) {
                        if (searchAddressModel.addressOrigin != null)
                            moveCameraToAddress(searchAddressModel.addressOrigin)
                    }
                }
            }
        }
        /*Usuario General*/
        if (requestCode == ACTIVITY_RESULT_USER_IS_UPDATED) {
            // Runs for any result code, so the header is refreshed even when the profile screen is
            // cancelled.
            updateProfile()

        } else if (requestCode == ACTIVITY_RESULT_LOCATION_SETTINGS) {
            // firstTimeMap is set again so the next fix is centred; updates start only if
            // permission is held.
            this.firstTimeMap = true
            if (PermissionUtil.hasPermissions(this, LOCATION_PERMISSIONS)) {
                getLastLocation()
            }
        }

        /*Logare*/
        if (requestCode == ACTIVITY_RESULT_LOGIN) {
            // The account screen asks for logout through a "logout" extra; updateUser still runs
            // after onLogout.
            if (data != null && data.getBooleanExtra("logout", false)) {
                onLogout()
            }
            updateUser()
        }

        /*Cuando se programa un nuevo servicio**/
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_OPEN_SERVICE) {
            if (data != null) {
                // "newScheduled" shows a confirmation and arms the tap target for the next
                // order-now fragment. "serviceInProgress" loads the returned service directly, or
                // reloads from the server when none came back.
                val action = data.getStringExtra("ACTION")
                if (action == "newScheduled") {
                    val message = getString(R.string.message_new_scheduled)
                    UtilsFunction.showDialogAlert(this, "", message)
                    showTapTarget = true
                } else if (action == "serviceInProgress") {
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

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Rebuilds the drawer for the current client, drops the view model callback and reloads that
     * client's service.
     */
    private fun updateUser() {
        setInfoUser()
        modelView.removeCallback()
        getServiceInProgress()
    }

    private fun initOrderNowFragment() {

        // An existing order-now fragment is removed and replaced by a fresh one, and showTapTarget
        // is handed over once and reset.
        orderNowFragment = supportFragmentManager.findFragmentByTag("ORDER_NOW") as OrderNowFragment?
        if (orderNowFragment == null) {
            orderNowFragment = OrderNowFragment()
        } else {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(orderNowFragment!!).commit()
            orderNowFragment = OrderNowFragment()
        }
        orderNowFragment?.showTapTarget = showTapTarget
        showTapTarget = false
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
        transaction.replace(com.libercab.alsa.customer.R.id.container_selector, orderNowFragment!!, "ORDER_NOW").commit()
    }


    /**
     * Padding is applied before the camera fit so the bounds avoid the app bar and bottom panel,
     * then removed. Markers are added for each side that has both coordinates, and build needs at
     * least one of them.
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
        latDestination = addressOrigin?.data?.latitude
        lngDestnation = addressOrigin?.data?.longitude
        if (!latDestination.isNullOrEmpty() && !lngDestnation.isNullOrEmpty()) {
            val latValue = latDestination.toDouble()
            val lngValue = lngDestnation.toDouble()
            addMarkerRouteAddress(latValue, lngValue, MARKER_ORIGIN)
            builder.include(LatLng(latValue, lngValue))
        }
        modelView.setModeSelection(NO_ADRRESS_SEARCH)
        val view = this.mapFragment?.view
        val bounds = builder.build()
        MapsUtils.moveCamera(view, mMap, bounds)
        setPaddingMap(false)
    }

    /**
     * Without padding all sides are zero. With it the top is the app bar height plus 40 px and the
     * bottom is the panel height plus 40 px, so 160 px and 600 px give 200 px top and 640 px
     * bottom.
     */
    private fun setPaddingMap(hasPaddingBotton: Boolean) {
        var sizeFragment = 0
        var sizeAppBar = 0
        if (hasPaddingBotton) {
            val fragment = findViewById<FrameLayout>(R.id.container_selector)
            sizeFragment = fragment.height + 40
            val appbar = findViewById<AppBarLayout>(R.id.appBarLayout)
            sizeAppBar = appbar.height + 40
        }
        mMap?.setPadding(0, sizeAppBar, 0, sizeFragment)
    }

    /**
     * The client marker shows the time to the passenger when it is known. At status 7 it is tinted
     * with the secondary colour and its text is hidden.
     */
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
                text.visibility = View.GONE
            } else {
                text.visibility = View.GONE
            }
        }
        addMarkerToMapView(latDestination, lngDestnation, ViewUtils.getIconFactory(this, markerClient))
    }

    /**
     * Returns the marker so callers can set its title and tag; it is null when a coordinate is
     * missing or the map is not ready.
     */
    private fun addMarkerTaxi(latDestination: Double?, lngDestnation: Double?): Marker? {
        val markerTaxi = layoutInflater.inflate(R.layout.marker_taxi, null)
        return addMarkerToMapView(latDestination, lngDestnation, ViewUtils.getIconFactory(this, markerTaxi))
    }

    /**
     * The marker is anchored at the generator's anchorU and anchorV before the bitmap from
     * makeIcon is set, so the icon's anchor point sits on the coordinate.
     */
    private fun addMarkerToMapView(latDestination: Double?, lngDestnation: Double?, markerTaxi: IconGenerator): Marker? {

        var marker: Marker? = null

        if (latDestination != null && lngDestnation != null) {
            marker = mMap?.addMarker(MarkerOptions()
                .position(LatLng(latDestination, lngDestnation))
                .anchor(markerTaxi.anchorU, markerTaxi.anchorV))
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(markerTaxi.makeIcon()))
        }
        return marker
    }


    /**
     * Non-draggable route marker labelled from serviceApplication. The result is kept in
     * markerAddressOrigin or markerAddresDestination, which onMarkerClick uses to reopen editing;
     * a missing coordinate leaves that reference null.
     */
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
        viewMarker.tag = mode
        viewMarker.findViewById<ConstraintLayout>(R.id.markerDirection).setOnClickListener { }

        val iconFactory: IconGenerator = ViewUtils.getIconFactory(this@MainActivity, viewMarker)

        if (latitude != null && longitude != null) {
            markerAddress = mMap?.addMarker(MarkerOptions()
                    .position(LatLng(latitude, longitude))
                    .anchor(iconFactory.anchorU, iconFactory.anchorV))
            markerAddress?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
        }
        if (mode == MARKER_ORIGIN) {
            markerAddressOrigin = markerAddress
        } else if (mode == MARKER_DESTINATION) {
            markerAddresDestination = markerAddress
        }
    }


    /**
     * The label is the current location when isMyLocationSelected is set, else "street, number"
     * when a street exists, else the address name, else the generic origin or destination text;
     * street "Main" and number "5" give "Main, 5". The previous marker of the same side is removed
     * before the new one is stored. The option model must already hold a value, since it is read
     * with !!.
     */
    private fun addMarkerAddressSelected(address: Address?, mode: Int) {
        val viewMarker: View = layoutInflater.inflate(R.layout.marker_route, null);

        val markerImage: ImageView = viewMarker.findViewById(R.id.backgroundMarker3)
        val textAddress: TextView = viewMarker.findViewById(R.id.text)
        var markerAddress: Marker? = null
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
        if (mode == MARKER_ORIGIN) {
            if (latitude != null && longitude != null) {
                markerAddress = mMap?.addMarker(MarkerOptions()
                        .position(LatLng(latitude, longitude))
                        .draggable(true)
                        .anchor(iconFactory.anchorU, iconFactory.anchorV))
                if (markerAddressOriginSelected != null)
                    markerAddressOriginSelected!!.remove()
                markerAddressOriginSelected = markerAddress
                markerAddress?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
            }
        } else if (mode == MARKER_DESTINATION) {
            if (latitude != null && longitude != null) {
                markerAddress = mMap?.addMarker(MarkerOptions()
                        .position(LatLng(latitude, longitude))
                        .draggable(true)
                        .anchor(iconFactory.anchorU, iconFactory.anchorV))
                if (markerAddressDestinationSelected != null) markerAddressDestinationSelected!!.remove()
                markerAddressDestinationSelected = markerAddress
                markerAddress?.setIcon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
            }
        }
        findViewById<View>(R.id.containerSearchOptions).visibility = View.VISIBLE
        val model = modelView.selectedAddresOptionModelView.value
        // The option model leaves its initial state and isOriginFilleSetted becomes true, which
        // the camera idle listener reads to keep the address alert hidden.
        model!!.isInitialState = false
        model.isOriginFilleSetted = true
        modelView.setselectedAddresOptionModelView(model)
        ViewUtils.setvisibility(this, findViewById<View>(R.id.txtAlertAddressInfo), View.GONE)
        ViewUtils.setvisibility(this, findViewById<View>(R.id.markerImage), View.VISIBLE)
    }


    private fun moveCameraToAddress(address: Address?, animated: Boolean = true) {
        var latitude: String? = address?.latitude
        var longitude: String? = address?.longitude
        if (!(latitude.isNullOrEmpty() || longitude.isNullOrEmpty() || TextUtils.isEmpty(longitude) || TextUtils.isEmpty(latitude))) {
            val longitudeDestination = longitude!!.toDouble()
            val latitudeDestination = latitude.toDouble()
            if (animated) {
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitudeDestination, longitudeDestination), 17f))
            } else {
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitudeDestination, longitudeDestination), 17f))
            }
        }
    }

    /**
     * Every status emitted by the view model goes through the same handler as a loaded service.
     */
    private fun getStatusService() {
        modelView.getServiceStatus().observe(this, Observer {
            updateServiceStatusView(it)
        })
    }

    /**
     * The progress is closed by dismissProgress, which updateServiceStatusView calls once
     * firstTimeMap is false and onLocationChanged calls on each fix.
     */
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

    /**
     * isServiceInProcess is reset on each call and set again only by status 7. A non-success
     * result or a null status changes nothing else, and statuses not listed below are ignored.
     */
    private fun updateServiceStatusView(service: Resource<Service>?) {
        val status = service?.data?.rawStatus
        isServiceInProcess = false
        if (service?.status == Resource.Status.SUCCESS && status != null) {
            if (!firstTimeMap)
                dismissProgress()
            when (status) {
                // Statuses 1 and 2 clear all fragments, lock the map in WAITING_MODE and show the
                // meeting point. A prepaid service gets the prepaid fragment and any other service
                // the searching fragment.
                1, 2 -> {
                    clearStack()
                    modelView.setModeSelection(WAITING_MODE)
                    mMap?.clear()
                    val address = modelView.serviceApplication.originDirection
                    setToolbarTextAppoinmentPoint(address?.name ?: "", View.VISIBLE)
                    if (service.data!!.prepaid)
                        updatePrepaidFragment(status, service.data!!.canBePaid)
                    else
                        updateWaitingFragment(status)
                }
                // Statuses 3 and 6 draw the taxi, its track and the pick-up address, then show or
                // update the taxi-coming fragment.
                3, 6 -> {
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street ?: "", View.VISIBLE)
                    setRouteToTaxi()
                    updateServiceInProcessFragment(status)
                }
                // Status 7 switches to trip tracking. Location updates are started while
                // isFirstTimeServiceInCourse is true, which lasts until the first trip fix has
                // been handled.
                7 -> {
                    isServiceInProcess = true
                    modelView.setModeSelection(SERVICE_PROGRESS)
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street ?: "", View.GONE)
                    if (isFirstTimeServiceInCourse) {
                        getLastLocation()
                    }
                    updateServiceInProcessFragment(status)
                }
                // Status 8 clears the map and shows the finished fragment, or goes straight to
                // rating when the service is already paid.
                8 -> {
                    mMap?.clear()
                    setPaddingMap(false)
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street ?: "", View.GONE)
                    updateServiceFinished(8, service.data!!.canBePaid)
                    modelView.setModeSelection(SERVICE_FINISHED)
                }
                // Status 9 shows the no-taxi dialog unless the view model is already retrying.
                9 -> {
                    if (modelView.isRetry().value != true) {
                        updateViewServiceRetry(service.data!!.showIncentivatorMessage, false)
                    }
                }
                // Statuses 4 and 5 show the status title as an alert and restart the screen.
                4, 5 -> {
                    updateViewServiceInterrupted(status)
                }
                // Statuses 10 to 12 lock the map in TAXI_ARRIVED, show the address and place the
                // taxi marker when it has a latitude.
                10, 11, 12 -> {
                    setPaddingMap(false)
                    modelView.setModeSelection(TAXI_ARRIVED)
                    val address = service.data!!.address
                    setToolbarTextAppoinmentPoint(address?.street ?: "", View.VISIBLE)
                    updateServiceInProcessFragment(status)
                    val taxi = service.data!!.taxi
                    mMap?.clear()
                    if (taxi != null && !TextUtils.isEmpty(taxi.latitude)) {
                        addMarkerTaxi(taxi.latitude!!.toDouble(), taxi.longitude!!.toDouble())
                    }
                }
                // For status 13, a prepaid service that can be paid stays on the prepaid fragment.
                // Otherwise a dialog shows the scheduled date, the time and the fare when known,
                // then the drawer count is refreshed and the screen restarts.
                13 -> {
                    if (service.data!!.prepaid) {
                        if (service.data!!.canBePaid)
                            updatePrepaidFragment(status, service.data!!.canBePaid)
                        else {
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

    /**
     * Resets the views, then offers two actions. The first restarts address selection. The second
     * retries by reopening order-now or, when the retry came from a notification, through the view
     * model.
     */
    private fun updateViewServiceRetry(showMessageIncentivator: Boolean, isRetryFromNotification: Boolean) {
        resetViewElements()
        var messageAlert = getString(R.string.alert_no_taxi_info)
        var title = getString(R.string.alert_no_taxi_title)
        if (showMessageIncentivator) {
            messageAlert = getString(R.string.alert_no_taxi_incentivator)
            title = getString(R.string.alert_no_taxi_title_incentivator)
        }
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

    /**
     * The first emission shows the retry dialog and later emissions reopen the order-now view;
     * isFirstTimeRetry is not reset in this class.
     */
    private fun getServiceToRetry() {
        modelView.retryService().observe(this, Observer {
            if (isFirstTimeRetry) {
                val isMessageToIncentivator = it?.data?.showIncentivatorMessage ?: false
                updateViewServiceRetry(isMessageToIncentivator, true)
                isFirstTimeRetry = false
            } else {
                initOrderNowView()
            }
        })
    }


    /**
     * Clears the map and shows a fresh order-now fragment. It then switches the toolbar to back
     * mode, draws the route and reloads nearby taxis.
     */
    private fun initOrderNowView() {
        mMap?.clear()
        initOrderNowFragment()
        updateMapToOrderNowView()
        initTaxisNearest(true)

    }



    /**
     * Trip view: a destination marker and a taxi marker at the device's own last fix. The camera
     * fits both, or zooms to 18 on the fix when there is no destination. The recorded track is
     * drawn as a polyline and the map is padded for the bottom panel.
     */
    private fun setMarkerTaxiDestination() {
        mMap?.clear()
        val serviceEntity = modelView.serviceInProcess?.value?.data
        val latDestination = serviceEntity?.destination?.latitude
        val logDestination = serviceEntity?.destination?.longitude
        if (serviceEntity?.destination != null) {
            if (!TextUtils.isEmpty(latDestination) && !TextUtils.isEmpty(logDestination))
                addMarkerClient(
                    latDestination = latDestination?.toDouble(),
                    lngDestnation = logDestination?.toDouble()
                )
        }
        mLastKnownLocation?.let {
            addMarkerTaxi(
                latDestination = it.latitude,
                lngDestnation = it.longitude
            )
        }
        mLastKnownLocation?.let {
            if (!TextUtils.isEmpty(latDestination) && !TextUtils.isEmpty(logDestination)) {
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

                val cameraPosition = CameraUpdateFactory.newLatLngZoom(
                    LatLng(it.latitude, it.longitude),
                    18f
                )
                mMap?.animateCamera(cameraPosition)
            }
        }
        if (modelView.taxiPositionsInProgress.isNotEmpty()) {
            MapsUtils.addPolyLine(
                mMap, mapFragment?.view,
                modelView.taxiPositionsInProgress
            )
        }
        setPaddingMap(true)
    }

    /**
     * Draws the taxi, the first recorded taxi position with a polyline, and the pick-up address,
     * then fits the camera over them. The mode goes to SERVICE_PROGRESS and then
     * NO_ADRRESS_SEARCH, so observers see both. LatLngBounds.Builder.build needs at least one
     * point, so the taxi or the address must have coordinates.
     */
    private fun setRouteToTaxi() {

        val latlngBoundsBuilder = LatLngBounds.Builder()
        modelView.setModeSelection(SERVICE_PROGRESS)
        mMap?.clear()
        setPaddingMap(true)

        var latTaxi: String? = modelView.serviceInProcess?.value?.data?.taxi?.latitude
        if (!latTaxi.isNullOrEmpty()) {
            var lngTaxi: String? = modelView.serviceInProcess?.value?.data?.taxi?.longitude
            if (!lngTaxi.isNullOrEmpty()) {
                addMarkerTaxi(
                    latDestination = latTaxi?.toDouble(),
                    lngDestnation = lngTaxi?.toDouble()
                )
                latlngBoundsBuilder.include(LatLng(latTaxi!!.toDouble(), lngTaxi!!.toDouble()))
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
                    latDestination = latDestination?.toDouble(),
                    lngDestnation = lngDestination?.toDouble()
                )
                latlngBoundsBuilder.include(
                    LatLng(
                        latDestination!!.toDouble(),
                        lngDestination!!.toDouble()
                    )
                )
            }
        }
        modelView.setModeSelection(NO_ADRRESS_SEARCH)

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
        // A finished fragment that is already added is updated in place; otherwise a new one
        // replaces the container.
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

    /**
     * Shows the address in the toolbar, then hides the drawer and wallet icons and the
     * selected-taxi panel.
     */
    private fun setToolbarTextAppoinmentPoint(addressName: String, visibility: Int) {
        findViewById<TextView>(R.id.appointmentPointText).apply {
            text = addressName
            ViewUtils.setvisibilityFadeInOut(baseContext, this, visibility)
        }
        setToolbarIconsVisivility(false, false)
        findViewById<View>(R.id.lyTaxiSelected).apply {
            this.visibility = View.GONE
        }
    }

    /**
     * With icons visible, back mode disables the drawer indicator before home-as-up is shown, and
     * drawer mode re-enables it afterwards. The icon is reset and, in back mode, the home
     * indicator becomes the back arrow. With icons hidden the indicator and home button are off.
     * supportActionBar and toggle must already be set by initToolbar and initNavegationDrawer.
     */
    private fun setToolbarIconsVisivility(
        iconsAreVisible: Boolean,
        isBactNavegationAvailable: Boolean
    ) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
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
            if (isBactNavegationAvailable) {
                toggle.isDrawerIndicatorEnabled = !isBactNavegationAvailable
            }
            supportActionBar!!.setDisplayHomeAsUpEnabled(isBactNavegationAvailable)
            supportActionBar!!.setDisplayShowHomeEnabled(isBactNavegationAvailable)
            if (!isBactNavegationAvailable) {
                toggle.isDrawerIndicatorEnabled = !isBactNavegationAvailable
            }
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

    /**
     * Alerts with the status title and returns to address selection.
     */
    private fun updateViewServiceInterrupted(status: Int) {
        UtilsFunction.showDialogAlert(
            this, "",
            UtilsFunction.getTitleStatusService(status, this)
        )
        reStartView()
    }


	/**
	 * Uses the same tag as the searching fragment, so a prepaid fragment already added is only
	 * updated. A new one goes on the back stack under TAG_FRAGMENTSEARCHTAXI, which clearStack
	 * pops.
	 */
	private fun updatePrepaidFragment(status: Int, canBePaid: Boolean) {

		val mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENTSEARCHING) as PrePaidFragment?

		if (mFragment != null && mFragment.isAdded) {
			mFragment.updateUI(status, canBePaid)
		} else {
			// creamos la instancia del fragmento y lo mostramos
			val frag = PrePaidFragment()

			supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
					.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENTSEARCHING)
					.addToBackStack(TAG_FRAGMENTSEARCHTAXI)
					.commit()
		}
	}

	/**
	 * A searching fragment that is already added only receives the new status. Otherwise a new one
	 * replaces the container and is pushed on the back stack, where clearStack can pop it.
	 */
	private fun updateWaitingFragment(status: Int) {

		val mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENTSEARCHING) as SearchingTaxiFragment?

		if (mFragment != null && mFragment.isAdded) {
			mFragment.updateUI(status)
		} else {
			// creamos la instancia del fragmento y lo mostramos
			val frag = SearchingTaxiFragment()

			supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
					.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENTSEARCHING)
					.addToBackStack(TAG_FRAGMENTSEARCHTAXI)
					.commit()
		}
	}


	/**
	 * Unlike the searching and prepaid fragments, this one is not added to the back stack.
	 */
	private fun updateServiceInProcessFragment(status: Int) {

		val mFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_TAXICOMING) as TaxiComingFragment?

		if (mFragment != null && mFragment.isAdded) {
			mFragment.updateUI(status)
		} else {
			val frag = TaxiComingFragment()
			supportFragmentManager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
					.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENT_TAXICOMING)
					.commit()
		}
	}

	/**
	 * Removes the view model callback and then shows the rating fragment.
	 */
	override fun onFinishServiceButton() {
		modelView.removeCallback()
		showRatingFragment()
	}

	/**
	 * After rating, the service is dropped from the view model and address selection restarts.
	 */
	override fun onServiceFinisgRating() {
		modelView.serviceInProcess?.value = null
		reStartView()
	}

	/**
	 * Confirming fills the selected-taxi panel with the license and photo. In either case, when an
	 * info fragment exists it is removed, and the taxi's info window is closed and forgotten.
	 */
	override fun onTaxiSelected(confirm: Boolean) {

		if (confirm) {

			findViewById<View>(R.id.lyTaxiSelected).setVisibility(View.VISIBLE)
			findViewById<TextView>(R.id.textLicenseSelected).text = modelView.getTaxi()?.value?.license

			// The avatar is loaded unless it is an empty string
			if (modelView.getTaxi()?.value?.avatar?.isEmpty() != true) {
				Picasso.get().load(modelView.getTaxi()?.value?.avatar).
						error(R.drawable.com_facebook_profile_picture_blank_portrait)
						.into(findViewById<CircleImageView>(R.id.imageAvatarDriverSelected))
			}
		}

		val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_INFOTAXI)
		if (fragment != null) {
			supportFragmentManager.beginTransaction().remove(fragment!!).commit()
			markerTaxiSelected?.hideInfoWindow()
			markerTaxiSelected = null
		}
	}

	/**
	 * Each call places a new rating fragment in the container.
	 */
	private fun showRatingFragment() {

		val frag = RateServiceFragment()
		supportFragmentManager.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
				.replace(com.libercab.alsa.customer.R.id.container_selector, frag, TAG_FRAGMENT_RATE)
				.commit()
	}


	override fun viewHasChange() {


	}

	/**
	 * A new receiver for the two actions is registered on each resume, and the scheduled count is
	 * refreshed.
	 */
	override fun onResume() {
		super.onResume()
		broadCastUpdate = UpdateServiceBroadCast()
		val filterUpdateService = IntentFilter()
		filterUpdateService.addAction("update_service")
		filterUpdateService.addAction("update_num_scheduled")
		registerReceiver(broadCastUpdate, filterUpdateService)

		getNumScheduled()
	}

	/**
	 * The card dialog is dismissed if it is showing, and the receiver held in broadCastUpdate is
	 * unregistered.
	 */
	override fun onDestroy() {

		if (dialogCreditCard != null && dialogCreditCard!!.isShowing) {
			dialogCreditCard?.dismiss()
		}

		super.onDestroy()
		broadCastUpdate?.let { unregisterReceiver(it) }
	}

	private fun buildLocationSettingsRequest() {
	}

	override fun onViewHeigthChanged() {

	}


}
