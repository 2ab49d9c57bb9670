/*
 * Recovery steps run in the order shown. A notification failure is logged and recovery continues,
 * while any other failure ends recovery and is logged with the reason.
 */
package com.renvoro.alarm.service

import android.content.Context
import com.renvoro.alarm.utils.LogUtils

/**
 * 刷新下一次闹钟信息、重新排程所有启用的闹钟并刷新通知，精确时间检查未运行时将其启动。
 */
internal suspend fun UnifiedAlarmService.recoverServiceAfterRestartTask(reason: String) {
    try {
        recalcNextAlarmRingAtAndText()
        rescheduleAllEnabledAlarms()
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val notification = createAlarmNotification()
            notificationManager.notify(UnifiedAlarmService.NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            LogUtils.e(TAG, "刷新恢复后通知失败", e)
        }
        // The running flag keeps a second precise time check from starting.
        if (!isPreciseTimeCheckRunning) {
            startPreciseTimeCheck()
        }
        LogUtils.i(TAG, "闹钟服务恢复完成: $reason")
    } catch (e: Exception) {
        LogUtils.e(TAG, "闹钟服务恢复失败: $reason", e)
    }
}
