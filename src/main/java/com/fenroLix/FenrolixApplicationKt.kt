/*
 * Top-level shortcuts read FenrolixApplication's holders once and cache the result; reading one
 * before onCreate fills it throws.
 */
package com.fenroLix

val context by lazy { FenrolixApplication.context!! }

val prefs by lazy { FenrolixApplication.prefs!! }

val locale by lazy { FenrolixApplication.locale!! }

val dataBase by lazy { FenrolixApplication.dB!! }

val firebaseCrashlytics by lazy { FenrolixApplication.firebaseCrashlytics!! }
