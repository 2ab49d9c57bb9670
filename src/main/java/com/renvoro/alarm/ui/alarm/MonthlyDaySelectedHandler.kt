/*
 * Acts as an (Int) -> Unit callback that stores the chosen day of the month on the activity, then
 * refreshes the monthly button text and the period text.
 */
package com.renvoro.alarm.ui.alarm

internal class MonthlyDaySelectedHandler(private val activity: AlarmAddActivity) : (Int) -> Unit {
    override fun invoke(day: Int) {
        activity.monthlyDay = day
        activity.updateMonthlyButtonText()
        activity.updateAlarmPeriodValueText()
    }
}
