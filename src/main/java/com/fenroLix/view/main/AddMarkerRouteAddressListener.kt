package com.fenroLix.view.main

import android.view.View

/**
 * Stateless singleton, so the same listener can be attached to many views.
 */
object AddMarkerRouteAddressListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Clicks on the route address marker are ignored.
    }
}
