/*
 * Receives TTS engine availability and acts only when the engine is unavailable, by logging a
 * warning.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils

/**
 * TTS 可用性回调：引擎不可用时记录日志。
 */
class TtsAvailabilityCallback(private val service: UnifiedAlarmService) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) {
        if (!available) {
            LogUtils.w(service.TAG, "[响铃] TTS 引擎不可用，跳过文案朗读")
        }
    }
}
