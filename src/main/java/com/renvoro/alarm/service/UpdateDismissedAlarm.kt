/*
 * Saves the given alarm as disabled through the repository; the instance passed in is left
 * unchanged because a copy is saved.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm

/** 通过闹钟仓库将关闭后的闹钟更新为"已关闭"状态 */
internal suspend fun UnifiedAlarmService.updateDismissedAlarm(fresh: Alarm) {
    // 关闭 enabled，其余字段保持不变
    val updatedAlarm = fresh.copy(
        isEnabled = false
    )
    alarmRepository.updateAlarm(updatedAlarm)
}
