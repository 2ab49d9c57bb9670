/*
 * Dismisses the current alarm for an external request, passing a reason label for the call.
 */
package com.renvoro.alarm.service

/**
 * 外部请求触发关闭。
 */
internal suspend fun UnifiedAlarmService.dismissForExternalRequest() {
    dismissCurrentAlarm("外部请求-关闭")
}
