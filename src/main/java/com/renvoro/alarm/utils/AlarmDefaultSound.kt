/*
 * Finds the system default alarm sound without scanning the ringtone library, and uses it to fill
 * a missing ringtone path or name on alarms. autoFillAlarmFields looks the sound up only when a
 * field is actually empty.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.media.RingtoneManager
import android.provider.Settings
import com.renvoro.alarm.data.model.Alarm

/** 系统默认闹钟铃声：uri、显示名与铃声类型（0=系统铃声） */
data class DefaultAlarmSound(val uri: String, val name: String, val type: Int)

private const val DEFAULT_ALARM_SOUND_NAME = "默认闹钟铃声"

/**
 * 立即取得系统默认闹钟铃声（不扫描铃声库）；取不到时使用系统默认闹钟铃声的通用 URI。
 */
fun Alarm.Companion.getInstantDefaultAlarmSound(context: Context): DefaultAlarmSound {
    // A failed lookup and a null result both fall back to the generic default alarm URI, so uri is
    // never null below.
    val uri = try {
        RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
    } catch (_: Exception) {
        null
    } ?: Settings.System.DEFAULT_ALARM_ALERT_URI
    val name = try {
        RingtoneManager.getRingtone(context, uri)?.getTitle(context)
    } catch (_: Exception) {
        null
    }
    // A blank or unreadable title becomes the fixed default name.
    return DefaultAlarmSound(uri.toString(), name?.takeIf { it.isNotBlank() } ?: DEFAULT_ALARM_SOUND_NAME, 0)
}

/**
 * 补全闹钟缺省字段：启用铃声的系统铃声类型闹钟若没有铃声路径或名称，填入系统默认闹钟铃声。
 */
fun autoFillAlarmFields(alarm: Alarm, context: Context): Alarm {
    if (!alarm.ringtoneEnabled || alarm.ringtoneType != 0) return alarm
    // Only empty fields are replaced, so an alarm with a path but no name keeps its path and gets
    // just the default title.
    if (alarm.ringtonePath.isNotEmpty() && alarm.ringtoneName.isNotEmpty()) return alarm
    val sound = Alarm.getInstantDefaultAlarmSound(context)
    return alarm.copy(
        ringtonePath = alarm.ringtonePath.ifEmpty { sound.uri },
        ringtoneName = alarm.ringtoneName.ifEmpty { sound.name }
    )
}
