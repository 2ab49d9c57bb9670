/*
 * Enumerates six selectable voice options; declaration order fixes each constant's ordinal.
 */
package com.renvoro.alarm.data.model

/**
 * 语音类型枚举
 * 定义可用的TTS语音
 */
enum class VoiceType {
    CUTE,
    GENTLE,
    MATURE,
    ENERGETIC,
    CANTONESE,
    SYSTEM_TTS      // 系统TTS
}
