package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/**
 * 从数据库读取闹钟的最新快照。
 *
 * Repository 的 getAlarmById 是挂起函数，必须在协程上下文中调用。
 */
internal suspend fun UnifiedAlarmService.fetchFreshAlarm(alarm: Alarm): Alarm? =
    // Only alarm.id is read; the other fields of the passed alarm are ignored.
    alarmRepository.getAlarmById(alarm.id)
