/*
 * Stores the checkbox state in prefs.notShowAgainAddCreditCard each time it changes.
 */
package com.fenroLix.view.main

import android.widget.CompoundButton

import com.fenroLix.prefs

object NotShowAgainCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        prefs.notShowAgainAddCreditCard = isChecked
    }
}
