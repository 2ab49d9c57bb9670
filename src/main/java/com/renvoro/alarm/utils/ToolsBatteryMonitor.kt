/*
 * Keeps the battery-monitor tool's settings, fired thresholds, last level and last announcement
 * time in SharedPreferences, and copies the enabled flag and thresholds into the DataStore alarm
 * settings through AlarmPreferences. It reads the live level from BatteryManager and the charging
 * state from the sticky battery broadcast, and turns them into the summary card texts.
 * shouldTrigger decides whether one threshold fires from the current level, the stored last level
 * and the charging state, and buildVoiceFiles lists the audio clips to play. After saveConfig has
 * written both stores, applyMonitoringState tells a running UnifiedAlarmService to refresh.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.service.UnifiedAlarmService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * 工具箱「电量监控」工具的逻辑工具类。
 *
 * 职责范围：
 * - 读取/保存电量监控配置（开关 + 阈值列表）
 * - 读取/保存已触发记录与最近一次电量
 * - 读取电量（BatteryManager）与充电状态（ACTION_BATTERY_CHANGED）
 * - 计算摘要/详情文案
 * - 根据「是否充电 / 当前电量 / 阈值」决定是否触发提示音
 * - 构造提示音文件列表
 * - 表单校验（启用但无阈值时返回提示）
 */
object ToolsBatteryMonitor {

    private const val TAG = "ToolsBatteryMonitor"

    /** SharedPreferences 文件名 */
    const val PREFS_NAME = "RenvoRoAlarmPrefs"

    /** 配置键：SharedPreferences key */
    const val PREF_ENABLED = "tools_battery_monitor_enabled"
    /**
     * Thresholds are stored as a string set, so their order is lost on disk and loadConfig sorts
     * them again.
     */
    const val PREF_PERCENTAGES = "tools_battery_percentages"
    private const val PREF_TRIGGERED = "tools_battery_triggered"
    private const val PREF_LAST_LEVEL = "tools_battery_last_level"
    private const val PREF_LAST_ANNOUNCED_AT = "tools_battery_last_announced_at"

    /**
     * 【结构】已保存的电量监控配置快照。
     *
     * @param enabled 全局开关
     * @param percentages 已保存的阈值列表（升序）
     */
    data class Config(
        val enabled: Boolean,
        val percentages: List<Int>
    )

    /**
     * 【结构】摘要卡片所需的所有展示数据。
     */
    data class Snapshot(
        val enabled: Boolean,
        val currentLevel: Int,
        val isCharging: Boolean,
        val monitorActive: Boolean,
        val thresholdsText: String,
        val statusText: String,
        val detailText: String
    )

    /** 读取已保存的配置；无数据或解析为空时阈值回落到 DEFAULT_PERCENTAGES */
    fun loadConfig(context: Context): Config {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(PREF_ENABLED, false)
        /**
         * Entries that are not numbers are dropped and the rest are sorted numerically, so a
         * stored {"20","5"} becomes [5, 20].
         */
        val savedPercentages = prefs.getStringSet(PREF_PERCENTAGES, null)?.mapNotNull { it.toIntOrNull() }?.sorted()
        /**
         * Missing data and an empty saved list both fall back to the defaults, so saving an empty
         * list and loading it again yields DEFAULT_PERCENTAGES.
         */
        val percentages = if (savedPercentages.isNullOrEmpty()) {
            ToolsBatteryDefaults.DEFAULT_PERCENTAGES
        } else {
            savedPercentages
        }
        return Config(enabled = enabled, percentages = percentages)
    }

