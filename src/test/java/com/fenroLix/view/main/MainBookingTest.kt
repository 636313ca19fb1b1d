package com.fenroLix.view.main

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.fenroLix.AppHost
import com.fenroLix.R
import com.fenroLix.ShadowPlayServicesInstalled
import com.fenroLix.logIn
import com.fenroLix.view.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesInstalled::class])
class MainBookingTest {

    private fun openMain(lat: Double, lng: Double): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        AppHost.logIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val main = Robolectric.buildActivity(MainActivity::class.java, AppHost.nextStarted(splash)).setup().get()
        idle(500)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        return main
    }

    private fun idle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun theDevicePositionBecomesTheOriginWithItsAddressOnTheCard() {
        val backend = AppHost.startBackend()
        try {
            val main = openMain(40.4169, -3.7035)
            idle()
            assertEquals("Puerta del Sol", main.findViewById<TextView>(R.id.originDirecctionTextView).text.toString())
        } finally {
            backend.stop()
        }
    }
}
