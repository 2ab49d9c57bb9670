/*
 * Holds at most one unsaved theme preview draft in memory for the whole process. Callers assign
 * `active`, read it back through snapshotFor only when it matches the theme on screen, and drop it
 * with clear. Null fields in a snapshot mean that setting was not set in the draft.
 */
package com.renvoro.alarm.utils

import com.renvoro.alarm.data.RingTheme

/**
 * 内存中的主题预览草稿（未保存到 SharedPreferences）
 */
object RingThemePreviewDraft {

    data class Snapshot(
        val theme: RingTheme,
        val callerName: String? = null,
        val avatarUri: String? = null,
        val defaultBgUri: String? = null,
        val defaultFeatureText: String? = null,
        val showGregorianWeekday: Boolean? = null,
        val showLunarGanzhi: Boolean? = null,
        val showHolidayReminder: Boolean? = null,
        val autoHideAlarmInfo: Boolean? = null,
        val ringtoneType: Int? = null,
        val ringtonePath: String? = null,
        val ttsText: String? = null
    )

    @Volatile
    var active: Snapshot? = null

    fun clear() {
        active = null
    }

    fun snapshotFor(theme: RingTheme): Snapshot? {
        // A draft saved for a different theme yields null here.
        return active?.takeIf { it.theme == theme }
    }
}
