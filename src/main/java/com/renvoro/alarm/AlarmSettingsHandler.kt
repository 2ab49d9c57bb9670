/*
 * Applies AlarmSettings: when enabled it starts the unified service and sets up WorkManager; when
 * disabled it cancels the unique "alarm_work" job and stops UnifiedAlarmService.
 */
package com.renvoro.alarm

import android.content.Intent
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.utils.LogUtils

/**
 * 处理闹钟设置变化的辅助函数
 */
internal fun RenvoRoAlarmApp.handleAlarmSettings(settings: AlarmSettings) {
    if (settings.isEnabled) {
        LogUtils.i("RenvoRoAlarmApp", "闹钟服务已启用，类型: ${settings.alarmType}，开始启动服务")
        startUnifiedService()
        setupWorkManager()
    } else {
        LogUtils.i("RenvoRoAlarmApp", "闹钟服务已禁用，取消所有任务")
        androidx.work.WorkManager.getInstance(this)
            .cancelUniqueWork("alarm_work")
        stopService(Intent(this, com.renvoro.alarm.service.UnifiedAlarmService::class.java))
    }
}
