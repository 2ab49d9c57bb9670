/*
 * Chooses how an announcement sounds: spoken text or a system ringtone.
 */
package com.renvoro.alarm.data.model

enum class NotificationType {
    TTS,           // TTS语音播报
    RINGTONE       // 系统铃声
}
