/*
 * Writes the already-disabled original alarm back through the service's repository when invoked
 * from a coroutine.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/**
 * 将已禁用的原闹钟写回仓库
 */
internal class UpdateAlarmAction(private val service: UnifiedAlarmService, private val disabledOriginal: Alarm) {
    suspend operator fun invoke() {
        service.alarmRepository.updateAlarm(disabledOriginal)
    }
}
