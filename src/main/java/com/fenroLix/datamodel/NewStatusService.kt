package com.fenroLix.datamodel

/**
 * Chat socket event "service-status-updated" carrying the service's new status code.
 */
class NewStatusService(val status: Int, event: String, timestamp: String) : MessageChat(event, timestamp)
