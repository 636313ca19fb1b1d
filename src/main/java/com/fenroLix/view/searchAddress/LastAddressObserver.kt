/*
 * Appends each non-null batch of last-used address suggestions to the fragment's address list,
 * reached through the favorites observer, then redraws the adapter.
 */
package com.fenroLix.view.searchAddress

import androidx.lifecycle.Observer

import com.fenroLix.datamodel.Suggestion

class LastAddressObserver(private val observer: SearchAddressFavoriteObserver) : Observer<ArrayList<Suggestion>> {

    override fun onChanged(suggestions: ArrayList<Suggestion>?) {
        if (suggestions != null){
            observer.fragment.addressList.addAll(suggestions)
            observer.fragment.viewAdapter?.notifyDataSetChanged()
        }
    }
}
