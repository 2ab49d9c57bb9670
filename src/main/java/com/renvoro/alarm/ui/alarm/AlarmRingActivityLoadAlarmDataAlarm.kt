/*
 * Fetches the alarm for the activity's alarmId from alarmRepository, passing through its nullable
 * result.
 */
package com.renvoro.alarm.ui.alarm

import com.renvoro.alarm.data.model.Alarm

private suspend fun AlarmRingActivity.loadAlarmDataAlarm(): Alarm? {
    return alarmRepository.getAlarmById(alarmId)
}
