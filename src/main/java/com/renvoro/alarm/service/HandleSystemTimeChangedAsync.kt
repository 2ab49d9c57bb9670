/*
 * Suspending wrapper that hands a system time change to handleSystemTimeChanged.
 */
package com.renvoro.alarm.service

/**
 * 异步处理系统时间变更。
 */
internal suspend fun UnifiedAlarmService.handleSystemTimeChangedAsync() {
    handleSystemTimeChanged()
}
