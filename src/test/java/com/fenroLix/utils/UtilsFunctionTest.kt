/*
 * Checks UtilsFunction's helpers: the version check, the permalink and agrupation id (stored value
 * or default), keeping one selected entry per account, and adding seconds to a date string.
 */
package com.fenroLix.utils

import com.fenroLix.FenrolixApplication
import com.fenroLix.datamodel.Client
import com.fenroLix.managers.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsFunctionTest {

    @Test
    fun versionIsSupportedUpToTheAppsOwn() {
        // Versions are compared part by part as numbers: 3.6.12 passes, while 3.10 fails because
        // 10 is greater than 7, even though as text "3.10" sorts before "3.7".
        assertTrue(UtilsFunction.checkIsSupportedVersion("3.7.0"))
        assertTrue(UtilsFunction.checkIsSupportedVersion("3.6.12"))
        assertFalse(UtilsFunction.checkIsSupportedVersion("3.10"))
        assertFalse(UtilsFunction.checkIsSupportedVersion("4.0.0"))
    }

    @Test
    fun agrupationComesFromTheDebugSettingsOrTheDefault() {
        val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        FenrolixApplication.prefs = prefs
        // With nothing stored, the defaults "04c9a123" and "339" come back.
        assertEquals("04c9a123", UtilsFunction.getPermalink())
        assertEquals("339", UtilsFunction.getAgrupationID())
        prefs.agrupationPermalink = "perma"
        prefs.agrupationId = "12"
        // Once values are stored, the property forms return them instead of the defaults.
        assertEquals("perma", UtilsFunction.permalink)
        assertEquals("12", UtilsFunction.agrupationID)
    }

    @Test
    fun validateClientsKeepsOneSelectedEntryPerAccount() {
        // validateClients works on the app-wide prefs, which keeps the first manager it was given.
        FenrolixApplication.prefs = PreferencesManager(RuntimeEnvironment.getApplication())
        // Clears the shared prefs first, so clients stored by an earlier test in this JVM don't
        // count.
        com.fenroLix.prefs.clearPreferences()
        UtilsFunction.validateClients(Client(id = "1", name = "Ana"))
        UtilsFunction.validateClients(Client(id = "2", name = "Eva"))
        // The same id again replaces the entry in place rather than adding one; only the client
        // validated last stays selected.
        UtilsFunction.validateClients(Client(id = "1", name = "Ana B"))
        val clients = com.fenroLix.prefs.clients
        assertEquals(listOf("1" to "Ana B", "2" to "Eva"), clients.map { it.id to it.name })
        assertEquals(listOf("1"), clients.filter { it.selected }.map { it.id })
    }

    @Test
    fun walletMovementDatesStepBySeconds() {
        // Adding one second carries over minutes, hours, the day and the month.
        assertEquals("2026-01-31 23:59:59", UtilsFunction.addSeconds("2026-01-31 23:59:58", 1))
        assertEquals("2026-02-01 00:00:00", UtilsFunction.addSeconds("2026-01-31 23:59:59", 1))
    }
}
