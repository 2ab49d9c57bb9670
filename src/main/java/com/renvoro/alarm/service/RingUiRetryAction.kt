/*
 * After the ring screen is launched, waits 1.5 s and retries startActivity once with the same
 * intent. The retry is skipped if the service is destroyed, a different alarm is now pending, or
 * the screen recorded a creation time at or after launch.
 */
package com.renvoro.alarm.service

import android.content.Intent
import com.renvoro.alarm.utils.LogUtils

/**
 * 响铃界面首拉后的重试：延迟后检查 onCreate 是否已回执，未回执则重试 startActivity。
 */
internal class RingUiRetryAction(
    private val service: UnifiedAlarmService,
    private val alarmId: Long,
    private val launchedAtMs: Long,
    private val intent: Intent
) {
    suspend operator fun invoke() {
        kotlinx.coroutines.delay(1500L)
        if (service.isDestroyed) return
        if (service.ringUiPendingAlarmId != alarmId) return
        // Comparing timestamps stops a creation left over from an earlier launch, older than
        // launchedAtMs, from counting as success.
        if (UnifiedAlarmService.lastRingUiCreatedAtMs >= launchedAtMs) {
            LogUtils.d(service.TAG, "[响铃界面] 已收到 onCreate 回执，首拉成功")
            return
        }
        LogUtils.w(service.TAG, "[响铃界面] 1500ms 内未收到 onCreate 回执，重试 startActivity")
        try {
            service.startActivity(intent)
            LogUtils.d(service.TAG, "[响铃界面] 重试 startActivity 已调用")
        } catch (e: Exception) {
            LogUtils.e(service.TAG, "[响铃界面] 重试 startActivity 失败: ${e.message}", e)
        }
    }
}
