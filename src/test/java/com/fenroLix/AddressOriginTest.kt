/*
 * Checks under Robolectric how AddressOrigin.addressOrigin copies an Address and builds its name
 * when none is given: street and number, then locality and province, joined by commas.
 */
package com.fenroLix

import com.fenroLix.datamodel.Address
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddressOriginTest {

    @Test
    fun nameIsBuiltFromTheAddressPartsWhenMissing() {
        val full = Address(street = "Main", number = "12", locality = "Centro", province = "Sur", country = "ES", latitude = "40.1", longitude = "-3.2")
        val origin = AddressOrigin.addressOrigin(full)
        assertEquals("Main 12, Centro, Sur", origin.name)
        assertEquals("Sur", origin.province)
        assertEquals("ES", origin.country)
        assertEquals("40.1", origin.latitude)

        // A missing street drops it, an empty Address gives an empty name, and a given name is
        // kept as is.
        assertEquals("12, Centro, Sur", AddressOrigin.addressOrigin(full.copy(street = null)).name)
        assertEquals("", AddressOrigin.addressOrigin(Address()).name)
        assertEquals("Home", AddressOrigin.addressOrigin(full.copy(name = "Home")).name)
    }
}
