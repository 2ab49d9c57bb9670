/*
 * Click handler that forwards to DateReminderView.selectDateClick. It passes the lunar radio
 * button, the view, the selected date in three non-null IntRef boxes (the kind the edit-date
 * callbacks write) and the select-date button.
 */
package com.renvoro.alarm.view

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import kotlin.jvm.internal.Ref

class DateReminderViewClickListener8(private val rbLunar: RadioButton, private val dateReminderView: DateReminderView, private val selectedYear: Ref.IntRef, private val selectedMonth: Ref.IntRef, private val selectedDay: Ref.IntRef, private val btnSelectDate: Button) : View.OnClickListener {
    override fun onClick(v: View) {
        DateReminderView.selectDateClick(rbLunar, dateReminderView, selectedYear, selectedMonth, selectedDay, btnSelectDate, v)
    }
}
