/*
 * Add-date picker callback with the same body as DateReminderViewAddDateLambda1. It writes year,
 * month and day into the shared nullable boxes, then relabels btnSelectDate through
 * DateReminderView.updateAddDateButtonText.
 */
package com.renvoro.alarm.view

import android.widget.Button
import android.widget.RadioButton
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

private class DateReminderViewAddDateLambda2(private val selectedYear: Ref.ObjectRef<Int?>, private val selectedMonth: Ref.ObjectRef<Int?>, private val selectedDay: Ref.ObjectRef<Int?>, private val rbLunar: RadioButton, private val dateReminderView: DateReminderView, private val btnSelectDate: Button) : Lambda<Unit>(3),
    Function3<Int, Int, Int, Unit> {
    override fun invoke(year: Int, month: Int, day: Int) {
        selectedYear.element = year
        selectedMonth.element = month
        selectedDay.element = day
        // The three writes must come first, since this update only sees the date through the boxes
        // it is handed.
        DateReminderView.updateAddDateButtonText(selectedYear, selectedMonth, selectedDay, rbLunar, dateReminderView, btnSelectDate)
    }
}
