/*
 * A clickable text span that runs a given callback, or otherwise opens DisclaimerActivity with the
 * span's title and url.
 */
package com.fenroLix.utils

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View
import com.fenroLix.view.DisclaimerActivity

/**
 * A link in a text: runs onClick when given, otherwise shows the url under the title.
 */
class LinkClickableSpan(
    private val url: String?,
    private val title: String,
    private val context: Context?,
    private val onClick: (() -> Unit)? = null
) : ClickableSpan() {

    /**
     * A given onClick wins, and nothing else runs. Otherwise the stored context is used, or the
     * widget's own when none was given. A null or empty url does nothing. NEW_TASK lets a context
     * that is not an activity start the screen.
     */
    override fun onClick(widget: View) {
        onClick?.let { return it() }
        val ctx = context ?: widget.context
        if (url.isNullOrEmpty()) return
        ctx.startActivity(
            Intent(ctx, DisclaimerActivity::class.java)
                .putExtra("title", title)
                .putExtra("url_conditions", url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
