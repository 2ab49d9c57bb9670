/*
 * Sends the restored settings to the service through the fragment when invoked, letting any
 * failure propagate.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.data.model.AlarmSettings

internal class RestoredSettingsSender(
    private val fragment: AlarmFragment,
    private val restored: AlarmSettings
) {
    suspend operator fun invoke() {
        fragment.sendSettingsToService(restored)
    }
}
