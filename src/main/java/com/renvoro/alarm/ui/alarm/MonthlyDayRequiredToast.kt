/*
 * Shows a short toast, passed through the activity's cs, asking the user to pick a monthly day.
 */
package com.renvoro.alarm.ui.alarm

import android.widget.Toast

internal class MonthlyDayRequiredToast(private val activity: AlarmAddActivity) {
    suspend operator fun invoke() {
        Toast.makeText(
            activity,
            activity.cs("请选择每月几号"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
