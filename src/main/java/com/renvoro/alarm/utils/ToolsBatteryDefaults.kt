/*
 * Holds four default battery percentages, 35 to 95, rising by 20.
 */
package com.renvoro.alarm.utils

/**
 * 默认电量百分比（4 组）
 */
object ToolsBatteryDefaults {
    val DEFAULT_PERCENTAGES: List<Int> = listOf(35, 55, 75, 95)
}
