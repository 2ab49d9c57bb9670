/*
 * Starts a precise time check, passing true as the second flag only for a positive targetTime.
 */
package com.renvoro.alarm.service

fun UnifiedAlarmService.triggerPreciseCheckPoint(targetTime: Long) {
	startPreciseTimeCheck(
		true,
		targetTime > 0L
	)
}
