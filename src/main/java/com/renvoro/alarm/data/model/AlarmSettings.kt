/*
 * Holds one immutable set of alarm preferences. Every field has a default, so `AlarmSettings()`
 * alone gives a usable setup, and a change means building a new instance.
 */
package com.renvoro.alarm.data.model

import com.renvoro.alarm.util.DefaultVoiceTypeHelper

/**
 * By default it uses a 60-minute interval, HALF_HOUR alarms and ringtone output. Whole-hour
 * announcements are on in all four day periods, and half-hour ones are off. The voice comes from
 * DefaultVoiceTypeHelper's static constant. Times and battery percentages are kept as strings.
 */
data class AlarmSettings(
    val isEnabled: Boolean = true,
    val intervalMinutes: Int = 60,
    val alarmType: AlarmType = AlarmType.HALF_HOUR,
    val notificationType: NotificationType = NotificationType.RINGTONE,
    val timeFormat: TimeFormat = TimeFormat.TIME_ONLY,
    val is24HourFormat: Boolean = true, // 24小时制 vs 12小时制
    val customTimes: List<String> = emptyList(),
    val personalizedBatteryReminderEnabled: Boolean = false,
    val personalizedBatteryPercentages: List<String> = emptyList(),
    val announceBattery: Boolean = true, // 是否播报电量信息
    val speakZhengOnHour: Boolean = false, // 是否在整点播报"整"
    val volume: Int = 60, // 通知音量
    val dawnHalfHourEnabled: Boolean = false, // 凌晨半点报时
    val amHalfHourEnabled: Boolean = false, // 上午半点报时
    val pmHalfHourEnabled: Boolean = false, // 下午半点报时
    val nightHalfHourEnabled: Boolean = false, // 晚上半点报时
    val dawnEnabled: Boolean = true, // 凌晨整点报时
    val amEnabled: Boolean = true, // 上午整点报时
    val pmEnabled: Boolean = true, // 下午整点报时
    val nightEnabled: Boolean = true, // 晚上整点报时
    val voiceType: VoiceType = DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE, // 语音类型
    val ttsSpeechRate: Float = 1.0f, // TTS语速
    val ttsPitch: Float = 1.0f, // TTS语调
    val ttsRepeatInterval: Int = 2 // TTS重复间隔
)
