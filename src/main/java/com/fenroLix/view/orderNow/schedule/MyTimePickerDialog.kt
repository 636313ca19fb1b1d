package com.fenroLix.view.orderNow.schedule

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class MyTimePickerDialog : DialogFragment() {
    private lateinit var mListenerSchedule: ListenerSchedule

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be set as the target fragment and implement ListenerSchedule. Otherwise
        // creation fails here.
        try {
            // Instantiate the DialogListener so we can send events to the host
            mListenerSchedule = targetFragment as ListenerSchedule
        } catch (e: ClassCastException) {
            // The calling class doesn't implement the DialogListener interface
            throw ClassCastException("Calling fragment must implement DialogClickListener interface")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        // Always 0–23, whatever the display format. setTime also receives a 24-hour value, so 3 PM
        // arrives as 15.
        val hour = c[Calendar.HOUR_OF_DAY]
        val minute = c[Calendar.MINUTE]

        // Create a new instance of TimePickerDialog and return it
        return TimePickerDialog(
            activity, dateSetListener, hour, minute,
            DateFormat.is24HourFormat(activity)
        )
    }

    private val dateSetListener =
        TimePickerDialog.OnTimeSetListener { _: TimePicker?, hourOfDay: Int, minute: Int ->
            mListenerSchedule.setTime(hourOfDay, minute)
        }
}
