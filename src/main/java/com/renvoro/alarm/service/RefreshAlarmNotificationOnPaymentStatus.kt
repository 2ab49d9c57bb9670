/*
 * Recalculates next-alarm state, then reposts the service notification under NOTIFICATION_ID,
 * replacing any notification already shown with that id.
 */
package com.renvoro.alarm.service

import android.content.Context
import com.renvoro.alarm.utils.LogUtils

internal suspend fun UnifiedAlarmService.refreshAlarmNotificationOnPaymentStatus() {
    // This call sits outside the try, so its exceptions propagate to the caller.
    recalcNextAlarmRingAtAndText()
    try {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val notification = createAlarmNotification()
        notificationManager.notify(UnifiedAlarmService.NOTIFICATION_ID, notification)
    } catch (e: Exception) {
        LogUtils.e(TAG, "刷新通知失败", e)
    }
}
