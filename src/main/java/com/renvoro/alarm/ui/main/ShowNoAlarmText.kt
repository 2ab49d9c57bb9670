/*
 * Puts a fixed message about no enabled alarm into the view and makes the view visible; a null
 * view is ignored.
 */
package com.renvoro.alarm.ui.main

import android.view.View
import android.widget.TextView

internal fun showNoAlarmText(nextAlarmTime: TextView?, fragment: AlarmFragment) {
    nextAlarmTime?.text = fragment.cs("暂无启用的闹钟")
    nextAlarmTime?.visibility = View.VISIBLE
}
