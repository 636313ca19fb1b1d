package com.fenroLix.view.report

import com.fenroLix.datamodel.Tickets

/**
 * Implemented by the activity that hosts TicketsFragment.
 */
interface TicketsListener {
    fun onClickTicket(tickets: Tickets)
    fun onClickReplyTicket()
}
