/*
 * Start-command path that reschedules enabled alarms before the next-alarm recalculation and the
 * notification refresh.
 */
package com.renvoro.alarm.service

import android.app.NotificationManager
import android.content.Context
import com.renvoro.alarm.utils.LogUtils

/**
 * 重新安排所有启用的闹钟，重算下次闹钟并刷新通知。
 */
internal suspend fun UnifiedAlarmService.rescheduleAllOnStartCommand() {
    rescheduleAllEnabledAlarms()
    // A failure in either call propagates and skips the notification refresh. Only notify errors
    // are caught.
    recalcNextAlarmRingAtAndText()
    try {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(UnifiedAlarmService.NOTIFICATION_ID, createAlarmNotification())
    } catch (e: Exception) {
        LogUtils.e(TAG, "刷新通知失败", e)
    }
}
