/*
 * Delegates to alarmPreferences, which writes default battery settings only when needed.
 */
package com.renvoro.alarm.service

/**
 * 按需写入默认电池设置
 */
internal suspend fun UnifiedAlarmService.ensureDefaultBatterySettings() {
    alarmPreferences.ensureDefaultBatterySettingsIfNeeded()
}
