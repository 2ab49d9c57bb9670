package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/**
 * 从数据库读取闹钟的最新快照。
 */
internal suspend fun UnifiedAlarmService.fetchFreshAlarm(alarm: Alarm): Alarm? =
    alarmRepository.getAlarmById(alarm.id)
