/*
 * Dismisses the service's current alarm, passing a fixed auto-dismiss reason string.
 */
package com.renvoro.alarm.service

/**
 * 闹钟自动关闭：响铃时长到达时关闭当前闹钟。
 */
internal class AlarmAutoDismissAction(private val service: UnifiedAlarmService) {
    suspend operator fun invoke() {
        service.dismissCurrentAlarm("自动关闭-响铃时长到达")
    }
}
