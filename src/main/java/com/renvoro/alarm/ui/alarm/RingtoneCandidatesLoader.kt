/*
 * Suspending wrapper that passes the activity to DeviceAudioScanner and returns the scanner's
 * ringtone candidate list unchanged.
 */
package com.renvoro.alarm.ui.alarm

import com.renvoro.alarm.utils.DeviceAudioEntry
import com.renvoro.alarm.utils.DeviceAudioScanner

internal class RingtoneCandidatesLoader(private val activity: AlarmAddActivity) {
    suspend operator fun invoke(): List<DeviceAudioEntry> = DeviceAudioScanner.scanRingtoneCandidates(activity)
}
