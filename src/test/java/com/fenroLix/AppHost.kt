package com.fenroLix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import backend.Backend
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.services.ServiceMaps
import com.fenroLix.services.ServiceRedsys
import com.fenroLix.apijson.repository.LoginRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.view.login.LoginModelView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for the tests and the start: the replacement backend on a localhost port with
 * the app pointed at it (nothing else stored), and the main looper run while the app waits for it.
 */
object AppHost {

    fun startBackend(port: Int = 0, stepMillis: Long = 0): Backend {
        FenrolixApplication.prefs = prefs // the lazy prefs keeps this JVM's first test's manager
        ApiServiceConexion.setTokenInteceptorToHttp(null) // no token or base URL of an earlier test
        FenrolixApplication.notification = null // nor a push an earlier test's splash kept
        // nor the file paths FileProvider keeps from the first test's files directory
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        // Picasso's provider, which the merged manifest installs on a device, gives Picasso.get() its context
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        prefs.clearPreferences()
        val backend = Backend(port, stepMillis).start()
        val base = "http://localhost:${backend.port}/"
        prefs.urlBase = base
        FenrolixApplication.prefs?.urlBase = base // this test's application, read by ApiServiceConexion
        ApiServiceConexion.changeApiBaseUrl()
        ServiceMaps.url = "${base}maps/api/directions/"
        ServiceRedsys.url = "${base}sis/services/"
        return backend
    }

    /** Runs the main looper until [activity] starts another activity; its intent, or null. */
    fun nextStarted(activity: Activity, timeoutMillis: Long = 30_000): Intent? {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /** Logs the demo customer in through LoginRepository and stores the client as login does. */
    fun logIn(phone: String = "600000000"): Client {
        prefs.versionhelp = BuildConfig.VERSION_HELP
        val answer = LoginRepository().login(AuthenticationRequest(phone, "demo1234"))
        idleUntil { answer.value?.data != null }
        return answer.value!!.data!!.also { LoginModelView(RuntimeEnvironment.getApplication()).saveData(it) }
    }

    /** Runs the main looper until [done] holds. */
    fun idleUntil(timeoutMillis: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

/** A session as an earlier run left it: [token] stored and installed; returns it. */
fun storeToken(token: String): String {
    prefs.token = token
    ApiServiceConexion.setTokenInteceptorToHttp(token)
    return token
}

/** The device has Google Play services installed (tests take it with @Config(shadows = ...)). */
@org.robolectric.annotation.Implements(com.google.android.gms.common.GoogleApiAvailability::class)
class ShadowPlayServicesInstalled {
    @org.robolectric.annotation.Implementation
    fun isGooglePlayServicesAvailable(context: android.content.Context): Int = com.google.android.gms.common.ConnectionResult.SUCCESS
}

/**
 * A device has one Application per process; here each test has its own, while the factory that hands
 * AndroidViewModels their Application is kept static from the JVM's first test: drop it.
 */
fun freshViewModelFactory() = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
