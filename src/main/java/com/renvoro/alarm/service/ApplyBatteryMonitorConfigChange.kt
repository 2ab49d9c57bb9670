/*
 * Reloads the current alarm settings, caches them on the service, then starts or stops the battery
 * check timer according to the reminder flag; failures are only logged.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.flow.first

/**
 * 配置变更后刷新电量监控：
 * - 已启用 → 启动循环检查
 * - 其他 → 停止循环
 */
internal suspend fun UnifiedAlarmService.applyBatteryMonitorConfigChangeAsync() {
    try {
        // first() takes just the flow's current value and returns, rather than collecting later
        // changes.
        val settings = alarmPreferences.alarmSettings.first()
        currentSettings = settings
        val (enabled, thresholds) = getBatteryReminderConfig(settings)
        LogUtils.d(TAG, "applyBatteryMonitorConfigChange：读取最新配置 enabled=$enabled, 阈值=${thresholds.joinToString(",")}")
        if (enabled) {
            startBatteryCheckTimer()
        } else {
            stopBatteryCheckTimer()
        }
    } catch (e: Exception) {
        LogUtils.e(TAG, "刷新电量监控配置失败", e)
    }
}
