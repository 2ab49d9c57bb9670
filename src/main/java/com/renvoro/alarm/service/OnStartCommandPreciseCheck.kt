/*
 * Service extension whose only step is startPreciseTimeCheck(true).
 */
package com.renvoro.alarm.service

internal fun UnifiedAlarmService.onStartCommandPreciseCheck() {
    startPreciseTimeCheck(true)
}
