package com.fenroLix.view.main

/**
 * Implemented by MainActivity; the service fragments call it when their content changes.
 */
interface OnViewHasChanged {
    fun viewHasChange()
}
