/*
 * Removes the given dismissed alarm from storage through the alarm repository.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/** 通过闹钟仓库删除已关闭的闹钟 */
internal suspend fun UnifiedAlarmService.deleteDismissedAlarm(alarm: Alarm) {
    alarmRepository.deleteAlarm(alarm)
}
