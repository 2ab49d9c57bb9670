/*
 * Does the same steps as showNoAlarmText; a null view leaves nothing changed and raises no error.
 */
package com.renvoro.alarm.ui.main

import android.view.View
import android.widget.TextView

// 显示“暂无启用的闹钟”的提示
internal fun showNoAlarmTextB(nextAlarmTime: TextView?, fragment: AlarmFragment) {
    nextAlarmTime?.text = fragment.cs("暂无启用的闹钟")
    nextAlarmTime?.visibility = View.VISIBLE
}
