/*
 * Holds how the address selection view is set up: whether a destination is mandatory, and which of
 * the integer mode constants below it uses, origin by default.
 */
package com.fenroLix.datamodel

data class ConfigAddressSelectionView(
    val isMandatoryDestination: Boolean = false,
    val selectionMode: Int = SELECIONMODE_ORIGIN
) {
    companion object {
        const val SELECIONMODE_ORIGIN = 12
        const val SELECIONMODE_DESTINATION = 13
        const val NO_ADRRESS_SEARCH = 14
        const val WAITING_MODE = 15
        const val SERVICE_PROGRESS = 16
        const val CHARGING_PROGRESS = 17
        const val TAXI_ARRIVED = 18
        const val SERVICE_FINISHED = 19
    }
}
