/*
 * Tests the booking flow on MainActivity under Robolectric against AppHost's backend: the device
 * fix becomes the origin, a destination comes from search or from the map, the fleet dialog shows
 * fares, and markers, taps, taxis and the favourite heart behave as expected. openMain grants
 * location, logs in, goes from the splash to Main and only then simulates a fix. idle advances the
 * looper's clock in steps while sleeping so the backend threads can answer. Child screens are
 * built from the started intents, and their results are handed back with receiveResult. mapField
 * and a reflective toScreen call read private members of the GoogleMap class on the test
 * classpath.
 */
package com.fenroLix.view.main

import android.content.Intent
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.appcompat.widget.SearchView
import com.fenroLix.view.searchAddress.SelectionAddressActivity
import com.fenroLix.view.searchAddressInMap.SelectionAddressInMapActivity
import backend.Backend
import backend.Favourite
import backend.LatLng as Spot
import com.fenroLix.datamodel.Taxi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.ShadowPlayServicesInstalled
import com.fenroLix.view.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.widget.FrameLayout
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.view.adapter.AgrupationAdapter
import com.google.gson.Gson

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesInstalled::class])
class MainBookingTest {

    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = AppHost.startBackend()
    }

    @After
    fun stop() = backend.stop()

    internal fun openMain(lat: Double, lng: Double): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // Location permissions are granted before Main starts, so it can request positions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        AppHost.logIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.nextStarted(splash)).setup().get()
        // Main gets 500 ms of looper time before the fix arrives.
        idle(500)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        return main
    }

    /** Runs the main looper for [millis] of its clock, giving the backend real time to answer. */
    internal fun idle(millis: Long = 1500) {
        // For example, the default of 1500 gives 15 rounds of 100 ms looper time with 15 ms of
        // real sleep each. Any value below 100 gives no rounds at all.
        repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(15) }
    }

    internal fun clickText(root: View, text: String) {
        // The first TextView with exactly this text, in depth-first order; !! throws if there is
        // none.
        var view: View? = find(root) { it is TextView && it.text.toString() == text }!!
        // Walks up to the nearest ancestor with a click listener, since the row rather than its
        // label handles the click.
        while (!view!!.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        idle()
    }

    internal fun find(view: View, test: (View) -> Boolean): View? =
        if (test(view)) view else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), test) } }

    /** Opens the destination search from the card, types [query] and picks [name] from the suggestions. */
    internal fun chooseDestination(main: MainActivity, query: String, name: String) {
        main.findViewById<View>(R.id.destinationDirecctionTextView).performClick()
        val intent = AppHost.nextStarted(main)!!
        val search = Robolectric.buildActivity(SelectionAddressActivity::class.java, intent).setup().get()
        search.findViewById<SearchView>(R.id.textDestination).setQuery(query, false)
        idle()
        clickText(search.window.decorView, name)
        // The picked address goes back to Main as the search's result.
        shadowOf(main).receiveResult(intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        idle()
    }

    @Test
    fun theDevicePositionBecomesTheOriginWithItsAddressOnTheCard() {
        val main = openMain(40.4169, -3.7035)
        idle()
        assertEquals("Puerta del Sol", main.findViewById<TextView>(R.id.originDirecctionTextView).text.toString())
    }

    /** Opens Main at the position, chooses the Prado as destination, confirms, and gives the fleet dialog. */
    private fun fleetDialog(lat: Double, lng: Double): Pair<MainActivity, AgrupationListDialogFragment> {
        val main = openMain(lat, lng)
        idle()
        chooseDestination(main, "Prado", "Museo del Prado")
        main.findViewById<View>(R.id.confirmDirectionButtom).performClick()
        idle()
        // The fleet dialog is a child fragment of SelectionOriginDestinationFragment tagged
        // "dialog_o"; the cast fails if it was not shown.
        return main to main.supportFragmentManager.fragments.first { it is SelectionOriginDestinationFragment }
            .childFragmentManager.findFragmentByTag("dialog_o") as AgrupationListDialogFragment
    }

    @Test
    fun theFleetListShowsTheAgrupationsForOriginAndDestinationWithTheirFares() {
        val (main, fleets) = fleetDialog(40.4169, -3.7035)
        assertEquals("Museo del Prado", main.findViewById<TextView>(R.id.destinationDirecctionTextView).text.toString())
        // The fare sits in the same row as the fleet's name, which is the label's parent.
        val row = find(fleets.requireView()) { it is TextView && it.text.toString() == "Taxi Centro" }!!.parent as View
        assertTrue(row.findViewById<TextView>(R.id.textFare).text.contains("€"))
    }

    @Test
    fun outsideEveryFleetsAreaTheListSaysThereIsNoService() {
        val fleets = fleetDialog(39.8581, -4.0226).second.requireView() // Toledo
        assertEquals("No service is available in this area.", fleets.findViewById<TextView>(R.id.list_agrupations_empty).text.toString())
    }

    @Test
    fun theAddressUnderTheMapCentreBecomesTheDestination() {
        val main = openMain(40.4169, -3.7035)
        val (mapIntent, inMap) = selectInMap(main, R.id.destinationDirecctionTextView)
        // After the pan, the address of the map centre is expected to be the Prado's.
        inMap.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.4138, -3.6921), 17f)) // panned to the Prado
        idle()
        inMap.findViewById<View>(R.id.confirmDirectionButtom).performClick()
        shadowOf(main).receiveResult(mapIntent, shadowOf(inMap).resultCode, shadowOf(inMap).resultIntent)
        idle()
        assertEquals("Museo del Prado", main.findViewById<TextView>(R.id.destinationDirecctionTextView).text.toString())
    }

    @Test
    fun anOriginPannedTwiceQuicklyIsTheAddressWhereTheMapStopped() {
        val inMap = selectInMap(openMain(40.4169, -3.7035), R.id.originDirecctionTextView).second
        // the second pan is asked for before the first one's address comes back
        inMap.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.4180, -3.7143), 17f)) // Palacio Real
        // A plain idle runs only what is already queued, with no clock advance and no sleep, so
        // the backend has no time to answer the first pan.
        shadowOf(Looper.getMainLooper()).idle()
        inMap.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(40.4138, -3.6921), 17f)) // the Prado
        idle()
        assertEquals("Museo del Prado", inMap.findViewById<TextView>(R.id.originDirecctionTextView).text.toString())
    }

    @Test
    fun theSearchSpinnerStaysHiddenForATextTooShortToSearch() {
        AppHost.logIn()
        val search = Robolectric.buildActivity(SelectionAddressActivity::class.java).setup().get()
        idle()
        // Two characters is too short to start a search.
        search.findViewById<SearchView>(R.id.textOrigin).setQuery("Pr", false)
        assertTrue(search.findViewById<View>(R.id.progressBar2).visibility != View.VISIBLE)
    }

    /** A private field of the map stand-in, which keeps what it draws for itself. */
    @Suppress("UNCHECKED_CAST")
    /** From Main's [field], the address search's "select in map": the map screen's intent and the screen. */
    private fun selectInMap(main: MainActivity, field: Int): Pair<Intent, SelectionAddressInMapActivity> {
        idle()
        main.findViewById<View>(field).performClick()
        val intent = AppHost.nextStarted(main)!!
        val search = Robolectric.buildActivity(SelectionAddressActivity::class.java, intent).setup().get()
        search.findViewById<View>(R.id.buttonSelectInMap).performClick()
        shadowOf(main).receiveResult(intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        val mapIntent = AppHost.nextStarted(main)!!
        val inMap = Robolectric.buildActivity(SelectionAddressInMapActivity::class.java, mapIntent).setup().get()
        idle()
        return mapIntent to inMap
    }

    /**
     * Reads a private field by name via reflection. The cast to T is unchecked, so a wrong T fails
     * only where the value is used.
     */
    private fun <T> mapField(map: GoogleMap, name: String) = GoogleMap::class.java.getDeclaredField(name).apply { isAccessible = true }.get(map) as T

    @Test
    fun draggingTheOriginMarkerMovesTheOrigin() {
        val main = openMain(40.4169, -3.7035)
        idle()
        chooseDestination(main, "Prado", "Museo del Prado")
        val map = main.mMap!!
        val view = mapField<View>(map, "view")
        // Drawing the view once fills drawnMarkers with each marker's screen rectangle.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        // The origin marker is the one at exactly the latitude openMain used.
        val from = mapField<Map<Marker, RectF>>(map, "drawnMarkers").entries.first { it.key.position.latitude == 40.4169 }.value
        // toScreen converts the target position into a pixel point on the map view.
        val to = GoogleMap::class.java.getDeclaredMethod("toScreen", LatLng::class.java).apply { isAccessible = true }
            .invoke(map, LatLng(40.4180, -3.7143)) as PointF
        // DOWN at the marker's centre, then MOVE and UP at the target, make a drag.
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY()),
                Triple(MotionEvent.ACTION_MOVE, to.x, to.y), Triple(MotionEvent.ACTION_UP, to.x, to.y)))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
        assertEquals("Palacio Real", main.findViewById<TextView>(R.id.originDirecctionTextView).text.toString())
    }

    @Test
    fun theNearestTaxisOfTheFleetAreDrawnOnTheMap() {
        val main = openMain(40.4169, -3.7035)
        idle()
        val markers = mapField<List<Marker>>(main.mMap!!, "markers")
        val taxis = markers.mapNotNull { it.tag as? Taxi } // each answer of the nearest taxis draws them again
        // distinct folds the repeated drawings into one name per taxi.
        assertEquals(listOf("Luis Gómez", "Ana Ruiz"), taxis.map { it.name }.distinct())
        // The first taxi's marker title is expected to end with a minutes suffix.
        assertTrue(markers.first { it.tag == taxis[0] }.title!!.endsWith(" min"))
    }

    @Test
    fun aTapOnTheMapMovesTheOriginAndTheHeartIsRedOnlyOnAFavourite() {
        // The favourite sits at the exact position openMain then uses, so the starting origin is a
        // favourite.
        backend.customers[0].favourites += Favourite(backend.newId(), "Home", "Calle de Alcalá 100", Spot(40.4222, -3.6780), null, true)
        val main = openMain(40.4222, -3.6780)
        idle()
        val heart = main.findViewById<ImageButton>(R.id.favoriteOriginnButton)
        assertEquals(main.getColor(R.color.rojo_fenrolix), ImageViewCompat.getImageTintList(heart)!!.defaultColor)
        main.onMapClick(LatLng(40.4180, -3.7143)) // as the map calls its click listener
        idle()
        assertEquals("Palacio Real", main.findViewById<TextView>(R.id.originDirecctionTextView).text.toString())
        assertEquals(main.getColor(R.color.light_grey), ImageViewCompat.getImageTintList(heart)!!.defaultColor)
    }


    @Test
    fun aFleetRowReboundToAPricedFleetShowsItsSelectLabelAgain() {
        val app = RuntimeEnvironment.getApplication()
        // Builds a fleet from JSON with the given fare; "null" gives a fleet with no fare.
        fun fleet(fare: String) = Gson().fromJson("""{"name":"Taxi Centro","fare":$fare}""", Agrupation::class.java)
        // Three fleets: a fare with only a currency, a discounted price, and no fare. The click
        // callback is ignored.
        val adapter = AgrupationAdapter(arrayListOf(fleet("""{"currency":"EUR"}"""), fleet("""{"currency":"EUR","amount":12.5,"amount_without_discount":15}"""), fleet("null"))) { _, _, _ -> }
        // One holder is rebound through all three fleets, so each bind must reset what the
        // previous one left behind.
        val holder = adapter.createViewHolder(FrameLayout(app), 0)
        adapter.bindViewHolder(holder, 0) // no price: the row is disabled and its labels hidden
        adapter.bindViewHolder(holder, 1)
        assertTrue(holder.itemView.isEnabled)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.select_agrupation).visibility)
        adapter.bindViewHolder(holder, 2) // no fare: nor the earlier fleet's price before its discount
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.textFareWithoutDiscount).visibility)
    }

    @Test
    fun myLocationBeforeTheDeviceHasAFixKeepsTheOrigin() {
        val main = openMain(40.4169, -3.7035)
        idle()
        // Clearing the last known GPS location leaves the listener with no fix to use.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        // The listener is built directly on Main and clicked on the origin view, as a tap on "my
        // location" would.
        MyLocationClickListener(main).onClick(main.findViewById(R.id.originDirecctionTextView))
        idle()
        assertEquals("Puerta del Sol", main.findViewById<TextView>(R.id.originDirecctionTextView).text.toString())
    }
}
