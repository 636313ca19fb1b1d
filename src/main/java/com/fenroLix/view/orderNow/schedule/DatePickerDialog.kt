package com.fenroLix.view.orderNow.schedule

import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerDialog : DialogFragment() {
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
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        // Calendar months are zero-based (January = 0). The picker returns the same zero-based
        // month to setDate.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dialog = android.app.DatePickerDialog(activity!!, dateSetListener, year, month, day)
        // Days before today are disabled. The bound is set ten seconds before now so today stays
        // selectable.
        dialog.datePicker.minDate = System.currentTimeMillis() - 10000
        // Create a new instance of DatePickerDialog and return it
        return dialog
    }


    private val dateSetListener =
        android.app.DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
            mListenerSchedule.setDate(year, month, dayOfMonth)
        }

}
