/*
 * Recomputes the next ring time and its text, then reschedules every enabled alarm; any exception
 * is logged rather than thrown.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils

suspend fun UnifiedAlarmService.recalculateAndRescheduleAlarms() {
	try {
		// Runs before rescheduling, so schedules are rebuilt after the ring time is refreshed.
		recalcNextAlarmRingAtAndText()
		rescheduleAllEnabledAlarms()
	} catch (e: Exception) {
		LogUtils.e(TAG, "[直接触发] 远晚触发后重算失败", e)
	}
}
