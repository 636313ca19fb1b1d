package com.fenroLix.view.main

import android.view.View

/**
 * Stateless singleton, so one instance can serve every marker view.
 */
object AddMarkerAddressSelectedListener : View.OnClickListener {
    override fun onClick(view: View) {
        // Clicks on the selected address marker are ignored.
    }
}
