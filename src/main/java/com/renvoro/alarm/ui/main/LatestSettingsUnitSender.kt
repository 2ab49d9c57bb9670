/*
 * Pushes the held settings to the service through the fragment on invocation.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.data.model.AlarmSettings

internal class LatestSettingsUnitSender(
    private val latestSettings: AlarmSettings?,
    private val fragment: AlarmFragment
) {
    /**
     * Null settings skip the send, and a failing send is discarded.
     */
    suspend operator fun invoke() = latestSettings ?.let { settings ->
        try {
            fragment.sendSettingsToService(settings)
        } catch (_: Exception) {
            // 例外は無視する
        }
    }
}
