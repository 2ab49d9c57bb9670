/*
 * A Runnable that passes its stored alarm id and base time to the service's trigger handler,
 * marked as a fallback.
 */
package com.renvoro.alarm.service

internal class UnifiedAlarmServiceRunnable(
    private val service: UnifiedAlarmService,
    private val alarmId: Long,
    private val baseTime: Long
) : Runnable {
    override fun run() {
        service.handleAlarmTriggerUnified(alarmId, baseTime, isFallback = true, source = "FALLBACK_RUNNABLE")
    }
}
