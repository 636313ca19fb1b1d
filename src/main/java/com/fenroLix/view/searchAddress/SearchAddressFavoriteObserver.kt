/*
 * Appends favorite suggestions to the fragment's list and redraws it, then subscribes to last
 * addresses, so those arrive after the favorites.
 */
package com.fenroLix.view.searchAddress

import androidx.lifecycle.Observer

import com.fenroLix.datamodel.Suggestion

class SearchAddressFavoriteObserver(val fragment: SearchAddressFragment) : Observer<ArrayList<Suggestion>> {

    override fun onChanged(suggestions: ArrayList<Suggestion>?) {
            if (suggestions != null) {
                fragment.addressList.addAll(suggestions)
                fragment.viewAdapter?.notifyDataSetChanged()
            }
        // Runs even when suggestions is null.
        fragment.modelView.getLastAddress().observe(fragment.viewLifecycleOwner, LastAddressObserver(this))
    }

}
