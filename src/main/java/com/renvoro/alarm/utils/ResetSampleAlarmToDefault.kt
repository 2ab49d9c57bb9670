/*
 * Restores the two sample alarms, found by exact title, to fixed default settings. It saves each
 * one and then passes it to AlarmScheduler. Both lookups use one snapshot of the repository, and
 * each alarm is handled on its own, so a missing one is just skipped. Cancellation is rethrown.
 * Any other failure is only logged, so the caller gets no error signal.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.receiver.AlarmScheduler
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * 将示例闹钟一和二恢复到默认初始状态
 */
suspend fun resetSampleAlarmToDefault(repository: AlarmRepository, context: Context) {
    try {
        // first() takes only the current emission of the alarm list and then stops collecting, so
        // both lookups below see the same snapshot.
        val alarms = repository.getAllAlarms().first()
        // find returns the first match only, so if several alarms share this title, the others are
        // left unchanged.
        val sampleAlarmOne = alarms.find { it.title == "示例闹钟一" }
        if (sampleAlarmOne != null) {
            // copy keeps the id, title and any field not listed here. The reset alarm has all
            // seven repeat days set and is left disabled.
            val defaultAlarmOne = sampleAlarmOne.copy(
                hour = 7,
                minute = 23,
                isVibrate = true,
                repeatableDays = booleanArrayOf(true, true, true, true, true, true, true),
                snoozeInterval = 5,
                maxSnoozeCount = 5,
                snoozeCount = 0,
                ringtoneUri = "sound/bgmusic5.mp3",
                ringtoneName = "温暖阳光",
                isSnoozeEnabled = true,
                skipNextRing = false,
                ringDuration = 60,
                isTemporary = false,
                note = "",
                ringtoneTheme = RingTheme.DEFAULT_TWO.storageKey,
                isEnabled = false
            )
            // The record is saved before scheduling, so the scheduler gets exactly the values that
            // were stored.
            repository.updateAlarm(defaultAlarmOne)
            AlarmScheduler.scheduleAlarm(context, defaultAlarmOne)
            LogUtils.d("ActivationRestrictionManager", "示例闹钟一已恢复到默认初始状态: 7:23")
        }
        val sampleAlarmTwo = alarms.find { it.title == "示例闹钟二" }
        if (sampleAlarmTwo != null) {
            val defaultAlarmTwo = sampleAlarmTwo.copy(
                hour = 19,
                minute = 23,
                isVibrate = true,
                repeatableDays = booleanArrayOf(true, true, true, true, true, true, true),
                snoozeInterval = 5,
                maxSnoozeCount = 5,
                snoozeCount = 0,
                ringtoneUri = "sound/bgmusic5.mp3",
                ringtoneName = "温暖阳光",
                isSnoozeEnabled = true,
                skipNextRing = false,
                ringDuration = 60,
                isTemporary = false,
                note = "",
                ringtoneTheme = RingTheme.DEFAULT_TWO.storageKey,
                isEnabled = false
            )
            repository.updateAlarm(defaultAlarmTwo)
            AlarmScheduler.scheduleAlarm(context, defaultAlarmTwo)
            LogUtils.d("ActivationRestrictionManager", "示例闹钟二已恢复到默认初始状态: 19:23")
        }
    } catch (e: CancellationException) {
        // CancellationException is caught before Exception so that coroutine cancellation still
        // propagates instead of being swallowed by the general handler.
        throw e
    } catch (e: Exception) {
        // If alarm two fails after alarm one was already saved, the change to alarm one stays in
        // place.
        LogUtils.e("ActivationRestrictionManager", "恢复示例闹钟到默认状态失败", e)
    }
}
