package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.data.model.NotificationType
import com.renvoro.alarm.data.model.TimeFormat
import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.util.DefaultVoiceTypeHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class PaymentManager private constructor(private val context: Context) {

    private val TAG = "PaymentManager"

    companion object {
        // 单例实例
        @Volatile
        private var instance: PaymentManager? = null

        // 获取单例实例
        fun getInstance(context: Context): PaymentManager {
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton never holds an Activity;
                // the second null check stops two threads both creating an instance.
                instance ?: PaymentManager(context.applicationContext).also { newInstance ->
                    instance = newInstance
                }
            }
        }
    }

    private fun restoreBackupAlarmSettingsIfAny() {
        try {
                val sp = context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
                // The backup_alarm_type key marks a settings backup as present; the other backup
                // keys fall back to defaults one by one.
                if (!sp.contains("backup_alarm_type")) {
                    LogUtils.d(TAG, "未发现闹钟设置备份，跳过恢复")
                    // Returning here leaves the whole function, so the sample-alarm and
                    // enabled-state restore below is skipped as well when no settings backup
                    // exists.
                    return
                }
                // 使用runBlocking在协程中获取当前自定义时间
                val currentCustomTimes = try {
                    // runBlocking blocks the calling thread until DataStore emits its first value;
                    // any failure falls back to an empty list.
                    runBlocking { com.renvoro.alarm.data.local.AlarmPreferences(context.applicationContext).alarmSettings.first().customTimes }
                } catch (e: Exception) { emptyList<String>() }
                // A backed-up set overrides the current custom times, but as a Set it carries no
                // order and no duplicates.
                val customTimes = sp.getStringSet("backup_custom_times", null)?.toList() ?: currentCustomTimes

                // 获取当前电量设置
                val currentBatterySettings = try {
                    // Battery reminder settings are never taken from the backup; the current
                    // values are kept, or off and empty if reading fails.
                    runBlocking { com.renvoro.alarm.data.local.AlarmPreferences(context.applicationContext).alarmSettings.first() }
                } catch (e: Exception) { null }
                
                val restored = AlarmSettings(
                    isEnabled = sp.getBoolean("backup_is_enabled", true),
                    intervalMinutes = sp.getInt("backup_interval_minutes", 70),
                    alarmType = try { AlarmType.valueOf(sp.getString("backup_alarm_type", AlarmType.HALF_HOUR.name)!!) } catch (_: Exception) { AlarmType.HALF_HOUR },
                    notificationType = try { NotificationType.valueOf(sp.getString("backup_notification_type", NotificationType.RINGTONE.name)!!) } catch (_: Exception) { NotificationType.RINGTONE },
                    timeFormat = try { TimeFormat.valueOf(sp.getString("backup_time_format", TimeFormat.TIME_ONLY.name)!!) } catch (_: Exception) { TimeFormat.TIME_ONLY },
                    is24HourFormat = sp.getBoolean("backup_is_24_hour", false),
                    customTimes = customTimes,
                    personalizedBatteryReminderEnabled = currentBatterySettings?.personalizedBatteryReminderEnabled ?: false,
                    personalizedBatteryPercentages = currentBatterySettings?.personalizedBatteryPercentages ?: emptyList(),
                    announceBattery = sp.getBoolean("backup_announce_battery", true),
                    volume = sp.getInt("backup_volume", 60),
                    dawnHalfHourEnabled = sp.getBoolean("backup_dawn_half_hour", false),
                    amHalfHourEnabled = sp.getBoolean("backup_am_half_hour", false),
                    pmHalfHourEnabled = sp.getBoolean("backup_pm_half_hour", false),
                    nightHalfHourEnabled = sp.getBoolean("backup_night_half_hour", false),
                    dawnSegmentEnabled = sp.getBoolean("backup_dawn_enabled", true),
                    amSegmentEnabled = sp.getBoolean("backup_am_enabled", true),
                    pmSegmentEnabled = sp.getBoolean("backup_pm_enabled", true),
                    nightSegmentEnabled = sp.getBoolean("backup_night_enabled", true),
                    voiceType = try { VoiceType.valueOf(sp.getString("backup_voice_type", DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name)!!) } catch (_: Exception) { DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE }
                )

                // 1) 写入 DataStore（协程）
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // A failed DataStore write is only logged; the service is still sent the
                        // restored values.
                        com.renvoro.alarm.data.local.AlarmPreferences(context.applicationContext).updateAlarmSettings(restored)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "写入DataStore失败: ${e.message}")
                    }

                    // 2) 通知服务应用恢复后的设置
                    try {
                        val intent = Intent(context, com.renvoro.alarm.service.UnifiedAlarmService::class.java).apply {
                            action = "ACTION_UPDATE_SETTINGS"
                            putExtra("alarmType", restored.alarmType.toString())
                            // Custom times are sent only for CUSTOM with at least one time, so the
                            // service gets no customTimes extra otherwise.
                            if (restored.alarmType == AlarmType.CUSTOM && restored.customTimes.isNotEmpty()) {
                                putExtra("customTimes", restored.customTimes.toTypedArray())
                            }
                            putExtra("timeFormat", restored.timeFormat.toString())
                            putExtra("is24HourFormat", restored.is24HourFormat)
                            putExtra("announceBattery", restored.announceBattery)
                            putExtra("volume", restored.volume)
                            putExtra("expectedVoiceType", restored.voiceType.toString())
                            putExtra("dawnHalfHourEnabled", restored.dawnHalfHourEnabled)
                            putExtra("amHalfHourEnabled", restored.amHalfHourEnabled)
                            putExtra("pmHalfHourEnabled", restored.pmHalfHourEnabled)
                            putExtra("nightHalfHourEnabled", restored.nightHalfHourEnabled)
                        }
                        // From Android O a background app must use startForegroundService, and the
                        // service then has to call startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        } else {
                            context.startService(intent)
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "通知服务应用恢复设置失败: ${e.message}")
                    }
                }
                // 清理可见性缓存
                try {
                    // This runs right after launch, so it can finish before the DataStore write
                    // and the service start above.
                    val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putBoolean("last_is_limited_timer", false)
                        .putBoolean("last_is_limited_alarm", false)
                        .apply()
                } catch (_: Exception) {}
                // This is logged once the coroutine is launched, not after the write or the
                // service start has finished.
                LogUtils.d(TAG, "已恢复备份的闹钟设置并通知服务应用")
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复备份闹钟设置过程中异常: ${e.message}", e)
        }
        // 恢复备份的示例闹钟参数和所有闹钟的启用状态
        try {
                // This has its own try, so it still runs if the settings restore above threw.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val alarmRepository = com.renvoro.alarm.data.repository.AlarmRepository(
                            com.renvoro.alarm.data.db.AlarmDatabase.getDatabase(context.applicationContext).alarmDao()
                        )
                        // The sample alarm is restored before the enabled states; if it throws,
                        // the enabled states are not restored.
                        ActivationRestrictionManager.restoreSampleAlarmFromBackup(
                            context.applicationContext, alarmRepository
                        )
                        // 恢复数据库中所有闹钟的启用状态
                        ActivationRestrictionManager.restoreAllAlarmsEnabledStates(
                            context.applicationContext, alarmRepository
                        )
                        LogUtils.d(TAG, "支付成功后已恢复示例闹钟参数和所有闹钟的启用状态")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "恢复示例闹钟备份参数或闹钟启用状态失败: ${e.message}", e)
                    }
                }
        } catch (_: Exception) {}
    }
}
