/*
 * Click handler that forwards a tap to DateReminderView.confirmReminderClick. It passes everything
 * captured when it was built: the text field, a DateReminder, the selected date held in three
 * IntRef boxes, the lunar radio button, a checkbox and the dialog.
 */
package com.renvoro.alarm.view

import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.renvoro.alarm.data.DateReminder
import kotlin.jvm.internal.Ref

class DateReminderViewClickListener10(private val text: TextInputEditText, private val dateReminderView: DateReminderView, private val reminder: DateReminder, private val selectedYear: Ref.IntRef, private val selectedMonth: Ref.IntRef, private val selectedDay: Ref.IntRef, private val rbLunar: RadioButton, private val checkBox: CheckBox, private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Passing the boxes rather than their values lets the handler see a date picked after this
        // listener was created.
        DateReminderView.confirmReminderClick(text, dateReminderView, reminder, selectedYear, selectedMonth, selectedDay, rbLunar, checkBox, dialog, v)
    }
}
