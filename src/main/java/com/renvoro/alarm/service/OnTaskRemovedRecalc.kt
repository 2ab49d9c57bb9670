/*
 * Suspending service extension whose only step is recalcNextAlarmRingAtAndText.
 */
package com.renvoro.alarm.service

internal suspend fun UnifiedAlarmService.onTaskRemovedRecalc() {
    recalcNextAlarmRingAtAndText()
}
