/*
 * Lets the user pick a place for a new favorite on a Google map and then confirm it. The fragment
 * shares a FavoriteModelView with its host activity. It feeds that model coordinates from four
 * sources: the first GPS fix, the location button, a dragged marker, or an address chosen in a
 * search activity. Whenever the model's address emits, the fragment redraws the marker and the
 * label. Location updates are asked for in onStart and removed either after the first fix or in
 * onStop. Confirming opens a SendFavoriteFragment dialog, but only once the model holds an
 * address.
 */
package com.fenroLix.view.myfavorites.createFavorite

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.ViewUtils
import com.fenroLix.view.myfavorites.FavoriteModelView
import com.fenroLix.view.myfavorites.FavoritesActivity
import com.fenroLix.view.searchAddress.SelectionAddressActivity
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
import kotlinx.android.synthetic.main.fragment_create_favorite.*
import kotlinx.android.synthetic.main.marker_route.view.*

class CreateFavoriteFragment : Fragment(R.layout.fragment_create_favorite), OnMapReadyCallback {
    // Obtained through the host activity's ViewModelProvider, so other fragments of the same
    // activity see the same instance and the same chosen address.
    private lateinit var modelView: FavoriteModelView

    // Stays null until onMapReady runs, and every map call uses ?., so an address that arrives
    // before the map is ready draws no marker and moves no camera.
    private var mMap: GoogleMap? = null

    private var mLocationRequest: LocationRequest? = null
    private var mLastKnownLocation: Location? = null
    private var locationCallback: LocationCallback? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    // Once cleared, it stays false for this instance, so a later stop and start of the fragment
    // never asks for GPS updates again.
    private var firstTimeMap = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a FavoritesActivity for this cast to succeed. modelView and
        // fusedLocationClient are lateinit and get set only in this block.
        activity?.let {
           (it as FavoritesActivity).supportActionBar?.hide()
            modelView = ViewModelProvider(it).get(FavoriteModelView::class.java)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: createLocationRequest must run before onStart, because getLocation
        // does nothing while the request or the callback is still null.
        initMap()
        createLocationRequest()
        init()
    }

    override fun onStart() {
        super.onStart()
        // Updates are asked for only until the first fix has been used.
        if (firstTimeMap) getLocation()
    }

    override fun onStop() {
        // Updates asked for in onStart end here, so no fix reaches a screen that is gone.
        stopLocationUpdate()
        super.onStop()
    }

    private fun init() {
        btn_back.setOnClickListener {
            activity?.onBackPressed()
        }

        UtilsFunction.hide(favoriteOriginnButton)
        confirmDirectionButtom.setOnClickListener {
            openSendFavorite()
        }

        originDirecctionTextView.setOnClickListener {
            openSearchAddressActivity()
        }

        // Observed with viewLifecycleOwner, so the view updates stop when the view is destroyed. A
        // non-empty street shows as "street, number", for example street "Main" and number "12"
        // give "Main, 12". Otherwise the address name is shown. Any status other than SUCCESS, or
        // null data, clears the label and restores the search icon.
        modelView.getAddress().observe(viewLifecycleOwner, Observer { addressResources ->
            val address:Address? = addressResources.data
            if(addressResources?.status == Resource.Status.SUCCESS && address != null) {
                setLocationInMap(address)
                if(address.street?.length ?: 0 > 0){
                    originDirecctionTextView.text = "${address.street}, ${address.number}"
                } else {
                    originDirecctionTextView.text  = address.name
                }
                imgSearchOrigin.setImageResource(R.drawable.ic_person_pin_circle_black_24dp)
            } else {
                originDirecctionTextView.text  = ""
                imgSearchOrigin.setImageResource(R.drawable.ic_search_24dp)
            }
        })

        // While loading, confirming is blocked and the button is dimmed to 0.8 alpha. The
        // placeholder text stays until the address observer writes a new label.
        modelView.loadingAddress.observe(viewLifecycleOwner, Observer { loadingAddress ->
            if(loadingAddress) {
                originDirecctionTextView.text  = "Buscando dirección"
                confirmDirectionButtom.isEnabled = false
                confirmDirectionButtom.alpha = 0.8f
            } else {
                confirmDirectionButtom.isEnabled = true
                confirmDirectionButtom.alpha = 1.0f
            }
        })
    }


    private fun openSendFavorite() {
        // A dialog can only be opened when the model already has an address; otherwise the user
        // just sees a toast.
        if(modelView.getValueAddress() != null){
            childFragmentManager.beginTransaction().let {
                val sendFavoriteFragment = SendFavoriteFragment()
                sendFavoriteFragment.show(it, "dialog")
            }
        } else {
            context?.let { UtilsFunction.longToast(it, "Direccion no definida") }
        }
    }

    // Sends the model's current search state and a favorite flag. The chosen address comes back
    // through onActivityResult under the same request code.
    private fun openSearchAddressActivity(){
        val intent = Intent(requireContext(), SelectionAddressActivity::class.java)
        intent.putExtra("SEARCHMODEL_EXTRA", modelView.searchAddress)
        intent.putExtra("EXTRA_SEARCHMODEL_FAVORITE", true)
        startActivityForResult(intent, INTENTREQUEST.SEARCH_ADDRESSREQUEST)
    }

