/*
 * Persists the alarm, battery-reminder, time-period and voice settings in a DataStore named
 * "alarm_settings" and exposes them as a Flow of AlarmSettings. On read, every absent key gets a
 * default. The two personalized battery fields first fall back to the older SharedPreferences
 * store "RenvoRoAlarmPrefs" and then to ToolsBatteryDefaults. Writes go through
 * updateAlarmSettings, which rewrites every key in one edit; a blocking wrapper runs it on the IO
 * dispatcher. The 24-hour flag is also mirrored into the "app_display_prefs" SharedPreferences, so
 * getIs24HourFormatCached can read it without suspending.
 */
package com.renvoro.alarm.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.data.model.NotificationType
import com.renvoro.alarm.data.model.TimeFormat
import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.util.DefaultVoiceTypeHelper
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.ToolsBatteryDefaults
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** One store for every AlarmPreferences instance (ToolsBatteryMonitor builds its own). */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "alarm_settings")

/**
 * Hilt supplies one instance bound to the application context, and all of its reads and writes go
 * through the shared Context.dataStore delegate declared above.
 */
@Singleton
class AlarmPreferences @Inject constructor(
    @ApplicationContext private val context: Context
) {

    
    // DataStore Preferences keys
    private object PreferencesKeys {
        /**
         * The key strings are the names persisted on disk, so renaming one makes existing values
         * read as absent and fall back to their defaults.
         */
        val IS_ENABLED = booleanPreferencesKey("is_enabled")
        val INTERVAL_MINUTES = intPreferencesKey("interval_minutes")
        /**
         * Enum settings are stored by name and parsed with valueOf on read, so renaming an enum
         * constant breaks parsing of values already saved.
         */
        val ALARM_TYPE = stringPreferencesKey("alarm_type")
        val NOTIFICATION_TYPE = stringPreferencesKey("notification_type")
        val TIME_FORMAT = stringPreferencesKey("time_format")
        val IS_24_HOUR_FORMAT = booleanPreferencesKey("is_24_hour_format")
        /**
         * Stored as a set, so custom times lose their order and any duplicates on save; they are
         * read back as a list in the set's iteration order.
         */
        val CUSTOM_TIMES = stringSetPreferencesKey("custom_times")
        val PERSONALIZED_BATTERY_REMINDER_ENABLED = booleanPreferencesKey("personalized_battery_reminder_enabled")
        /**
         * Percentages are stored as strings, and the defaults are converted with toString to
         * match.
         */
        val PERSONALIZED_BATTERY_PERCENTAGES = stringSetPreferencesKey("personalized_battery_percentages")
        val ANNOUNCE_BATTERY = booleanPreferencesKey("announce_battery")
        val SPEAK_ZHENG_ON_HOUR = booleanPreferencesKey("speak_zheng_on_hour")
        val VOLUME = intPreferencesKey("volume")
        
        // 播报时段开关
        val DAWN_HALF_HOUR = booleanPreferencesKey("dawn_half_hour")
        val AM_HALF_HOUR = booleanPreferencesKey("am_half_hour")
        val PM_HALF_HOUR = booleanPreferencesKey("pm_half_hour")
        val NIGHT_HALF_HOUR = booleanPreferencesKey("night_half_hour")
        
        /**
         * Unlike the half-hour flags above, which default to false when unset, these period
         * switches default to true on read.
         */
        val DAWN_ENABLED = booleanPreferencesKey("dawn_enabled")
        val AM_ENABLED = booleanPreferencesKey("am_enabled")
        val PM_ENABLED = booleanPreferencesKey("pm_enabled")
        val NIGHT_ENABLED = booleanPreferencesKey("night_enabled")
        
        // 语音相关
        val VOICE_TYPE = stringPreferencesKey("voice_type")
        /**
         * Speech rate and pitch default to 1.0f when unset.
         */
        val TTS_SPEECH_RATE = floatPreferencesKey("tts_speech_rate")
        val TTS_PITCH = floatPreferencesKey("tts_pitch")
        val TTS_REPEAT_INTERVAL = intPreferencesKey("tts_repeat_interval")
    }

    // Flow for observing alarm settings
    val alarmSettings: Flow<AlarmSettings> = context.dataStore.data.map { preferences ->
        // 兼容旧版本：优先读取新键，回退到旧SP
        val personalizedEnabled = preferences[PreferencesKeys.PERSONALIZED_BATTERY_REMINDER_ENABLED]
            ?: runCatching {
                // The legacy store "RenvoRoAlarmPrefs" is separate from the "app_display_prefs"
                // cache used for the 24-hour flag.
                val sp = context.getSharedPreferences("RenvoRoAlarmPrefs", Context.MODE_PRIVATE)
                // The legacy value is read only when the new key is absent; runCatching turns any
                // exception from the legacy store into false.
                sp.getBoolean("tools_battery_monitor_enabled", false)
            }.getOrDefault(false)

        // An empty stored set is treated like a missing key. For example, a saved empty selection
        // yields the legacy set if one exists, and otherwise DEFAULT_PERCENTAGES converted to
        // strings.
        val personalizedPercentagesStr = preferences[PreferencesKeys.PERSONALIZED_BATTERY_PERCENTAGES]
            ?.takeIf { it.isNotEmpty() }
            ?.toList()
            ?: runCatching {
                val sp = context.getSharedPreferences("RenvoRoAlarmPrefs", Context.MODE_PRIVATE)
                sp.getStringSet("tools_battery_percentages", null)?.toList()
            }.getOrNull()
            ?: ToolsBatteryDefaults.DEFAULT_PERCENTAGES.map { it.toString() }

        // Unset keys take these defaults: enabled true, interval 60, HALF_HOUR, RINGTONE,
        // TIME_ONLY, 24-hour true, volume 60, repeat interval 2. An unknown stored name for the
        // alarm, notification or time-format enum makes valueOf throw inside this map, and the
        // exception is not caught here.
        AlarmSettings(
            isEnabled = preferences[PreferencesKeys.IS_ENABLED] ?: true,
            intervalMinutes = preferences[PreferencesKeys.INTERVAL_MINUTES] ?: 60,
            alarmType = AlarmType.valueOf(
                preferences[PreferencesKeys.ALARM_TYPE] ?: "HALF_HOUR"
            ),
            notificationType = NotificationType.valueOf(
                preferences[PreferencesKeys.NOTIFICATION_TYPE] ?: "RINGTONE"
            ),
            timeFormat = TimeFormat.valueOf(
                preferences[PreferencesKeys.TIME_FORMAT] ?: "TIME_ONLY"
            ),
            is24HourFormat = preferences[PreferencesKeys.IS_24_HOUR_FORMAT] ?: true,
            customTimes = preferences[PreferencesKeys.CUSTOM_TIMES]?.toList() ?: listOf(),
            personalizedBatteryReminderEnabled = personalizedEnabled,
            personalizedBatteryPercentages = personalizedPercentagesStr,
            announceBattery = preferences[PreferencesKeys.ANNOUNCE_BATTERY] ?: true,
            speakZhengOnHour = preferences[PreferencesKeys.SPEAK_ZHENG_ON_HOUR] ?: false,
            volume = preferences[PreferencesKeys.VOLUME] ?: 60,
            dawnHalfHourEnabled = preferences[PreferencesKeys.DAWN_HALF_HOUR] ?: false,
            amHalfHourEnabled = preferences[PreferencesKeys.AM_HALF_HOUR] ?: false,
            pmHalfHourEnabled = preferences[PreferencesKeys.PM_HALF_HOUR] ?: false,
            nightHalfHourEnabled = preferences[PreferencesKeys.NIGHT_HALF_HOUR] ?: false,
            dawnEnabled = preferences[PreferencesKeys.DAWN_ENABLED] ?: true,
            amEnabled = preferences[PreferencesKeys.AM_ENABLED] ?: true,
            pmEnabled = preferences[PreferencesKeys.PM_ENABLED] ?: true,
            nightEnabled = preferences[PreferencesKeys.NIGHT_ENABLED] ?: true,
            voiceType = try {
                // 兼容旧版本：SYSTEM_TTS 映射为 MATURE，其它值保持原样
                val stored = preferences[PreferencesKeys.VOICE_TYPE] ?: getDefaultVoiceType().name
                // The stored name "SYSTEM_TTS" is read as MATURE. Any other unknown name makes
                // valueOf throw, and the catch below replaces it with the recommended default.
                if (stored == "SYSTEM_TTS") VoiceType.MATURE else VoiceType.valueOf(stored)
            } catch (e: Exception) { 
                getDefaultVoiceType()
            },
            ttsSpeechRate = preferences[PreferencesKeys.TTS_SPEECH_RATE] ?: 1.0f,
               ttsPitch = preferences[PreferencesKeys.TTS_PITCH] ?: 1.0f,
               ttsRepeatInterval = preferences[PreferencesKeys.TTS_REPEAT_INTERVAL] ?: 2
        )
    }

    /**
     * 如个性化电量设置尚未初始化（DataStore 与旧版 SharedPreferences 中均无记录），
     * 则写入默认的个性化电量设置（关闭 + 默认百分比）。
     */
    suspend fun ensureDefaultBatterySettingsIfNeeded() {
        // first() takes a single snapshot of the store instead of observing it.
        val prefs = context.dataStore.data.first()
        val hasPercentages = prefs.contains(PreferencesKeys.PERSONALIZED_BATTERY_PERCENTAGES)
        val hasEnabled = prefs.contains(PreferencesKeys.PERSONALIZED_BATTERY_REMINDER_ENABLED)
        // The presence of either key counts as already initialised, so nothing is written even if
        // only one of the two exists.
        if (hasPercentages || hasEnabled) return

        // 检查旧版 SharedPreferences 中是否已有历史配置，避免覆盖用户原有选择
        val sp = context.getSharedPreferences("RenvoRoAlarmPrefs", Context.MODE_PRIVATE)
        // If the legacy store has either entry, no seeding is done, so the read path in
        // alarmSettings keeps falling back to those legacy values.
        val legacyExists = sp.contains("tools_battery_percentages") || sp.contains("tools_battery_monitor_enabled")

        if (!legacyExists) {
            // Both keys are written in a single edit, so either both appear or neither does.
            context.dataStore.edit { preferences ->
                // 默认：关闭个性化电量报时
                preferences[PreferencesKeys.PERSONALIZED_BATTERY_REMINDER_ENABLED] = false
                // 默认百分比
                preferences[PreferencesKeys.PERSONALIZED_BATTERY_PERCENTAGES] =
                    ToolsBatteryDefaults.DEFAULT_PERCENTAGES.map { it.toString() }.toSet()
            }
        }
    }

    // Update settings (同步阻塞版本；UI 调用应使用挂起版)
    @Throws(InterruptedException::class)
    fun updateAlarmSettingsBlocking(settings: AlarmSettings) {
        // The calling thread waits until the edit finishes on the IO dispatcher; the Throws
        // annotation declares InterruptedException for Java callers.
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            updateAlarmSettings(settings)
        }
    }

    // 挂起版，避免主线程同步等待
    suspend fun updateAlarmSettings(settings: AlarmSettings) {
        // The log shows the custom times in list order, before toSet is applied when they are
        // saved.
        LogUtils.d("AlarmPreferences", "开始更新设置: alarmType=${settings.alarmType}, customTimes=${settings.customTimes.joinToString(",")}")
        
        // Every key is overwritten from the given object, so a caller that changes one field must
        // pass a full AlarmSettings that carries the current values of all the others.
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_ENABLED] = settings.isEnabled
            preferences[PreferencesKeys.INTERVAL_MINUTES] = settings.intervalMinutes
            preferences[PreferencesKeys.ALARM_TYPE] = settings.alarmType.name
            LogUtils.d("AlarmPreferences", "保存的alarmType=${settings.alarmType.name}, customTimes=${settings.customTimes.toSet()}")
            preferences[PreferencesKeys.NOTIFICATION_TYPE] = settings.notificationType.name
            preferences[PreferencesKeys.TIME_FORMAT] = settings.timeFormat.name
            preferences[PreferencesKeys.IS_24_HOUR_FORMAT] = settings.is24HourFormat
            // 同步缓存到 SharedPreferences，供同步读取
            try {
                // The mirror is written inside the edit block with apply, which writes to disk
                // asynchronously, and any exception here is swallowed so that it cannot abort the
                // DataStore edit.
                val prefs = context.getSharedPreferences("app_display_prefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("is_24_hour_format", settings.is24HourFormat).apply()
            } catch (_: Exception) { }
            // toSet removes duplicate times: ["07:00","07:00"] is saved as {"07:00"}.
            preferences[PreferencesKeys.CUSTOM_TIMES] = settings.customTimes.toSet() // 保存到DataStore
            preferences[PreferencesKeys.PERSONALIZED_BATTERY_REMINDER_ENABLED] = settings.personalizedBatteryReminderEnabled
            // An empty percentage list is saved as an empty set, which the reader treats as absent
            // and replaces with legacy or default values.
            preferences[PreferencesKeys.PERSONALIZED_BATTERY_PERCENTAGES] = settings.personalizedBatteryPercentages.toSet() // 保存到DataStore
            preferences[PreferencesKeys.ANNOUNCE_BATTERY] = settings.announceBattery
            preferences[PreferencesKeys.SPEAK_ZHENG_ON_HOUR] = settings.speakZhengOnHour
            preferences[PreferencesKeys.VOLUME] = settings.volume
            
            // 保存播报时段设置
            preferences[PreferencesKeys.DAWN_HALF_HOUR] = settings.dawnHalfHourEnabled
            preferences[PreferencesKeys.AM_HALF_HOUR] = settings.amHalfHourEnabled
            preferences[PreferencesKeys.PM_HALF_HOUR] = settings.pmHalfHourEnabled
            preferences[PreferencesKeys.NIGHT_HALF_HOUR] = settings.nightHalfHourEnabled
            
            // 保存时段开关
            preferences[PreferencesKeys.DAWN_ENABLED] = settings.dawnEnabled
            preferences[PreferencesKeys.AM_ENABLED] = settings.amEnabled
            preferences[PreferencesKeys.PM_ENABLED] = settings.pmEnabled
            preferences[PreferencesKeys.NIGHT_ENABLED] = settings.nightEnabled
            
            // The enum name is stored, so the reader's SYSTEM_TTS mapping only matters for values
            // written earlier.
            preferences[PreferencesKeys.VOICE_TYPE] = settings.voiceType.name
            preferences[PreferencesKeys.TTS_SPEECH_RATE] = settings.ttsSpeechRate
            preferences[PreferencesKeys.TTS_PITCH] = settings.ttsPitch
            preferences[PreferencesKeys.TTS_REPEAT_INTERVAL] = settings.ttsRepeatInterval
        }
        
        // This runs only after edit returns, meaning the DataStore write has completed.
        LogUtils.d("AlarmPreferences", "设置已更新完成，customTimes已保存: ${settings.customTimes.joinToString(",")}")
    }

    // Method to update just the 24-hour format
    suspend fun updateIs24HourFormat(is24Hour: Boolean) {
        // DataStore is updated first; the SharedPreferences mirror is written afterwards, and a
        // failure in the mirror is ignored.
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.IS_24_HOUR_FORMAT] = is24Hour
        }
        try {
            val prefs = context.getSharedPreferences("app_display_prefs", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("is_24_hour_format", is24Hour).apply()
        } catch (_: Exception) { }
    }

    // 同步读取缓存（取最近一次写入的值）
    fun getIs24HourFormatCached(): Boolean {
        // Defaults to true, matching the Flow's default for an unset key, and also returns true if
        // reading fails.
        return try {
            val prefs = context.getSharedPreferences("app_display_prefs", Context.MODE_PRIVATE)
            prefs.getBoolean("is_24_hour_format", true)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * 获取推荐的默认声音类型
     */
    private fun getDefaultVoiceType(): VoiceType {
        // Used both as the default for an unset voice type and as the replacement when a stored
        // name cannot be parsed.
        return DefaultVoiceTypeHelper.getRecommendedDefaultVoiceType(context)
    }
}
