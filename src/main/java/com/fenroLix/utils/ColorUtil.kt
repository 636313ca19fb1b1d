/*
 * Applies colour resources to views and drawables: every helper resolves a colour resource id
 * through ContextCompat.getColor before using it. Image helpers set a tint list, the background
 * helper sets a solid colour, and the menu helper sets a colour filter in place.
 */
package com.fenroLix.utils

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.fenroLix.R

object ColorUtil {


    /**
     * color must be a colour resource id, not an ARGB value, because it goes through
     * ContextCompat.getColor first.
     */
    fun tintImageViewCompact(baseContext: Context, color: Int, view: ImageView){
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(ContextCompat.getColor(baseContext, color)))
    }

    /**
     * Same result as tintImageViewCompact, since an ImageButton is an ImageView.
     */
    fun tintImageButton(baseContext: Context, color: Int, view: ImageButton){
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(ContextCompat.getColor(baseContext, color)))
    }

    fun backgroundImageViewCompact(baseContext: Context, color: Int, view: ImageView){
        view.setBackgroundColor(ContextCompat.getColor(baseContext, color))
    }

    fun tintText(baseContext: Context, color: Int, view: TextView){
        view.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(baseContext, color)))
    }

    /**
     * A null drawable is skipped. mutate() is called first so the filter does not reach other
     * drawables that share the same constant state.
     */
    fun setColorMenuItem(drawable: Drawable?, resources: Resources) {
        drawable?.run {
            mutate()
            setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
