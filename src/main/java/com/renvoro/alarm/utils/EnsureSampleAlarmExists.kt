/*
 * Guarantees that both sample alarms exist and are scheduled by reading one snapshot of all alarms
 * and looking up each sample by its exact title. An existing sample is simply handed to
 * AlarmScheduler again, while a missing one is inserted with fixed defaults and then scheduled.
 * The two defaults differ only in time: 7:23 for the first sample and 19:23 for the second. The
 * whole check-then-insert sequence runs under ActivationRestrictionManager.sampleAlarmMutex, so
 * two concurrent callers cannot both see a sample as missing and insert it twice.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.receiver.AlarmScheduler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/**
 * 确保第一个和第二个示例闹钟始终存在（如果被删除则重新创建）
 */
suspend fun ensureSampleAlarmExists(repository: AlarmRepository, context: Context) {
    // 使用互斥锁防止并发执行，避免重复创建闹钟
    ActivationRestrictionManager.sampleAlarmMutex.withLock {
        // Because the try sits inside withLock, the mutex is released on every exit, including
        // exceptions.
        try {
            val alarms = repository.getAllAlarms().first()
            // With duplicate titles only the first match is rescheduled, and any others are left
            // as they are.
            val sampleAlarm1 = alarms.find { it.title == "示例闹钟一" }
            val sampleAlarm2 = alarms.find { it.title == "示例闹钟二" }
            
            // 检查第一个示例闹钟
            if (sampleAlarm1 != null) {
                // 如果存在，重新设置系统闹钟
                AlarmScheduler.scheduleAlarm(context, sampleAlarm1)
                // Existing samples are rescheduled on every call, not only after they are created.
                LogUtils.d("ActivationRestrictionManager", "示例闹钟一已存在，已重设系统调度")
            } else {
                // 如果被删除，重新创建第一个示例闹钟
                val allDays = booleanArrayOf(true, true, true, true, true, true, true)
                val newAlarm1 = Alarm(
                    hour = 7,
                    minute = 23,
                    title = "示例闹钟一",
                    enabled = false,
                    isRepeat = true,
                    repeatDays = allDays,
                    ringtoneName = "温暖阳光",
                    ringtonePath = "sound/bgmusic5.mp3",
                    vibration = true,
                    snoozeDuration = 5,
                    ringDuration = 5,
                    wakeUpDelay = 0,
                    volume = 60
                )
                // The id returned by insertAlarm is copied into the alarm, so the scheduler
                // receives the id the repository assigned rather than the one newAlarm1 was built
                // with.
                val newId1 = repository.insertAlarm(newAlarm1)
                val updatedAlarm1 = newAlarm1.copy(id = newId1)
                AlarmScheduler.scheduleAlarm(context, updatedAlarm1)
                LogUtils.d("ActivationRestrictionManager", "创建示例闹钟一: 7:23")
            }
            
            // 检查第二个示例闹钟
            if (sampleAlarm2 != null) {
                // 如果存在，重新设置系统闹钟
                AlarmScheduler.scheduleAlarm(context, sampleAlarm2)
                LogUtils.d("ActivationRestrictionManager", "示例闹钟二已存在，已重设系统调度")
            } else {
                // 如果被删除，重新创建第二个示例闹钟
                val allDays = booleanArrayOf(true, true, true, true, true, true, true)
                val newAlarm2 = Alarm(
                    hour = 19,
                    minute = 23,
                    title = "示例闹钟二",
                    enabled = false,
                    isRepeat = true,
                    repeatDays = allDays,
                    ringtoneName = "温暖阳光",
                    ringtonePath = "sound/bgmusic5.mp3",
                    vibration = true,
                    snoozeDuration = 5,
                    ringDuration = 5,
                    wakeUpDelay = 0,
                    volume = 60
                )
                val newId2 = repository.insertAlarm(newAlarm2)
                val updatedAlarm2 = newAlarm2.copy(id = newId2)
                AlarmScheduler.scheduleAlarm(context, updatedAlarm2)
                LogUtils.d("ActivationRestrictionManager", "创建示例闹钟二: 19:23")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; otherwise the catch-all below
            // would log it and carry on.
            throw e
        } catch (e: Exception) {
            // If sample one was inserted before a failure, sample two is skipped this time, and
            // the next call creates only what is still missing.
            LogUtils.e("ActivationRestrictionManager", "确保示例闹钟存在失败", e)
        }
    }
}
