/*
 * Recalculates the next alarm and reposts the notification when the service is created. Each step
 * has its own try, so a failed recalculation still leads to a notification refresh.
 */
package com.renvoro.alarm.service

import android.app.NotificationManager
import android.content.Context
import com.renvoro.alarm.utils.LogUtils

/**
 * onCreate 时重新计算下次闹钟并刷新通知。
 */
internal suspend fun UnifiedAlarmService.recalcAlarmsOnCreate() {
    try {
        recalcNextAlarmRingAtAndText()
    } catch (e: Exception) {
        LogUtils.e(TAG, "onCreate 重新计算下次闹钟失败", e)
    }
    try {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the existing notification.
        nm.notify(UnifiedAlarmService.NOTIFICATION_ID, createAlarmNotification())
    } catch (e: Exception) {
        LogUtils.e(TAG, "onCreate 刷新通知失败", e)
    }
}
