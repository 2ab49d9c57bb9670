package com.renvoro.alarm.data

import java.util.UUID

/**
 * 日期提醒数据类（备忘录）
 * 支持公历/农历
 */
data class DateReminder(
    val id: String = UUID.randomUUID().toString(),
    val note: String, // 备忘内容，例："妈妈生日"
    val year: Int, // 基础年份
    val month: Int, // 基础月份 (1-12)
    val day: Int, // 基础几号 (1-31)
    val isLunar: Boolean, // true(农历)/false(公历)
    val isRepeat: Boolean, // 是否循环任务
    val createTime: Long = System.currentTimeMillis(), // 创建时间
    val isLeapMonth: Boolean = false // 农历闰月（month 为闰月的月份数）
)
