/*
 * Holds shared compile-time keys, broadcast action names and numeric limits as const vals in one
 * object with no behaviour of its own. Because they are const, Kotlin inlines their values at each
 * use site, so changing one needs every user recompiled.
 */
package com.fenroLix.utils

object Constant {
    const val CLOSE_CHAT: String = "close_chat"
    const val LIMIT_NUMBER_SERVICES = 10
    /**
     * A Long literal, unlike the Int limits around it.
     */
    const val TIMER_IN_PROCESS_SERVICE = 10000L
    const val EXTRA_NEEDS_AUT          =   "needs_token"

    const val PASS: String  =   "DEBUG_PASSWORD"
    const val USER: String  =   "1234567890"

    const val EXTRA_ACTIVATION_CODE     =   "extra_code"
    const val EXTRA_PHONE               =   "extra_phone"

    const val TYPE_NEW_TICKET       = "new_ticket"
    const val APPLICATION_TYPE_ID   = 3

    const val EXTRA_SERVICE_APPLICATION  = "service_application"
    const val EXTRA_CLIENT               = "client_facebook"
    const val EXTRA_PAYMENT              = "payment"
    const val EXTRA_AMOUNT               = "total_amount"
    const val EXTRA_TIP                  = "tip"
    const val EXTRA_CURRENCY             = "service_currency"

    const val EXTRA_TITLE                =   "title"
    const val EXTRA_URL_CONDITIONS       =   "url_conditions"
    const val EXTRA_ORIGIN               =   "extra_origin"

    const val TYPE_SERVICE_REPORT                   =   "service_report"

    const val MAXIMUM_METERS_TO_BE_FAVORITE   =  20

    /**
     * These action strings and extras are plain string values; code that sends a broadcast and
     * code that receives it must use the same constant for the two to match.
     */
    const val ACTION_CANCEL_SCHEDULED           =   "service_cancelled"
    const val UPDATE_SERVICE_BROADCAST          =   "update_service"
    const val UPDATE_SCHEDULED_BROADCAST        =   "update_num_scheduled"
    const val EXTRA_LOCATION                    =   "LOCATION"

    const val ACTION_MESSAGE                    =   "new_message"

    const val EXTRA_SEARCHMODEL                       =   "SEARCHMODEL_EXTRA"
    const val EXTRA_SEARCHMODEL_IN_MAP                =   "SEARCHMODEL_EXTRA_IN_MAP"
    const val EXTRA_SEARCHMODEL_FAVORITE              =   "EXTRA_SEARCHMODEL_FAVORITE"

    const val TAG_ACTION                      =   "action"
    const val TAG_SUBJECT                     =   "subject"



}
