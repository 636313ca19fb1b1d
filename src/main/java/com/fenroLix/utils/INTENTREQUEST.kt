/*
 * Holds seven distinct integer request codes in one object, so callers share a single value for
 * each.
 */
package com.fenroLix.utils

object INTENTREQUEST {

    const val PROFILE_ACTIVITY_REQUEST = 65
    const val LOCATION_ACTIVITY_REQUEST = 70
    const val SEARCH_ADDRESSREQUEST = 85
    const val SEARCH_ADDRESSREQUEST_INMAP = 700
    const val SELECT_USER = 600
    const val SCHEDULED_CODE = 500
    const val WEB_VIEW_ACTIVITY_REQUEST = 800
}
