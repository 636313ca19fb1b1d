/*
 * Holds the click-action values that mark rate and pay notifications.
 */
package com.fenroLix.utils

object ACTIONS {
    const val ACTION_RATE = "rate"
    const val ACTION_PAY = "pay"
}
