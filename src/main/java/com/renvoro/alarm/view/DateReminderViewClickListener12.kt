/*
 * Click handler that hands the lunar radio button, the view, the three nullable date boxes and the
 * select-date button to DateReminderView.selectLunarClick. The boxes are of the same kind the
 * add-date callbacks fill.
 */
package com.renvoro.alarm.view

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import kotlin.jvm.internal.Ref

class DateReminderViewClickListener12(private val rbLunar: RadioButton, private val dateReminderView: DateReminderView, private val selectedYear: Ref.ObjectRef<Int?>, private val selectedMonth: Ref.ObjectRef<Int?>, private val selectedDay: Ref.ObjectRef<Int?>, private val btnSelectDate: Button) : View.OnClickListener {
    override fun onClick(v: View) {
        DateReminderView.selectLunarClick(rbLunar, dateReminderView, selectedYear, selectedMonth, selectedDay, btnSelectDate, v)
    }
}
