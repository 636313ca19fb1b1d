package com.fenroLix.view.servicesHistory

import android.view.View
import android.view.ViewTreeObserver

// Runs f once, as soon as the view has a non-zero measured size.
fun <T : View> T.afterMeasured(f: T.() -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                // Removed before f runs, so later layout passes, including any that f causes,
                // never call it again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}
