/*
 * One navigation menu entry; num is mutable, nullable and starts at 0.
 */
package com.fenroLix.datamodel

data class MenuNavigation(
    val id: String,
    val name: Int,
    val icon: Int,
    val selected: Boolean,
    var num: Int? = 0
)
