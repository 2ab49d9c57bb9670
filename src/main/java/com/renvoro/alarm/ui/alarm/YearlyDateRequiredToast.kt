/*
 * Shows a short toast, passed through the activity's cs, asking the user to pick a yearly date.
 */
package com.renvoro.alarm.ui.alarm

import android.widget.Toast

internal class YearlyDateRequiredToast(private val activity: AlarmAddActivity) {
    suspend operator fun invoke() {
        Toast.makeText(
            activity,
            activity.cs("请选择每年日期"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
