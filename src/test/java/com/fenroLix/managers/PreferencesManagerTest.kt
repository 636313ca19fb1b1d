/*
 * Checks that PreferencesManager keeps the session in storage rather than in the instance: a
 * second manager reads back what the first one wrote, and clearPreferences empties it for any
 * manager opened afterwards.
 */
package com.fenroLix.managers

import org.robolectric.RuntimeEnvironment
import com.fenroLix.datamodel.Client
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {

    private fun newManager() = PreferencesManager(RuntimeEnvironment.getApplication())

    @Test
    fun sessionIsKeptAcrossInstancesAndClearedByClearPreferences() {
        val client = Client(id = "7", phone = "600000001", name = "Ana", auth_token = "token-7", selected = true)
        // Written through one manager, read back through new ones, so the values must have come
        // from the stored preferences.
        newManager().apply {
            this.client = client
            clients = arrayListOf(client, Client(id = "8", auth_token = "token-8"))
        }

        val reopened = newManager()
        assertEquals("7", reopened.client?.id)
        assertEquals("Ana", reopened.client?.name)
        assertEquals(listOf("7", "8"), reopened.clients.map { it.id })
        // The token that login and activation rely on comes from the stored client.
        assertEquals("token-7", reopened.token)

        // Clearing removes the client, the client list and the token together.
        reopened.clearPreferences()
        val cleared = newManager()
        assertNull(cleared.client)
        assertTrue(cleared.clients.isEmpty())
        assertNull(cleared.token)
    }
}
