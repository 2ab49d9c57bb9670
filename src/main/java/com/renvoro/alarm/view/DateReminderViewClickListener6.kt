/*
 * Confirm handler for a three-picker date dialog. On click it passes the year, month and day
 * NumberPickers, the onDateSelected callback and the dialog to
 * DateReminderView.confirmDatePickerClick.
 */
package com.renvoro.alarm.view

import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.functions.Function3

class DateReminderViewClickListener6(private val yearPicker: NumberPicker, private val monthPicker: NumberPicker, private val dayPicker: NumberPicker, private val onDateSelected: Function3<Int?, Int?, Int?, Unit?>, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        DateReminderView.confirmDatePickerClick(yearPicker, monthPicker, dayPicker, onDateSelected, dialog, v)
    }
}
