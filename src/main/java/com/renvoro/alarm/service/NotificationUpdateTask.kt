/*
 * A timer task that redraws the foreground notification. It skips any run that comes within the
 * debounce window of the last update. Otherwise it refreshes the next-alarm text from the cached
 * ring time and reposts the notification under the fixed ID.
 */
package com.renvoro.alarm.service

import android.app.NotificationManager
import android.content.Context

import com.renvoro.alarm.utils.LogUtils

import java.util.TimerTask

/**
 * 周期刷新前台通知的定时任务。
 */
class NotificationUpdateTask(private val service: UnifiedAlarmService) : TimerTask() {
    override fun run() {
        try {
            val currentTime = System.currentTimeMillis()
            if (currentTime - service.lastNotificationUpdateTime < service.NOTIFICATION_UPDATE_DEBOUNCE_MS) {
                return // 防抖：距离上次更新时间太短，跳过本次更新
            }

            // 使用内存中的下次响铃时间刷新文案
            val ts = service.nextAlarmRingAt
            // A null or non-positive ring time leaves the previous text as it was.
            if (ts != null && ts > 0L) {
                service.nextAlarmTimeText = service.formatNextAlarmTextFromRingAt(ts)
            }
            val notificationManager =
                service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(UnifiedAlarmService.NOTIFICATION_ID, service.createAlarmNotification())
            // The timestamp is stored only after notify succeeds, so a failed run does not delay
            // the next attempt.
            service.lastNotificationUpdateTime = currentTime
        } catch (e: Exception) {
            LogUtils.e(service.TAG, "周期刷新通知失败", e)
        }
    }
}
