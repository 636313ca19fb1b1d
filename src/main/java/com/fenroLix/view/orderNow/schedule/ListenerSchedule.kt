/*
 * Receives a picked date and a picked time as separate calls.
 */
package com.fenroLix.view.orderNow.schedule

interface ListenerSchedule {
    fun setDate(year: Int, month: Int, day: Int)
    fun setTime(hour: Int, minute: Int)
}
