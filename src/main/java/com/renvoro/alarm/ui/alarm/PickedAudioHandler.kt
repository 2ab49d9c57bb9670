/*
 * Acts as a callback that hands only the uri of the given DeviceAudioEntry to the activity's
 * applyPickedAlarmAudio.
 */
package com.renvoro.alarm.ui.alarm

import com.renvoro.alarm.utils.DeviceAudioEntry

internal class PickedAudioHandler(
    private val activity: AlarmAddActivity
) : (DeviceAudioEntry) -> Unit {
    override fun invoke(entry: DeviceAudioEntry) {
        activity.applyPickedAlarmAudio(entry.uri)
    }
}
