package com.fenroLix.utils

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View
import com.fenroLix.view.DisclaimerActivity

/**
 * A tap runs onClick when one is given; otherwise it opens url with title in DisclaimerActivity.
 * A null or empty url does nothing.
 */
class LinkClickableSpan(
    private val url: String?,
    private val title: String,
    private val context: Context?,
    private val onClick: (() -> Unit)? = null
) : ClickableSpan() {

    override fun onClick(widget: View) {
        if (onClick != null) {
            onClick.invoke()
            return
        }
        if (url.isNullOrEmpty()) return
        val ctx = context ?: widget.context
        val intent = Intent(ctx, DisclaimerActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url_conditions", url)
        // Callers may pass the base or application context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
