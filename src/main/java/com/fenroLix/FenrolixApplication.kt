/*
 * Fills process-wide static holders at startup: Crashlytics, preferences, the device locale, the
 * stored client, the local database and the application context. The order in onCreate matters:
 * Crashlytics is set up first so that assigning client from prefs can tag crash reports through
 * the client setter. Context is stored only after super.onCreate, so code reading it earlier sees
 * null. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.fenroLix

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex
import com.fenroLix.daodatabase.FenrolixLocalDB
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.NotificationFirebase
import com.fenroLix.managers.PreferencesManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale

class FenrolixApplication : Application() {
    companion object {
        // Setting the client also tags crash reports with the client's phone
        var client: Client? = null
            set(newClient) {
                field = newClient
                // A null client or a null phone clears the crash user id to "".
                firebaseCrashlytics?.setUserId(newClient?.phone ?: "")
            }

        var prefs: PreferencesManager? = null
        var locale: Locale? = null
        var configurationApp: ConfigurationApp? = null
        var notification: NotificationFirebase? = null
        var dB: FenrolixLocalDB? = null
        var firebaseCrashlytics: FirebaseCrashlytics? = null

        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
    }

    override fun onCreate() {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Must run before client is assigned, otherwise firebaseCrashlytics is still null and the
        // safe call skips tagging.
        setCustomCrash()
        prefs = PreferencesManager(applicationContext)
        locale = applicationContext.resources.configuration.locale
        client = prefs!!.client
        dB = FenrolixLocalDB.getInstance(this)
        super.onCreate()
        context = applicationContext
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    private fun setCustomCrash() {
        firebaseCrashlytics = FirebaseCrashlytics.getInstance()
        firebaseCrashlytics?.setCrashlyticsCollectionEnabled(true)
        // Attaches a fixed VERSION key to later crash reports.
        firebaseCrashlytics?.setCustomKey("VERSION", 72)
    }
}
