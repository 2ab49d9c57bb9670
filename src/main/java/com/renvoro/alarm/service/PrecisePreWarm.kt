/*
 * Starts the precise time check for an AlarmWorker pre-warm and may adopt the Worker's target
 * time.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils
import kotlin.math.abs

/**
 * 来自 AlarmWorker 的精确预热。
 */
internal fun UnifiedAlarmService.precisePreWarm(targetFromIntent: Long) {
    try {
        if (targetFromIntent > 0) {
            val currentTarget = nextAlarmRingAt
            // 仅在没有目标或与当前目标相差不超过 2 分钟时覆盖
            val canOverride = currentTarget == null || abs(targetFromIntent - currentTarget) <= 120_000
            // For example, with a current target of 10:00:00, an incoming 10:01:30 differs by
            // 90,000 ms and replaces it, while 10:03:00 differs by 180,000 ms and is ignored.
            if (canOverride) {
                nextAlarmRingAt = targetFromIntent
            }
        }
        // The check starts even when the target was rejected.
        startPreciseTimeCheck(true, targetFromIntent > 0)
    } catch (e: Exception) {
        LogUtils.e(TAG, "[精确检查] 处理AlarmWorker预热失败", e)
    }
}
