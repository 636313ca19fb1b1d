/*
 * Kinds of item that an Extra can be tagged with through its typeOfExtra field.
 */
package com.fenroLix.datamodel

enum class TYPE { OPTION, LANGUAGE, PASSENGERS, TRAVELER, HEADER }
