/*
 * Three-argument callback that forwards the year, month and day unchanged to the activity's
 * addSpecificDate.
 */
package com.renvoro.alarm.ui.alarm

internal class SpecificDateSelectedHandler(private val activity: AlarmAddActivity) : (Int, Int, Int) -> Unit {
    override fun invoke(y: Int, m: Int, d: Int) {
        activity.addSpecificDate(y, m, d)
    }
}
