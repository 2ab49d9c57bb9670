package com.renvoro.alarm.data.repository

import com.renvoro.alarm.data.dao.AlarmDao
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.utils.LogUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 闹钟数据仓库类
 * 作为数据访问层的抽象，提供闹钟数据的增删改查操作
 * 使用依赖注入，@Singleton确保全局单例
 */
@Singleton
class AlarmRepository @Inject constructor(
    private val alarmDao: AlarmDao
) {

    /**
     * 获取所有闹钟
     * @return 所有闹钟的Flow
     */
    fun getAllAlarms(): Flow<List<Alarm>> {
        return alarmDao.getAllAlarms()
    }

    /**
     * 根据ID获取闹钟
     * @param id 闹钟ID
     * @return 闹钟信息，如果不存在则返回null
     */
    suspend fun getAlarmById(id: Long): Alarm? {
        return alarmDao.getAlarmById(id)
    }

    /**
     * 添加新闹钟
     * @param alarm 闹钟数据
     * @return 新闹钟的ID
     */
    suspend fun insertAlarm(alarm: Alarm): Long {
        return alarmDao.insertAlarm(alarm)
    }

    /**
     * 更新现有闹钟
     * @param alarm 闹钟数据
     */
    suspend fun updateAlarm(alarm: Alarm) {
        alarmDao.updateAlarm(alarm)
    }

    /**
     * 删除闹钟
     * @param alarm 要删除的闹钟
     */
    suspend fun deleteAlarm(alarm: Alarm) {
        alarmDao.deleteAlarm(alarm)
    }

    /**
     * 更新闹钟开关状态
     * @param id 闹钟ID
     * @param isEnabled 是否启用
     */
    suspend fun updateAlarmEnabled(id: Long, isEnabled: Boolean) {
        alarmDao.updateAlarmEnabled(id, isEnabled)
    }

    /**
     * 检查是否存在重复的闹钟
     * @param hour 小时
     * @param minute 分钟
     * @param repeatMode 重复模式
     * @param calendarType 日历类型
     * @param repeatDays 重复天数
     * @param specificDates 具体日期列表
     * @param repeatMonthlyDay 月重复日
     * @param repeatYearlyMonth 年重复月
     * @param repeatYearlyDay 年重复日
     * @return 是否存在重复闹钟
     */
    suspend fun checkDuplicateAlarm(
        hour: Int,
        minute: Int,
        repeatMode: Int,
        calendarType: Int,
        repeatDays: BooleanArray,
        specificDates: List<String>,
        repeatMonthlyDay: Int = 0,
        repeatYearlyMonth: Int = 0,
        repeatYearlyDay: Int = 0
    ): Boolean {
        // Only alarms at the same hour and minute are candidates, so identical schedules at
        // different times never count as duplicates.
        val alarmsWithSameTime = alarmDao.getAlarmsByTime(hour, minute)
        // Every schedule field must match; the monthly day counts only in monthly mode (2) and the
        // yearly month and day only in yearly mode (3). repeatDays uses contentEquals because == on
        // arrays compares identity. specificDates are compared as sets, so order and repeated
        // entries are ignored: ["a","b","a"] matches ["b","a"].
        return alarmsWithSameTime.any { alarm ->
            // 必须完全相同才认为是重复闹钟
            // 检查重复模式、重复天数、具体日期、月重复日、年重复日和日历类型是否完全相同
            alarm.repeatMode == repeatMode &&
            alarm.calendarType == calendarType &&
            alarm.repeatDays.contentEquals(repeatDays) &&
            alarm.specificDates.toSet() == specificDates.toSet() &&
            (repeatMode != Alarm.REPEAT_MODE_MONTHLY || alarm.repeatMonthlyDay == repeatMonthlyDay) &&
            (repeatMode != Alarm.REPEAT_MODE_YEARLY || alarm.repeatYearlyMonth == repeatYearlyMonth && alarm.repeatYearlyDay == repeatYearlyDay)
        }
    }

    /**
     * 检查数据库中是否有闹钟，如果没有则创建两个示例闹钟
     */
    suspend fun checkAndCreateSampleAlarmIfNeeded() {
        // All exceptions are logged and swallowed, so callers are never told that seeding failed.
        try {
            // 查询数据库中是否有闹钟
            val alarms = alarmDao.getAllAlarms().first() // 获取第一次emit的数据
            
            // Seeding runs only on an empty table, so alarms the user deletes are not recreated
            // unless every alarm is gone.
            if (alarms.isEmpty()) {
                LogUtils.d("AlarmRepository", "数据库中没有闹钟，创建两个示例闹钟")
                
                // 创建示例闹钟
                val sampleAlarm1 = Alarm(
                    id = 0,
                    hour = 7, // 7点
                    minute = 23, // 23分
                    title = "示例闹钟一",
                    isEnabled = true,
                    repeatDays = booleanArrayOf(true, true, true, true, true, true, true), // 全星期重复
                    snoozeDuration = 5,
                    calendarType = Alarm.CALENDAR_SOLAR, // 公历
                    ringtonePath = "sound/bgmusic5.mp3", // 使用项目内置的mp3文件
                    ringtoneName = "温暖阳光" // 为内置音频文件设置有意义的名称
                )
                // If this insert succeeds and the next one fails, only one sample exists. Later
                // calls then see a non-empty table and never add the second.
                alarmDao.insertAlarm(sampleAlarm1)
                LogUtils.d("AlarmRepository", "示例闹钟一创建成功: 7:23")
                
                // 创建第二个示例闹钟（和第一个闹钟时间不一样）
                val sampleAlarm2 = Alarm(
                    id = 0,
                    hour = 19, // 19点（晚上7点）
                    minute = 23, // 23分
                    title = "示例闹钟二",
                    isEnabled = true,
                    repeatDays = booleanArrayOf(true, true, true, true, true, true, true), // 全星期重复
                    snoozeDuration = 5,
                    calendarType = Alarm.CALENDAR_SOLAR, // 公历
                    ringtonePath = "sound/bgmusic5.mp3", // 使用项目内置的mp3文件
                    ringtoneName = "温暖阳光" // 为内置音频文件设置有意义的名称
                )
                alarmDao.insertAlarm(sampleAlarm2)
                LogUtils.d("AlarmRepository", "示例闹钟二创建成功: 19:23")
            } else {
                LogUtils.d("AlarmRepository", "数据库已有${alarms.size}个闹钟")
            }
        } catch (e: Exception) {
            LogUtils.e("AlarmRepository", "检查或创建示例闹钟失败: ${e.message}", e)
        }
    }

    /**
     * 获取所有已启用的闹钟
     * @return 已启用的闹钟列表
     */
    suspend fun getEnabledAlarms(): List<Alarm> {
        return alarmDao.getEnabledAlarms()
    }
}
