package com.renvoro.alarm.data.model

/**
 * AlarmSettings defaults to TIME_ONLY. FULL adds both date and weekday.
 */
enum class TimeFormat {
    FULL,          // 日期 星期 时间
    DATE_TIME,     // 日期 时间
    WEEK_TIME,     // 星期 时间
    TIME_ONLY      // 仅时间
}
