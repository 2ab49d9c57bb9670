/*
 * Hands TTS warm-up to AlarmTtsHelper with the application context.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.AlarmTtsHelper

/**
 * 预热 TTS。
 */
internal fun UnifiedAlarmService.warmUpAlarmTts() {
    AlarmTtsHelper.warmUp(applicationContext)
}
