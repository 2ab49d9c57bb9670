package com.renvoro.alarm.data.model

/**
 * AlarmSettings.alarmType defaults to HALF_HOUR, not HOURLY.
 */
enum class AlarmType {
    HOURLY,        // 整点报时
    HALF_HOUR,     // 半点报时
    CUSTOM         // 自定义时间点
}
