// Replacement for a package that isn't served (com.wang.avi:library, AVLoadingIndicatorView): a
// loading indicator for layouts, here the platform's indeterminate spinner.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr)
