/*
 * Acts as a callback that stores the chosen month and day on the activity, then refreshes the
 * yearly button text and the period value text.
 */
package com.renvoro.alarm.ui.alarm

internal class YearlyDateSelectedHandler(private val activity: AlarmAddActivity) : (Int, Int) -> Unit {
    override fun invoke(m: Int, d: Int) {
        activity.yearlyMonth = m
        activity.yearlyDay = d
        activity.updateYearlyButtonText()
        activity.updateAlarmPeriodValueText()
    }
}
