/*
 * Sets the same text and visibility as showNoAlarmText and showNoAlarmTextB, and does nothing for
 * a null view.
 */
package com.renvoro.alarm.ui.main

import android.view.View
import android.widget.TextView

// 显示“暂无启用的闹钟”的提示
internal fun showNoAlarmTextC(nextAlarmTime: TextView?, fragment: AlarmFragment) {
    nextAlarmTime?.text = fragment.cs("暂无启用的闹钟")
    nextAlarmTime?.visibility = View.VISIBLE
}
