/*
 * Reports whether the soft keyboard is open by checking, on each global layout pass of the content
 * view, how much of the root height the visible window frame leaves out. The callback fires once
 * on construction with the current state. After that it fires only when the state changes. The
 * listener is removed on ON_PAUSE and is not added again here.
 */
package com.fenroLix.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class KeyboardEventListener(private val activity: AppCompatActivity, private val callback: (Boolean) -> Unit) : LifecycleObserver {

    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val isOpen = isKeyboardOpen()

        // prevValue is null on the first layout pass, so that pass dispatches even if init already
        // reported the same state.
        if (prevValue == null || isOpen != prevValue) {
            prevValue = isOpen
            dispatchKeyboardEvent(isOpen)
        }
    }

    private var rootView: View? = activity.getRootView()

    private var prevValue: Boolean? = null

    init {
        dispatchKeyboardEvent(isKeyboardOpen())

        activity.lifecycle.addObserver(this)

        registerKeyboardListener()
    }

    private fun registerKeyboardListener() {
        activity.getRootView().viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    @Suppress("DEPRECATION")
    private fun dispatchKeyboardEvent(isOpen: Boolean) {
        callback(isOpen)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        unregisterKeyboardListener()
    }

    private fun unregisterKeyboardListener() {
        activity.getRootView().viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    @Suppress("DEPRECATION")
    fun isKeyboardOpen(): Boolean {
        val r = Rect()
        rootView?.getWindowVisibleDisplayFrame(r)
        val density = activity.resources.displayMetrics.density
        // Example: at density 2.0, a 2000 px root with a 1100 px visible frame gives 900 / 2 = 450
        // dp, which is over 200, so the keyboard counts as open. A null rootView counts as closed.
        return ((rootView?.rootView?.height?.minus(r.bottom - r.top))?.div(density) ?: 0f) > 200
    }

}

fun Activity.getRootView(): View {
    // The !! throws if the activity has no content view yet.
    return findViewById(android.R.id.content)!!
}
