package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/** 通过闹钟仓库更新已关闭的闹钟 */
internal suspend fun UnifiedAlarmService.updateDismissedAlarm(alarm: Alarm) {
    // The updated fields are saved and the record is kept.
    alarmRepository.updateAlarm(alarm)
}
