/*
 * Restores saved settings for two sample alarms from a private shared-preferences store, applying
 * them to the alarms whose titles match exactly and writing them back through the repository. One
 * snapshot of all alarms is taken first, and both restores search that same list. A sample is
 * restored only if its hour key is stored and an alarm with its title exists. Any key that is
 * absent falls back to a fixed default. Failures other than cancellation are logged and swallowed,
 * and the store is cleared only when every earlier step succeeds.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.data.repository.AlarmRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * 从备份中恢复示例闹钟参数
 */
internal suspend fun restoreSampleAlarmFromBackup(context: Context, repository: AlarmRepository) {
    try {
        val sp = context.getSharedPreferences(
            "SampleAlarmBackupPrefs",
            Context.MODE_PRIVATE
        )

        // first() suspends until the flow emits once and keeps only that list, so later changes
        // are not seen. If two alarms share a title, find returns the first one in the list.
        val allAlarms = repository.getAllAlarms().first()

        // The hour key acts as the marker that a backup exists. Without it, sample one is skipped
        // entirely, even if its other keys are stored.
        if (sp.contains("backup_sample_one_hour")) {
            val sampleAlarmOne =
                allAlarms.find { it.title == "示例闹钟一" }
            if (sampleAlarmOne != null) {
                val repeatDaysStr = sp.getString(
                    "backup_sample_one_repeat_days",
                    "true,true,true,true,true,true,true"
                ) ?: "true,true,true,true,true,true,true"
                // Each comma-separated entry becomes true only if it equals "true" ignoring case,
                // and false otherwise. For example, "true,false,x" gives [true, false, false]. The
                // entry count is not checked, so a stored five-item string gives a five-element
                // array. The default string gives seven trues.
                val repeatDays = repeatDaysStr.split(",").map { it.toBoolean() }.toBooleanArray()

                // copy keeps the alarm's identity and every field not listed here, such as the
                // title. Listed fields take the stored value or the literal default, so with only
                // the hour key stored, the minute becomes 23.
                val restoredAlarmOne = sampleAlarmOne.copy(
                    hour = sp.getInt(
                        "backup_sample_one_hour",
                        7
                    ),
                    minute = sp.getInt(
                        "backup_sample_one_minute",
                        23
                    ),
                    repeatDays = repeatDays,
                    isRepeat = sp.getBoolean("backup_sample_one_is_repeat", true),
                    ringtoneType = sp.getInt(
                        "backup_sample_one_ringtone_type",
                        0
                    ),
                    ringtonePath = sp.getString(
                        "backup_sample_one_ringtone_path",
                        "sound/bgmusic5.mp3"
                    ) ?: "sound/bgmusic5.mp3",
                    ringtoneName = sp.getString(
                        "backup_sample_one_ringtone_name",
                        "温暖阳光"
                    ) ?: "温暖阳光",
                    volume = sp.getInt(
                        "backup_sample_one_volume",
                        60
                    ),
                    snoozeDuration = sp.getInt(
                        "backup_sample_one_snooze_duration",
                        5
                    ),
                    ringDuration = sp.getInt(
                        "backup_sample_one_ring_duration",
                        5
                    ),
                    vibration = sp.getBoolean(
                        "backup_sample_one_vibration",
                        false
                    ),
                    ringtoneEnabled = sp.getBoolean(
                        "backup_sample_one_ringtone_enabled",
                        true
                    ),
                    backgroundImagePath = sp.getString(
                        "backup_sample_one_background_image",
                        ""
                    ) ?: ""
                )

                // The restored copy replaces the matched alarm through the repository before any
                // work on sample two begins.
                repository.updateAlarm(restoredAlarmOne)
                LogUtils.d(
                    "ActivationRestrictionManager",
                    "已恢复示例闹钟一备份参数: ${restoredAlarmOne.hour}:${restoredAlarmOne.minute}, 铃声=${restoredAlarmOne.ringtoneName}"
                )
            }
        }

        // Sample two follows the same rules as sample one. Only its keys, its title and its
        // default hour of 19 differ.
        if (sp.contains("backup_sample_two_hour")) {
            val sampleAlarmTwo =
                allAlarms.find { it.title == "示例闹钟二" }
            if (sampleAlarmTwo != null) {
                val repeatDaysStr = sp.getString(
                    "backup_sample_two_repeat_days",
                    "true,true,true,true,true,true,true"
                ) ?: "true,true,true,true,true,true,true"
                val repeatDays = repeatDaysStr.split(",").map { it.toBoolean() }.toBooleanArray()

                val restoredAlarmTwo = sampleAlarmTwo.copy(
                    hour = sp.getInt(
                        "backup_sample_two_hour",
                        19
                    ),
                    minute = sp.getInt(
                        "backup_sample_two_minute",
                        23
                    ),
                    repeatDays = repeatDays,
                    isRepeat = sp.getBoolean("backup_sample_two_is_repeat", true),
                    ringtoneType = sp.getInt(
                        "backup_sample_two_ringtone_type",
                        0
                    ),
                    ringtonePath = sp.getString(
                        "backup_sample_two_ringtone_path",
                        "sound/bgmusic5.mp3"
                    ) ?: "sound/bgmusic5.mp3",
                    ringtoneName = sp.getString(
                        "backup_sample_two_ringtone_name",
                        "温暖阳光"
                    ) ?: "温暖阳光",
                    volume = sp.getInt(
                        "backup_sample_two_volume",
                        60
                    ),
                    snoozeDuration = sp.getInt(
                        "backup_sample_two_snooze_duration",
                        5
                    ),
                    ringDuration = sp.getInt(
                        "backup_sample_two_ring_duration",
                        5
                    ),
                    vibration = sp.getBoolean(
                        "backup_sample_two_vibration",
                        false
                    ),
                    ringtoneEnabled = sp.getBoolean(
                        "backup_sample_two_ringtone_enabled",
                        true
                    ),
                    backgroundImagePath = sp.getString(
                        "backup_sample_two_background_image",
                        ""
                    ) ?: ""
                )

                repository.updateAlarm(restoredAlarmTwo)
                LogUtils.d(
                    "ActivationRestrictionManager",
                    "已恢复示例闹钟二备份参数: ${restoredAlarmTwo.hour}:${restoredAlarmTwo.minute}, 铃声=${restoredAlarmTwo.ringtoneName}"
                )
            }
        }

        // clear removes every key in this store, including those for a sample whose alarm was not
        // found. A later call then finds no hour keys and changes nothing. apply commits the
        // change in the background.
        sp.edit().clear().apply()
        LogUtils.d("ActivationRestrictionManager", "已清除示例闹钟备份数据")
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so it must be caught first and rethrown to
        // let coroutine cancellation propagate instead of being logged as a failure.
        throw e
    } catch (e: Exception) {
        // This covers, for example, a key stored under another type, which makes the typed getter
        // throw. The store is then left uncleared, and sample one stays updated if the failure
        // happens later.
        LogUtils.e("ActivationRestrictionManager", "恢复示例闹钟备份参数失败", e)
    }
}