    /** 保存配置（限制到 1~100、去重、排序后落盘），返回规范化后的配置。 */
    fun saveConfig(context: Context, enabled: Boolean, percentages: List<Int>): Config {
        // Example: [0, 150, 20, 20] is clamped to [1, 100, 20, 20], then deduplicated to [1, 100,
        // 20], then sorted to [1, 20, 100].
        val normalized = percentages.map { it.coerceIn(1, 100) }.distinct().sorted()
        LogUtils.d(TAG, "保存电量监控配置：enabled=$enabled, 原始阈值=${percentages.joinToString(",")}, " +
            "归一化阈值=${normalized.joinToString(",")}")
        // apply() writes in the background, and this SharedPreferences write happens before the
        // DataStore sync is attempted.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_ENABLED, enabled)
            .putStringSet(PREF_PERCENTAGES, normalized.map { it.toString() }.toSet())
            .apply()
        // 同步写入 AlarmSettings（DataStore）的 personalizedBatteryReminderEnabled/Percentages 字段。
        try {
            val appContext = context.applicationContext
            val prefs = AlarmPreferences(appContext)
            // runBlocking holds the calling thread until DataStore emits its current settings, and
            // copy changes only the two battery fields so all other alarm settings are kept.
            val current = runBlocking(Dispatchers.IO) { prefs.alarmSettings.first() }
            val updated = current.copy(
                personalizedBatteryReminderEnabled = enabled,
                personalizedBatteryPercentages = normalized.map { it.toString() }
            )
            prefs.updateAlarmSettingsBlocking(updated)
            LogUtils.d(TAG, "电量监控配置已同步到 DataStore（同步）：enabled=${updated.personalizedBatteryReminderEnabled}, " +
                "阈值=${updated.personalizedBatteryPercentages.joinToString(",")}")
        } catch (e: Exception) {
            // A failed sync is only logged and the SharedPreferences write stays, so the two
            // stores can differ while the normalized config is still returned.
            LogUtils.e(TAG, "电量监控配置同步到 DataStore 失败", e)
        }
        return Config(enabled = enabled, percentages = normalized)
    }

