package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/**
 * 根据 ID 从 Repository 拉取最新 Alarm 实例。
 *
 * Repository 的 getAlarmById 是挂起函数，必须在协程上下文中调用。
 */
internal suspend fun fetchFreshAlarm(service: UnifiedAlarmService, alarm: Alarm): Alarm? {
        // Only alarm.id is read; the other fields of the passed alarm are ignored.
        return service.alarmRepository.getAlarmById(alarm.id)
    }
