/*
 * Fetches the alarm record for the activity's alarmId from alarmRepository, returning null when
 * there is none.
 */
package com.renvoro.alarm.ui.alarm

import com.renvoro.alarm.data.model.Alarm

private suspend fun AlarmRingActivity.loadPreviewFromAlarmRecordAlarm(): Alarm? {
    return alarmRepository.getAlarmById(alarmId)
}
