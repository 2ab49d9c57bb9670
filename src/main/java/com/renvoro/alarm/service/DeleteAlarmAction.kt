/*
 * Deletes the alarm given at construction through the service's repository; invoke suspends, so
 * call it from a coroutine.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/**
 * 在后台删除闹钟
 */
internal class DeleteAlarmAction(private val service: UnifiedAlarmService, private val alarm: Alarm) {
    suspend operator fun invoke() {
        service.alarmRepository.deleteAlarm(alarm)
    }
}
