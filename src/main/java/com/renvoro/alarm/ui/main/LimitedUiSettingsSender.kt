/*
 * Sends its fixed settings to the service through the fragment when invoked, and any failure
 * reaches the caller.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.data.model.AlarmSettings

internal class LimitedUiSettingsSender(
    private val fragment: AlarmFragment,
    private val settings: AlarmSettings
) {
    suspend operator fun invoke() {
        fragment.sendSettingsToService(settings)
    }
}
