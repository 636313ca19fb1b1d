package com.fenroLix.view.searchAddress

/**
 * Implemented by the activity that hosts SearchAddressFragment.
 */
interface OnSearchAddressFragment {
    fun onSearchInMapButton()
    fun onSuggestionClick()
}
