/*
 * Runs the start-command refresh. Only the notification post is guarded, so a notify failure is
 * logged and the battery step still runs.
 */
package com.renvoro.alarm.service

import android.app.NotificationManager
import android.content.Context
import com.renvoro.alarm.utils.LogUtils

/**
 * 重算下次闹钟并刷新通知，然后应用电池监控配置变更。
 */
internal suspend fun UnifiedAlarmService.recalcAlarmsOnStartCommand() {
    // This call is not wrapped, unlike the onCreate path, so a failure here skips both later
    // steps.
    recalcNextAlarmRingAtAndText()
    try {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(UnifiedAlarmService.NOTIFICATION_ID, createAlarmNotification())
    } catch (e: Exception) {
        LogUtils.e(TAG, "刷新通知失败", e)
    }
    applyBatteryMonitorConfigChange()
}
