/*
 * Holds the item count argument key for this package.
 */
@file:JvmName("AgrupationListDialogFragmentKt")

package com.fenroLix.view.main

const val ARG_ITEM_COUNT = "item_count"
