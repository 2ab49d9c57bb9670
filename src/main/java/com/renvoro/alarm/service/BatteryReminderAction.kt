/*
 * Runs after a battery announcement ends. It clears the service's speaking flag first, then
 * records the announcement and ignores any failure.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.ToolsBatteryMonitor

/**
 * 电量提醒播报结束后执行的动作。
 */
class BatteryReminderAction(private val service: UnifiedAlarmService) : () -> Unit {
    override fun invoke() {
        // 清除播报中标记，并记录本次已播报
        service.isBatterySpeaking = false
        try {
            ToolsBatteryMonitor.markAnnounced(service)
        } catch (_: Exception) {
        }
    }
}
