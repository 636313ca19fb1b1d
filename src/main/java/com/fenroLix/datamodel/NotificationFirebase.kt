package com.fenroLix.datamodel

/**
 * The service id and action of the notification the app was opened from.
 */
class NotificationFirebase {
    var idService: String? = null
    var action: String? = null
}
