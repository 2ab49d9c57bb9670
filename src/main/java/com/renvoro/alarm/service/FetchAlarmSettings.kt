/*
 * Suspends until the preferences flow emits, then returns that first value as a one-off snapshot.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.AlarmSettings

import kotlinx.coroutines.flow.first

/**
 * 拉取当前闹钟设置快照。
 */
internal suspend fun fetchAlarmSettings(service: UnifiedAlarmService): AlarmSettings {
        return service.alarmPreferences.alarmSettings.first()
    }
