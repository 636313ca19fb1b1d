// Replacement for a package that isn't served (com.github.florent37:singledateandtimepicker,
// SingleDateAndTimePicker): a view to pick a date and time, with a wheel for the day (today and the
// next 365 days), one for the hour and one for the minute. It starts at the current time and tells
// its listeners each new date with its text.
package com.github.florent37.singledateandtimepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class SingleDateAndTimePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    fun interface OnDateChangedListener {
        fun onDateChanged(displayed: String, date: Date)
    }

    private val listeners = mutableListOf<OnDateChangedListener>()
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    private val dayPicker = NumberPicker(context)
    private val hourPicker = NumberPicker(context)
    private val minutePicker = NumberPicker(context)

    val date: Date
        get() = (today.clone() as Calendar).apply {
            add(Calendar.DAY_OF_MONTH, dayPicker.value)
            set(Calendar.HOUR_OF_DAY, hourPicker.value)
            set(Calendar.MINUTE, minutePicker.value)
        }.time

    init {
        orientation = HORIZONTAL
        val dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
        dayPicker.minValue = 0
        dayPicker.maxValue = 365
        dayPicker.displayedValues = Array(366) {
            dayFormat.format((today.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, it) }.time)
        }
        hourPicker.minValue = 0
        hourPicker.maxValue = 23
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        hourPicker.setFormatter { String.format("%02d", it) }
        minutePicker.setFormatter { String.format("%02d", it) }
        val now = Calendar.getInstance()
        hourPicker.value = now.get(Calendar.HOUR_OF_DAY)
        minutePicker.value = now.get(Calendar.MINUTE)
        for (picker in listOf(dayPicker, hourPicker, minutePicker)) {
            picker.setOnValueChangedListener { _, _, _ -> dateChanged() }
            addView(picker, LayoutParams(0, LayoutParams.WRAP_CONTENT, if (picker === dayPicker) 2f else 1f))
        }
    }

    fun addOnDateChangedListener(listener: OnDateChangedListener) {
        listeners.add(listener)
    }

    private fun dateChanged() {
        val date = date
        val displayed = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date)
        listeners.forEach { it.onDateChanged(displayed, date) }
    }
}
