package com.renvoro.alarm.service

/**
 * 按需写入默认电池设置
 */
internal suspend fun UnifiedAlarmService.ensureDefaultBatterySettings() {
    val prefs = alarmPreferences
    // Delegates to preferences; any needed-check happens inside that call.
    prefs.ensureDefaultBatterySettingsIfNeeded()
}
