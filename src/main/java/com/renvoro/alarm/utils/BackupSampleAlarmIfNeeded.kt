/*
 * Reads one snapshot of the alarm list, finds each of the two sample alarms by its exact title,
 * and copies its time, ringtone, volume, vibration, durations, repeat settings and background
 * image into a private SharedPreferences file. Each sample is backed up at most once, because its
 * hour key serves as the "already saved" marker. Any later edits to the alarm therefore never
 * overwrite the first backup. Any exception is logged and swallowed, so callers cannot tell
 * whether a backup happened.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.data.repository.AlarmRepository
import kotlinx.coroutines.flow.first

/**
 * 备份原始示例闹钟参数（首次调用时）
 */
suspend fun backupSampleAlarmIfNeeded(repository: AlarmRepository, context: Context) {
    try {
        // first() suspends until the flow emits, takes that single list and stops collecting, so
        // alarms added afterwards are not seen in this call.
        val alarms = repository.getAllAlarms().first()
        val backupPrefs = context.getSharedPreferences("SampleAlarmBackupPrefs", Context.MODE_PRIVATE)
        
        // 备份原始示例闹钟一的参数
        val alarm1 = alarms.find { it.title == "示例闹钟一" }
        // If no alarm has this title, nothing is written and a later call can still back it up.
        // With duplicate titles, find picks the first alarm in list order.
        if (alarm1 != null && !backupPrefs.contains("backup_sample_one_hour")) {
            // All fields go through one editor and one apply(), so they are committed together and
            // written to disk asynchronously.
            backupPrefs.edit()
                .putInt("backup_sample_one_hour", alarm1.hour)
                .putInt("backup_sample_one_minute", alarm1.minute)
                .putInt("backup_sample_one_ringtone_type", alarm1.ringtoneType)
                .putString("backup_sample_one_ringtone_path", alarm1.ringtonePath)
                .putString("backup_sample_one_ringtone_name", alarm1.ringtoneName)
                .putBoolean("backup_sample_one_ringtone_enabled", alarm1.ringtoneEnabled)
                .putInt("backup_sample_one_volume", alarm1.volume)
                .putBoolean("backup_sample_one_vibration", alarm1.vibration)
                .putInt("backup_sample_one_snooze_duration", alarm1.snoozeDuration)
                .putInt("backup_sample_one_ring_duration", alarm1.ringDuration)
                .putBoolean("backup_sample_one_is_repeat", alarm1.isRepeat)
                .putString("backup_sample_one_repeat_days", alarm1.repeatDays.joinToString(","))
                .putString("backup_sample_one_background_image", alarm1.backgroundImagePath)
                .apply()
            LogUtils.d("ActivationRestrictionManager", "已备份示例闹钟一参数: ${alarm1.hour}:${alarm1.minute}, 铃声=${alarm1.ringtoneName}")
        }
        
        // 备份原始示例闹钟二的参数
        val alarm2 = alarms.find { it.title == "示例闹钟二" }
        // Sample two is checked independently of sample one, so either can be backed up alone. For
        // an all-true seven-day array, its repeat days are stored as
        // "true,true,true,true,true,true,true".
        if (alarm2 != null && !backupPrefs.contains("backup_sample_two_hour")) {
            backupPrefs.edit()
                .putInt("backup_sample_two_hour", alarm2.hour)
                .putInt("backup_sample_two_minute", alarm2.minute)
                .putInt("backup_sample_two_ringtone_type", alarm2.ringtoneType)
                .putString("backup_sample_two_ringtone_path", alarm2.ringtonePath)
                .putString("backup_sample_two_ringtone_name", alarm2.ringtoneName)
                .putBoolean("backup_sample_two_ringtone_enabled", alarm2.ringtoneEnabled)
                .putInt("backup_sample_two_volume", alarm2.volume)
                .putBoolean("backup_sample_two_vibration", alarm2.vibration)
                .putInt("backup_sample_two_snooze_duration", alarm2.snoozeDuration)
                .putInt("backup_sample_two_ring_duration", alarm2.ringDuration)
                .putBoolean("backup_sample_two_is_repeat", alarm2.isRepeat)
                .putString("backup_sample_two_repeat_days", alarm2.repeatDays.joinToString(","))
                .putString("backup_sample_two_background_image", alarm2.backgroundImagePath)
                .apply()
            LogUtils.d("ActivationRestrictionManager", "已备份示例闹钟二参数: ${alarm2.hour}:${alarm2.minute}, 铃声=${alarm2.ringtoneName}")
        }
    } catch (e: Exception) {
        // The log tag matches the one used by ensureSampleAlarmExists.
        LogUtils.e("ActivationRestrictionManager", "备份示例闹钟参数失败", e)
    }
}
