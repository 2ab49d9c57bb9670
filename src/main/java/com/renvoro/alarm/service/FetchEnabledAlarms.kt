/*
 * Exposes the repository's enabled-alarm query as a suspending UnifiedAlarmService extension.
 */
package com.renvoro.alarm.service

suspend fun UnifiedAlarmService.fetchEnabledAlarms() = alarmRepository.getEnabledAlarms()