    private fun setLocationInMap(address: Address){
        // Clearing first keeps at most one marker on the map, because every address emission
        // replaces the previous one.
        mMap?.clear()

        // This view is never attached; it is only rendered into a bitmap by the icon factory.
        val marker = layoutInflater.inflate(R.layout.marker_route, null);

        val backgroundImage = marker.findViewById<ImageView>(R.id.backgroundMarker3)
        val nameAddress = marker.findViewById<TextView>(R.id.text)
        // Fallback order for the label: "street, number" when the street is non-empty, otherwise
        // the address name, otherwise the map_marker_origin string.
        nameAddress.text = if(!TextUtils.isEmpty(address.street)) "${address.street}, ${address.number}"  else address.name ?: getString(R.string.map_marker_origin)
        backgroundImage.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
        marker.markerDirection.setOnClickListener {
        }
        val iconFactory = ViewUtils.getIconFactory(requireContext(), marker)
        val latitude = address.latitude?.toDouble()
        val longitude = address.longitude?.toDouble()
        // If either coordinate is null, the map keeps its cleared state, with no marker and no
        // camera move.
        if (latitude != null && longitude != null) {
            // The marker is draggable, and onMarkerDragEnd sends its final position back to the
            // model.
            mMap?.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    .position(LatLng(latitude, longitude))
                    .draggable(true)
                    .anchor(iconFactory.anchorU, iconFactory.anchorV)
            )
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 18f))

        }
    }

    private fun initMap(){
        (childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.uiSettings?.isMyLocationButtonEnabled = false
        mMap?.uiSettings?.isMapToolbarEnabled = false
        mMap?.uiSettings?.isZoomControlsEnabled = false


        // Padding in pixels, built from view heights measured when the map becomes ready. It keeps
        // the camera's centre and controls clear of the back button and the bottom panel.
        mMap?.setPadding(24, btn_back.height + 30, 0, linearLayout2.height + 20)
        updateUILocation()
        // This button reads the cached last location once; it does not restart continuous updates.
        fab_location.setOnClickListener { getLastLocation() }
        mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {

            }

            override fun onMarkerDrag(marker: Marker) {

            }

            override fun onMarkerDragEnd(marker: Marker) {
                updatePosition(marker.position.latitude, marker.position.longitude)
            }

        })
    }

    private fun createLocationRequest() {
        // Asks for high-accuracy fixes every 1000 ms, but accepts them as often as every 500 ms.
        // The callback is built here so that both objects exist before onStart.
        mLocationRequest = LocationRequest.create()
        mLocationRequest?.interval = 1000
        mLocationRequest?.fastestInterval = 500
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        createLocationCallback()
    }

    private fun createLocationCallback() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the first fix is used; updates stop afterwards
                if (firstTimeMap) {
                    mLastKnownLocation = locationResult.lastLocation
                    updatePosition()
                    updateUILocation()
                    stopLocationUpdate()
                    firstTimeMap = false
                }
            }
        }
    }

    private fun getLocation(){
        // Both fine and coarse permission must be granted; if either is missing, nothing is
        // requested and no permission prompt is shown. Fixes arrive on the main looper, so the
        // callback can touch the map and the model directly.
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && mLocationRequest != null && locationCallback != null
        ) {
            fusedLocationClient.requestLocationUpdates(
                mLocationRequest!!,
                locationCallback!!,
                Looper.getMainLooper()
            )
        }
    }

    private fun stopLocationUpdate() {
        // Runs both after the first fix and in onStop. A second removal for the same callback
        // simply finds nothing to remove.
        if (locationCallback != null)    fusedLocationClient.removeLocationUpdates( locationCallback!!)
    }

    private fun getLastLocation() {
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The provider can report a null last location; in that case mLastKnownLocation
            // becomes null and updatePosition leaves the model unchanged.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    mLastKnownLocation = location
                    updatePosition()
                }
        } else {
            // Without permission, this reuses whatever fix was stored earlier, or does nothing if
            // there is none.
            updatePosition()
        }
    }

    private fun updateUILocation() {
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The blue location dot needs both permissions, but the location button below is shown
            // either way.
            mMap?.isMyLocationEnabled = true
        }
        fab_location.show()
    }

    // Reads the cached fix and passes it to the model only when both coordinates are present.
    private fun updatePosition() {
        val latitude = mLastKnownLocation?.latitude
        val longitude = mLastKnownLocation?.longitude
        if (latitude != null && longitude != null) {
            updatePosition(latitude, longitude)
        }
    }

    private fun updatePosition(latitude: Double, longitude: Double) {
        // Every position source ends here: the first fix, the location button and marker drags all
        // hand their coordinates to the model in the same way.
        modelView.updateLocation(latitude, longitude)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_CANCELED) {
            // Any result code other than RESULT_CANCELED is accepted.
            if (requestCode == INTENTREQUEST.SEARCH_ADDRESSREQUEST) {
                if (data != null && data.hasExtra("SEARCHMODEL_EXTRA")) {
                    val searchModel =
                        data.getParcelableExtra<SearchAddressModel>("SEARCHMODEL_EXTRA")
                    // Only addressOrigin from the returned model is used. A result that lacks it
                    // leaves the current address untouched.
                    if(searchModel?.addressOrigin != null) modelView.setAddress(searchModel.addressOrigin!!)
                }
            }
        }
    }


}
