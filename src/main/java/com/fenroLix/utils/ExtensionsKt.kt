/*
 * Adds small View and Context extensions for looking up, showing, hiding and inflating views.
 */
@file:JvmName("ExtensionsKt")

package com.fenroLix.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.LayoutRes

/**
 * The !! throws NullPointerException when the id is not found; T is inferred from the call site.
 */
fun <T: View> View.find(id: Int) : T = findViewById(id)!!

/**
 * By default the view is GONE and takes no space; pass true for INVISIBLE, which keeps its space.
 */
fun View.hide(invisible : Boolean = false) {
    visibility = if(invisible) View.INVISIBLE else View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * With the defaults the view is not attached, and with no parent the root's layout params are not
 * applied.
 */
fun Context.inflateLayout(
    @LayoutRes layoutResId: Int , parent: ViewGroup? = null ,  attachToRoot: Boolean = false
): View = LayoutInflater.from(this).inflate(layoutResId, parent, attachToRoot)
