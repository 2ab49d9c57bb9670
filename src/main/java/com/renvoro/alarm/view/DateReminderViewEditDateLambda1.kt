/*
 * Edit-date picker callback. It overwrites the three non-null IntRef boxes with the picked year,
 * month and day. It then has DateReminderView relabel btnSelectDate from them, taking rbLunar into
 * account.
 */
package com.renvoro.alarm.view

import android.widget.Button
import android.widget.RadioButton
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

private class DateReminderViewEditDateLambda1(private val selectedYear: Ref.IntRef, private val selectedMonth: Ref.IntRef, private val selectedDay: Ref.IntRef, private val rbLunar: RadioButton, private val dateReminderView: DateReminderView, private val btnSelectDate: Button) : Lambda<Unit>(3),
    Function3<Int, Int, Int, Unit> {
    override fun invoke(year: Int, month: Int, day: Int) {
        selectedYear.element = year
        selectedMonth.element = month
        selectedDay.element = day
        // Argument order differs from the add-date update: rbLunar comes first, and the year box
        // follows the view, so keep positions when editing.
        DateReminderView.updateEditDateButtonText(rbLunar, selectedMonth, selectedDay, dateReminderView, selectedYear, btnSelectDate)
    }
}
