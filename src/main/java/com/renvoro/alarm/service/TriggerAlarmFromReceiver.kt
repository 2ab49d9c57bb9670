/*
 * Handles a trigger from the receiver by reloading the alarm and rescheduling it through
 * AlarmScheduler if it still exists and is enabled.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.utils.LogUtils

suspend fun UnifiedAlarmService.triggerAlarmFromReceiver(
	alarmId: Long,
	scheduledTime: Long,
	timeFromTarget: Long,
	fromAlarmManager: Boolean,
	alarmType: String,
	now: Long
) {
	try {
		val alarm = alarmRepository.getAlarmById(alarmId)
		// A missing or disabled alarm skips rescheduling but still updates the ring time.
		if (alarm != null && alarm.isEnabled) {
			AlarmScheduler.scheduleAlarm(applicationContext, alarm)
		}
		// The caller's scheduledTime becomes the next ring time before the precise check starts.
		nextAlarmRingAt = scheduledTime
		startPreciseTimeCheck(true, true)
	} catch (e: Exception) {
		LogUtils.e(TAG, "[直接触发] 处理AlarmManager提前触发失败", e)
	}
}
