/*
 * Drives FavoritesActivity and its FavoriteModelView against a fresh backend in each test, seeding
 * favourites straight into the first customer's record and checking every change both there and on
 * screen. Location fixes are simulated on Robolectric's shadow LocationManager after location
 * permissions are granted, and its listener list shows whether the new-favourite screen is still
 * asking for updates. Reloads happen on resume and address lookups answer later, so steps wait
 * with AppHost.idleUntil, often for reloaded rows, before acting on them.
 */
package com.fenroLix.view.myfavorites

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backend.Favourite
import backend.LatLng
import com.fenroLix.AppHost
import com.fenroLix.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesJobTest {

    @Test
    fun theListMakesADefaultEditsAnAliasDeletesUntilEmptyAndCreatesOne() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val demo = backend.customers[0]
            // Two favourites, neither of them default, so making the second one default can be
            // seen.
            demo.favourites += Favourite(backend.newId(), "Home", "Calle Mayor 1", LatLng(40.41, -3.70), null, false)
            demo.favourites += Favourite(backend.newId(), "Work", "Gran Via 2", LatLng(40.42, -3.70), null, false)
            val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
            fun list() = activity.findViewById<RecyclerView>(R.id.recyclerViewFavorites)
            fun row(i: Int) = list().getChildAt(i)
            AppHost.idleUntil { list().childCount == 2 }

            // The long click selects the second row; make default must then set the flag on the
            // backend's second favourite.
            row(1).performLongClick()
            activity.findViewById<View>(R.id.action_make_default).performClick()
            AppHost.idleUntil { demo.favourites[1].default }

            row(0).performClick()
            AppHost.idleUntil { activity.findViewById<View>(R.id.aliasFavoriteDetail) != null }
            // The edit action is invoked directly through onOptionsItemSelected with a fake menu
            // item.
            activity.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_edit))
            activity.findViewById<EditText>(R.id.aliasFavoriteDetail).setText("Casa")
            activity.findViewById<View>(R.id.buttonConfirmEdition).performClick()
            AppHost.idleUntil { demo.favourites[0].alias == "Casa" }

            // back on the list, it reloads on resume: the deletes wait for the reloaded rows
            val favorites = ViewModelProvider(activity)[FavoriteModelView::class.java].arrayfavorite
            // Keeps the first row's object, so the wait below tells a reloaded list from the old
            // one by identity.
            val shown = favorites.value!![0]
            activity.onBackPressed()
            AppHost.idleUntil { list()?.childCount == 2 && favorites.value!![0] !== shown }
            assertEquals("Casa", row(0).findViewById<TextView>(R.id.aliasFavorite).text.toString())
            // Two deletes, each on the current first row; after delete i both backend and list
            // hold 1 - i items, that is 1 after the first and 0 after the second.
            for (i in 0..1) {
                row(0).performLongClick()
                activity.findViewById<View>(R.id.action_delete_favorite).performClick()
                AppHost.idleUntil { demo.favourites.size == 1 - i && list().childCount == 1 - i }
            }
            AppHost.idleUntil { activity.findViewById<View>(R.id.emptyList).visibility == View.VISIBLE }

            // the first favourite again, made at the device's position: the empty text leaves
            val app = RuntimeEnvironment.getApplication()
            // Permissions come before the create screen, which takes the device position for the
            // new favourite.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            activity.findViewById<View>(R.id.btn_add_favorite).performClick()
            AppHost.idleUntil { activity.supportFragmentManager.findFragmentByTag("CREATE_FAVORITE")?.view != null }
            val create = activity.supportFragmentManager.findFragmentByTag("CREATE_FAVORITE")!!.childFragmentManager
            // After this fix the origin field must start with the address found for it.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4155; longitude = -3.7074 })
            AppHost.idleUntil { activity.findViewById<TextView>(R.id.originDirecctionTextView).text.startsWith("Plaza Mayor") }
            activity.findViewById<View>(R.id.confirmDirectionButtom).performClick()
            // Confirming opens a dialog in the create fragment's child manager, where the alias is
            // typed.
            AppHost.idleUntil { create.findFragmentByTag("dialog")?.view != null }
            val send = create.findFragmentByTag("dialog")!!.requireView()
            send.findViewById<EditText>(R.id.edt_alias).setText("Plaza")
            send.findViewById<View>(R.id.btn_accept).performClick()
            // One row again, and the empty text is gone.
            AppHost.idleUntil { list()?.childCount == 1 && activity.findViewById<View>(R.id.emptyList).visibility == View.GONE }
        } finally {
            backend.stop()
        }
    }

    @Test
    fun aListEmptiedElsewhereShowsEmptyAndTheAddressFollowsTheLastOfTwoQuickPositions() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val demo = backend.customers[0]
            demo.favourites += Favourite(backend.newId(), "Home", "Calle Mayor 1", LatLng(40.41, -3.70), null, false)
            val controller = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
            val activity = controller.get()
            fun list() = activity.findViewById<RecyclerView>(R.id.recyclerViewFavorites)
            AppHost.idleUntil { list().childCount == 1 }
            demo.favourites.clear() // the last one removed on another device: the list reloads on resume
            // pause then resume triggers the reload; up to 5000 is allowed for the list to empty.
            controller.pause().resume()
            AppHost.idleUntil(5000) { activity.findViewById<View>(R.id.emptyList).visibility == View.VISIBLE && list().childCount == 0 }

            // the second position is asked for before the first one's address comes back
            val model = ViewModelProvider(activity)[FavoriteModelView::class.java]
            // An empty observer keeps the LiveData observed outside any lifecycle, so its value
            // can be read.
            val address = model.getAddress().apply { observeForever { } }
            model.updateLocation(40.4180, -3.7143) // Palacio Real
            // Idling between the two updates lets the first lookup start before the second one is
            // asked for.
            shadowOf(Looper.getMainLooper()).idle()
            model.updateLocation(40.4138, -3.6921) // Museo del Prado
            AppHost.idleUntil { address.value?.data != null }
            // After the first answer, about a second more of idling gives a late first lookup the
            // chance to land; the value must still be the second position's.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals("Museo del Prado", address.value?.data?.name)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun theNewFavouriteScreenAsksForThePositionOnlyUntilItHasItAndWhileItIsShown() {
        val backend = AppHost.startBackend()
        try {
            AppHost.logIn()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            // The fix is delivered only to the listeners registered when fix() runs.
            fun fix() = locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.4155; longitude = -3.7074 })
            val controller = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
            val activity = controller.get()
            // Waits for the add button first, since the screen may just have been left.
            fun create() {
                AppHost.idleUntil { activity.findViewById<View>(R.id.btn_add_favorite) != null }
                activity.findViewById<View>(R.id.btn_add_favorite).performClick()
                AppHost.idleUntil { activity.supportFragmentManager.findFragmentByTag("CREATE_FAVORITE")?.view != null }
            }

            // left before the first fix: the fix then finds no screen asking for it
            create()
            activity.onBackPressed()
            AppHost.idleUntil { activity.supportFragmentManager.findFragmentByTag("CREATE_FAVORITE") == null }
            fix()
            shadowOf(Looper.getMainLooper()).idle()
            // Leaving before any fix must have removed the update listener, so none is left after
            // the fix.
            assertEquals(0, locations.locationUpdateListeners.size)

            // the first fix taken, coming back to the screen asks for no more
            create()
            fix()
            AppHost.idleUntil { activity.findViewById<TextView>(R.id.originDirecctionTextView).text.startsWith("Plaza Mayor") }
            // A full pause, stop, restart, start and resume after the fix must not register for
            // updates again.
            controller.pause().stop().restart().start().resume()
            assertEquals(0, locations.locationUpdateListeners.size)
        } finally {
            backend.stop()
        }
    }
}
