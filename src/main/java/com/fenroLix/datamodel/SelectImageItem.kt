/*
 * Holds an integer icon and a name as two read-only values.
 */
package com.fenroLix.datamodel

class SelectImageItem(
		val icon: Int,
		val name: String
)
