// Replacement for a package that isn't served (com.elconfidencial.bubbleshowcase:bubbleshowcase):
// sets up a BubbleShowCase and shows it over the activity.
package com.elconfidencial.bubbleshowcase

import android.app.Activity
import android.graphics.Color
import android.view.View

class BubbleShowCaseBuilder(private val activity: Activity) {
    internal var title: String? = null
    internal var backgroundColor = Color.BLUE
    internal var textColor = Color.WHITE
    internal var titleTextSize = 16
    internal var arrowPosition = BubbleShowCase.ArrowPosition.BOTTOM
    internal var listener: BubbleShowCaseListener? = null
    internal var targetView: View? = null

    fun title(title: String) = apply { this.title = title }
    fun backgroundColor(color: Int) = apply { backgroundColor = color }
    fun textColor(color: Int) = apply { textColor = color }
    fun titleTextSize(sp: Int) = apply { titleTextSize = sp }
    fun arrowPosition(position: BubbleShowCase.ArrowPosition) = apply { arrowPosition = position }
    fun listener(listener: BubbleShowCaseListener) = apply { this.listener = listener }
    fun targetView(view: View) = apply { targetView = view }

    fun show(): BubbleShowCase = BubbleShowCase(activity, this).also { it.show() }
}
