package com.fenroLix.view.main

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.MenuNavigation
import com.fenroLix.datamodel.Resource
import com.fenroLix.prefs
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.AboutActivity
import com.fenroLix.view.DisclaimerActivity
import com.fenroLix.view.directSelection.InfoTaxiFragment
import com.fenroLix.view.login.LoginActivity
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.myfavorites.FavoritesActivity
import com.fenroLix.view.orderNow.OrderNowFragment
import com.fenroLix.view.paymentMethods.PaymentMethodsActivity
import com.fenroLix.view.rating.RateServiceFragment
import com.fenroLix.view.report.TicketsActivity
import com.fenroLix.view.scheduleservices.ScheduleServicesActivity
import com.fenroLix.view.searchAddress.SelectionAddressActivity
import com.fenroLix.view.searchAddressInMap.SelectionAddressInMapActivity
import com.fenroLix.view.serviceFinished.ServiceFinishedFragment
import com.fenroLix.view.serviceWaitingTaxi.CancelationReasonDialogFragment
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.fenroLix.view.wallet.WalletActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : AppCompatActivity(), OnMapReadyCallback,
  SelectionOriginDestinationFragment.OnSelectionDirectionFragment,
  OrderNowFragment.OnOrderNowFragmentListener,
  CancelationReasonDialogFragment.ListenerCancelationReason,
  OnViewHasChanged,
  ServiceFinishedFragment.OnServiceIsFinished,
  RateServiceFragment.OnServiceRated,
  GoogleMap.OnMarkerClickListener,
  InfoTaxiFragment.OnTaxiInfoListener,
  GoogleMap.OnMapClickListener {

  private val REQUEST_LOCATION = 0
  private var MARKER_ORIGIN = 1
  /**
   * Stays true until the map's first camera settle, so the initial camera positioning is not
   * handled as an address selection in modes 12 or 13.
   */
  private var firstTimeMap = true

  private var mLastKnownLocation: Location? = null
  private var mMap: GoogleMap? = null

  private var mapFragment: SupportMapFragment? = null
  private var markerAddressOriginSelected: Marker? = null
  private var markerAddressDestinationSelected: Marker? = null
  private var permisionDenied = false
  private var isAddressFromSearch = false
  private lateinit var modelView: MainModelView

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    val configurationApp = FenrolixApplication.configurationApp
    if (configurationApp?.walletConfig?.enable == true) {
      UtilsFunction.hide(findViewById<ImageButton>(R.id.nav_wallet))
    } else {
      UtilsFunction.hide(findViewById<ImageButton>(R.id.nav_wallet))
    }
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.action_piggy_bank -> {
        val intent = Intent(this@MainActivity, WalletActivity::class.java)
        // The current location id is passed under the "LOCATION" key.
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

  private fun showSchedule() {
    val intent = Intent(this@MainActivity, ScheduleServicesActivity::class.java)
    startActivityForResult(intent, 500)
  }

  private fun showHistory() {
    val intent = Intent(this@MainActivity, ServicesHistoryActivity::class.java)
    startActivity(intent)
  }

  private fun showFavorites() {
    val intent = Intent(this@MainActivity, FavoritesActivity::class.java)
    startActivity(intent)
  }

  private fun onNavigationItemSelected(item: MenuNavigation) {
    when (item.id) {
      "legacy" -> UtilsFunction.openBrowser(this@MainActivity, UtilsFunction.conditionsTermsURL)
      "my_trips" -> showHistory()
      "reservations" -> showSchedule()
      "payment_methods" -> showPaymentSelection()
      "support" -> showTickets()
      "favorites" -> showFavorites()
      "account" -> {
        // With more than one stored client, the account list opens instead of the login screen.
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
    // Runs after every item, including ids that match no branch.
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

  private fun openAccounts(isSessionVisible: Boolean) {
    val intent = Intent(this@MainActivity, AccountsActive::class.java)
    intent.putExtra("delete", isSessionVisible)
    startActivityForResult(intent, 600)
  }

  /**
   * Function to open any url on the browser.
   *
   * @param url Url String to open
   */
  private fun openUrl(url: String) {
    // An empty url is ignored. If no app can handle the intent, a toast is shown instead of
    // crashing.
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
    // With several accounts, the list opens with "delete" set to true. A single account needs
    // confirmation before logging out.
    if (prefs.clients.size > 1) {
      openAccounts(true)
    } else {
      UtilsFunction.showDialogAlert(this, "", getString(R.string.main_confirm_logout), true) {
        onLogout()
      }
    }

  }

  private fun onLogout() {
    // The session is cleared before the login screen starts, and finish() removes this activity so
    // back does not return to it.
    modelView.logOut()
    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
    finish()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // Results for other request codes are ignored.
    if (requestCode == REQUEST_LOCATION) {
      if (PermissionUtil.verifyPermissions(grantResults)) {
        // Re-arms the first-time state so the camera move to the newly available location is again
        // treated as initial positioning.
        firstTimeMap = true
        getLastLocation()
      } else {
        // Lets the camera-idle listener end the first-time state even though no location will
        // arrive.
        permisionDenied = true
        Toast.makeText(baseContext, getString(R.string.error_no_permision_granted), Toast.LENGTH_SHORT).show()
      }
    }
  }

  override fun onMapReady(googleMap: GoogleMap) {
    if (mapFragment != null) {
      val v = mapFragment?.view
      UtilsFunction.setPaddingCompass(v, findViewById<AppBarLayout>(R.id.appBarLayout))
    }
    mMap = googleMap
    mMap?.setOnMapClickListener(this)
    mMap?.setOnMarkerClickListener(this)

    //not show google map buttons
    mMap?.uiSettings?.isMyLocationButtonEnabled = false
    mMap?.uiSettings?.isMapToolbarEnabled = false
    mMap?.uiSettings?.isZoomControlsEnabled = false

    // The location may already be known before the map is ready, so the camera is placed here as
    // well.
    if (mLastKnownLocation != null) {
      updateUILocation(mLastKnownLocation!!.latitude, mLastKnownLocation!!.longitude)
    }

    mMap?.setOnCameraIdleListener {
      // 13 and 12 are the destination and origin selection modes
      if (!firstTimeMap && (modelView.selectionMode.value == 13 || modelView.selectionMode.value == 12)) {
        val latitude = mMap?.cameraPosition?.target?.latitude
        val longitude = mMap?.cameraPosition?.target?.longitude
        if (isAddressFromSearch) {
          isAddressFromSearch = false
        }
      }
      // Ends the first-time state once a location is known, or once none can come because location
      // is disabled or permission was denied. Without this the map would stay in its initial state
      // forever.
      if (mLastKnownLocation != null || !PermissionUtil.isLocationEnabled(baseContext) || permisionDenied) {
        firstTimeMap = false
      }
    }

    mMap?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
      override fun onMarkerDrag(p0: Marker) {
      }

      override fun onMarkerDragEnd(p0: Marker) {
        // The mode is set from whichever marker was dragged before updatePosition runs: origin
        // gives 12, destination gives 13. Any other marker leaves the mode unchanged.
        if (p0 == markerAddressOriginSelected) {
          modelView.setModeSelection(12)
        } else if (p0 == markerAddressDestinationSelected) {
          modelView.setModeSelection(13)
        }
        updatePosition(p0.position.latitude, p0.position.longitude)
      }

      override fun onMarkerDragStart(p0: Marker) {
      }
    })

    findViewById<FloatingActionButton>(R.id.fab_location).setOnClickListener {
      getLastLocation()
    }
  }

  override fun onDirectionClick(typeDirecctionSelected: Int) {
    openSearchAddressActivity()
  }

  /**
   * Starts an Activity to search for an address.
   */
  private fun openSearchAddressActivity() {
    val intent = Intent(this@MainActivity, SelectionAddressActivity::class.java)
    intent.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
    // Request code 85 identifies the result of the address search in onActivityResult.
    startActivityForResult(intent, 85)
  }

  /**
   * Starts an Activity to search for an address on the map.
   */
  private fun openSearchAddressInMapActivity() {
    val intent = Intent(this@MainActivity, SelectionAddressInMapActivity::class.java)
    intent.putExtra("SEARCHMODEL_EXTRA", modelView.searchOptionsModel)
    // Request code 700 identifies the result of the map-based address selection.
    startActivityForResult(intent, 700)
  }

  override fun onConfirmAddress() {
    // Confirming an address goes through the credit card check first.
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
    // Observed with this activity's lifecycle. Every SUCCESS emission adds a marker for each
    // driver in the list, and an empty list adds none.
    modelView.getNearest(isHideStatus).observe(this@MainActivity, Observer {
      if (it?.status == Resource.Status.SUCCESS) {
        it.data?.nearestTaxi?.let { drivers ->
          if (drivers.isNotEmpty()) {
            for (driver in drivers) {
              val markerTaxi = addMarkerTaxi(driver.latitude?.toDouble(), driver.longitude?.toDouble())
              // The driver's time is shown as the marker title only when the configuration flag is
              // true.
              if (FenrolixApplication.configurationApp?.showDistanceToNearTaxisForCustomer == true && markerTaxi != null) {
                markerTaxi.title = driver.time
              }
              // The driver object is kept on the marker so that a later marker click can read it.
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
    setToolbarIconsVisivility(iconsAreVisible = true, isBackNavegationAvailable = true)
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
      // The same toolbar button means back when the drawer indicator is off, and opens the drawer
      // otherwise.
      if (!toggle.isDrawerIndicatorEnabled) {
        onBackPressed()
      } else {
        findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
      }
    }
    // A decoded destination takes priority and shows the route. Otherwise mode 14 is set and the
    // origin marker drawn, but only if both origin coordinates are non-empty.
    if (modelView.addresDestinationDecode.value?.data != null) {
      setRouteView()
    } else if (!modelView.addresOriginDecode.value?.data?.latitude.isNullOrEmpty() && !modelView.addresOriginDecode.value?.data?.longitude.isNullOrEmpty()) {
      modelView.setModeSelection(14)
      addMarkerRouteAddress(modelView.addresOriginDecode.value!!.data!!.latitude?.toDouble(), modelView.addresOriginDecode.value!!.data!!.longitude?.toDouble(), MARKER_ORIGIN)
    }
  }

}
