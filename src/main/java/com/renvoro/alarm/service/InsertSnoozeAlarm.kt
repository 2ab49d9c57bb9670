package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/**
 * 将临时 snooze 闹钟写入 Repository，返回插入后的 ID。
 */
internal suspend fun insertSnoozeAlarm(service: UnifiedAlarmService, baseSnoozeAlarm: Alarm): Long {
        // 这里只负责把临时闹钟入库，不负责调度。
        return service.alarmRepository.insertAlarm(baseSnoozeAlarm)
    }