    /** 读取当前已触发阈值集合（字符串集合，元素为阈值文本） */
    fun loadTriggered(context: Context): MutableSet<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A mutable copy is returned so callers can add fired thresholds and pass the set back to
        // saveTriggered.
        return prefs.getStringSet(PREF_TRIGGERED, emptySet())?.toMutableSet() ?: mutableSetOf()
    }

    /** 写入触发记录与最近一次电量 */
    fun saveTriggered(context: Context, triggered: Set<String>, lastLevel: Int) {
        // The fired set and the level are written in one edit, so later reads see them as a pair.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(PREF_TRIGGERED, triggered)
            .putInt(PREF_LAST_LEVEL, lastLevel)
            .apply()
    }

    /** 读取上次记录的电量，未记录时返回 -1 */
    fun loadLastLevel(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(PREF_LAST_LEVEL, -1)

    /** 记录一次播报时间戳 */
    fun markAnnounced(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong(PREF_LAST_ANNOUNCED_AT, System.currentTimeMillis())
            .apply()
    }

    /** 读取最近一次电量播报时间戳，未记录时返回 0 */
    fun lastAnnouncedAt(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREF_LAST_ANNOUNCED_AT, 0L)

    /**
     * 通过 BatteryManager 的 BATTERY_PROPERTY_CAPACITY 读取当前电量百分比。
     *
     * @return 当前电量百分比，读取失败时返回 -1。
     */
    fun getCurrentLevel(context: Context): Int {
        return try {
            val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            // The value is a percentage; any exception, for example from the cast, gives -1.
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * 读取是否充电或已充满（粘性广播 ACTION_BATTERY_CHANGED 的 status）。
     *
     * @return 是否处于 [BatteryManager.BATTERY_STATUS_CHARGING] /
     *         [BatteryManager.BATTERY_STATUS_FULL] 状态；读取失败时返回 false。
     */
    fun isCharging(context: Context): Boolean {
        return try {
            // Registering a null receiver only returns the current sticky battery intent. A
            // missing intent or status gives -1, which counts as not charging.
            val batteryIntent: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val status = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        } catch (e: Exception) {
            false
        }
    }

    /** 构建摘要卡片所需的展示数据快照。 */
    fun computeSnapshot(context: Context): Snapshot {
        val config = loadConfig(context)
        val currentLevel = getCurrentLevel(context)
        val isCharging = isCharging(context)
        // The summary counts as monitoring only when the switch is on and at least one threshold
        // is saved.
        val monitorActive = config.enabled && config.percentages.isNotEmpty()
        val thresholdsText = if (config.percentages.isEmpty()) {
            "未设置监控阈值"
        } else {
            config.percentages.joinToString("、") { "$it%" }
        }
        val statusText = when {
            !config.enabled -> "电量监控未开启"
            config.percentages.isEmpty() -> "请先设置监控电量"
            isCharging -> "监控中 · 充电"
            else -> "监控中 · 放电"
        }
        // An unreadable level is checked first, so with level -1 the detail text reports that even
        // when monitoring is off, while statusText does not depend on the level.
        val detailText = when {
            currentLevel < 0 -> "无法读取当前电量"
            !config.enabled -> "点击右上角进入工具设置开启"
            config.percentages.isEmpty() -> "请先设置监控电量"
            else -> "当前电量 ${currentLevel}% · 监控阈值 $thresholdsText"
        }
        return Snapshot(
            enabled = config.enabled,
            currentLevel = currentLevel,
            isCharging = isCharging,
            monitorActive = monitorActive,
            thresholdsText = thresholdsText,
            statusText = statusText,
            detailText = detailText
        )
    }

    /**
     * 构造提示音文件列表：battery + percent + 百分比分解。
     * - 100 直接播报 "100.wav"
     * - 0-12 直接整段 "$p.wav"
     * - 其他按十位 + 个位拆分（个位为 0 时只播十位）。
     * - 负数只保留前两段。
     */
    fun buildVoiceFiles(percent: Int): List<String> {
        val files = mutableListOf("battery.wav", "percent.wav")
        // 100 is matched first, negative values add no number clip, and 0 to 12 have whole-number
        // clips.
        when {
            percent == 100 -> files.add("100.wav")
            percent < 0 -> { }
            percent < 13 -> files.add("${percent}.wav")
            else -> {
                // Example: 47 gives tens 40 and units 7, so the list is battery, percent, 40, 7;
                // 30 gives only 30. A value above 100 such as 105 gives 100 and 5.
                val tens = (percent / 10) * 10
                val units = percent % 10
                files.add("${tens}.wav")
                if (units > 0) files.add("${units}.wav")
            }
        }
        return files
    }

    /**
     * 判定当前是否应触发播报。
     *
     * @param currentLevel 当前电量
     * @param previousLevel 上次记录的电量（未记录时为 -1）
     * @param targetLevel 待触发阈值
     * @param isCharging 当前是否充电/充满
     * @return 是否需要触发提示音
     */
    fun shouldTrigger(
        currentLevel: Int,
        previousLevel: Int,
        targetLevel: Int,
        isCharging: Boolean
    ): Boolean {
        // An exact match fires whatever the charging state or previous level.
        if (currentLevel == targetLevel) return true   // 落点命中
        // When discharging, or with no recorded level, only an exact match fires.
        if (!isCharging || previousLevel < 0) return false
        // 仅在「充电阶段」从低处跃迁到目标阈值之上，且跳变幅度足够小时才补触发。
        // previousLevel < targetLevel < currentLevel 表示正在充电爬升过程中。
        if (previousLevel < targetLevel && currentLevel > targetLevel) {
            // Example: previous 18, target 20, current 21 gives a jump of 3 and fires; a current
            // of 22 gives 4 and does not.
            return (currentLevel - previousLevel) <= 3
        }
        return false
    }

    /** 表单校验：启用后至少要有一个阈值。 */
    fun validationMessage(enabled: Boolean, percentages: List<Int>): String? {
        // A disabled form always passes, even with no thresholds.
        if (!enabled) return null
        if (percentages.isEmpty()) return "请至少添加一个监控电量"
        return null
    }

    /**
     * 【方法】通知当前运行中的 [com.renvoro.alarm.service.UnifiedAlarmService] 实例刷新电量监控配置。
     *
     * 服务实例为空时只记录日志，配置将在下次服务启动时从 DataStore 读取生效；
     * 刷新过程中的异常会被捕获并记录。
     */
    fun applyMonitoringState() {
        val alarmService = UnifiedAlarmService.getInstance()
        // Without a running instance only a warning is logged, and nothing is kept for later.
        if (alarmService == null) {
            LogUtils.w(
                TAG,
                "applyMonitoringState：闹钟服务实例为空（服务未运行），" +
                    "本次刷新的轮询状态将在下次服务启动时按 DataStore 生效"
            )
            return
        }
        try {
            LogUtils.d(TAG, "applyMonitoringState：通知运行中的闹钟服务刷新电量轮询状态")
            // Any exception thrown by the service while refreshing is caught and logged and is not
            // passed to the caller.
            alarmService.applyBatteryMonitorConfigChange()
        } catch (e: Exception) {
            LogUtils.e(TAG, "applyMonitoringState：刷新电量监控配置失败", e)
        }
    }
}
