/*
 * Handles a Worker fallback check by starting the precise time check, with errors logged instead
 * of thrown.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils

/**
 * 处理 Worker 兜底检查。
 */
internal fun UnifiedAlarmService.preciseFallbackCheck(targetFromIntent: Long) {
    try {
        // Only a positive target replaces nextAlarmRingAt, with no closeness check; zero or a
        // negative value keeps the current one.
        if (targetFromIntent > 0) {
            nextAlarmRingAt = targetFromIntent
        }
        startPreciseTimeCheck(true, targetFromIntent > 0)
    } catch (e: Exception) {
        LogUtils.e(TAG, "[精确检查] 处理Worker兜底检查失败", e)
    }
}
