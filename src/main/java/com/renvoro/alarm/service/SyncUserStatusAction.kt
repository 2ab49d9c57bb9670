package com.renvoro.alarm.service

import android.app.NotificationManager
import android.content.Context
import com.renvoro.alarm.utils.LogUtils

/**
 * 同步用户状态后：重算下次闹钟并刷新常驻通知（反映最新的激活状态）。
 */
internal class SyncUserStatusAction(private val service: UnifiedAlarmService) {
    suspend operator fun invoke() {
        service.recalcNextAlarmRingAtAndText()
        try {
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(UnifiedAlarmService.NOTIFICATION_ID, service.createAlarmNotification())
        } catch (e: Exception) {
            LogUtils.e(service.TAG, "刷新通知失败", e)
        }
    }
}
