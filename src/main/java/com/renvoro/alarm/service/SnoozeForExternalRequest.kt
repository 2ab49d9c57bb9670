/*
 * Snoozes the current alarm for an external request, tagging it with a reason label.
 */
package com.renvoro.alarm.service

/**
 * 外部请求触发贪睡。
 */
internal suspend fun UnifiedAlarmService.snoozeForExternalRequest() {
    scheduleSnoozeForCurrentAlarm("外部请求-贪睡")
}
