/*
 * Reads a backup of per-alarm enabled flags from a private SharedPreferences string and parses it
 * by hand into an id-to-flag map. It then updates only the alarms whose current flag differs from
 * the backup. After a full pass, the backup prefs are cleared. A missing backup, a parse failure
 * or a thrown update returns early and leaves the backup in place.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.data.repository.AlarmRepository
import kotlinx.coroutines.flow.first

/**
 * 恢复所有闹钟的启用状态
 */
suspend fun restoreAllAlarmsEnabledStates(context: Context, repository: AlarmRepository) {
    try {
        val sp = context.getSharedPreferences("AlarmStatesBackupPrefs", Context.MODE_PRIVATE)
        val statesJson = sp.getString("alarm_enabled_states", null)
        // A null or empty string means there is nothing to restore, so the prefs stay untouched.
        if (statesJson.isNullOrEmpty()) {
            LogUtils.d("ActivationRestrictionManager", "未发现闹钟启用状态备份，跳过恢复")
            return
        }
        val statesMap = mutableMapOf<Long, Boolean>()
        try {
            // For example, {"12":true,"15":false} loses its braces, is split on commas and then on
            // colons, giving 12→true and 15→false. Values that contain extra commas or colons
            // would not be split correctly.
            val content = statesJson.trim().removeSurrounding("{", "}")
            if (content.isNotEmpty()) {
                val pairs = content.split(",")
                for (pair in pairs) {
                    val parts = pair.trim().split(":")
                    // Any fragment that does not split into exactly two parts is skipped.
                    if (parts.size == 2) {
                        val alarmId = parts[0].trim().removeSurrounding("\"").toLongOrNull()
                        // toBoolean gives true only for "true" in any letter case. Any other text
                        // counts as false.
                        val enabled = parts[1].trim().toBoolean()
                        if (alarmId != null) {
                            // If an id appears twice, the later entry wins.
                            statesMap[alarmId] = enabled
                        }
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("ActivationRestrictionManager", "解析闹钟状态备份失败", e)
            return
        }
        // Alarms with no entry in the backup are left as they are.
        val allAlarms = repository.getAllAlarms().first()
        var restoredCount = 0
        for (alarm in allAlarms) {
            val backedUpState = statesMap[alarm.id]
            // Alarms whose flag already matches are skipped, so restoredCount counts only real
            // changes.
            if (backedUpState != null && backedUpState != alarm.isEnabled) {
                val restoredAlarm = alarm.copy(isEnabled = backedUpState)
                repository.updateAlarm(restoredAlarm)
                restoredCount++
                LogUtils.d("ActivationRestrictionManager", "恢复闹钟启用状态: ${alarm.title} (ID=${alarm.id}) -> ${if (backedUpState) "启用" else "禁用"}")
            }
        }
        // clear() removes every key in this prefs file, not just the states entry. It is reached
        // only after all updates have succeeded.
        sp.edit().clear().apply()
        LogUtils.d("ActivationRestrictionManager", "已恢复闹钟启用状态: 共${restoredCount}个闹钟被恢复")
    } catch (e: Exception) {
        LogUtils.e("ActivationRestrictionManager", "恢复闹钟启用状态失败", e)
    }
}
