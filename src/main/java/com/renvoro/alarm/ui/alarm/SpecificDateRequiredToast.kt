/*
 * Shows a short toast, passed through the activity's cs, asking the user to pick at least one
 * specific date.
 */
package com.renvoro.alarm.ui.alarm

import android.widget.Toast

internal class SpecificDateRequiredToast(private val activity: AlarmAddActivity) {
    suspend operator fun invoke() {
        Toast.makeText(
            activity,
            activity.cs("请至少选择一个指定日期"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
