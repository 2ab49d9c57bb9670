/*
 * Sends the latest settings to the service through the fragment when invoked, ignoring any failure
 * from the send.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.data.model.AlarmSettings

internal class LatestSettingsSender(
    private val latestSettings: AlarmSettings?,
    private val fragment: AlarmFragment
) {
    suspend operator fun invoke() {
        // A null value means there is nothing to send.
        latestSettings ?.let { settings ->
            try {
                fragment.sendSettingsToService(settings)
            } catch (_: Exception) {
            }
        }
    }

}
