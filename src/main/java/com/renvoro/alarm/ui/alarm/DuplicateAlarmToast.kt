/*
 * Shows a long toast, with its text passed through the activity's cs, saying an alarm at the same
 * time already exists.
 */
package com.renvoro.alarm.ui.alarm

import android.widget.Toast

internal class DuplicateAlarmToast(private val activity: AlarmAddActivity) {
    suspend operator fun invoke() {
        Toast.makeText(
            activity,
            activity.cs("已存在相同时间的闹钟，请修改时间后再保存"),
            Toast.LENGTH_LONG
        ).show()
    }
}
