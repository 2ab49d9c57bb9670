/*
 * Reads the first emitted alarm settings and passes them to sendSettingsToService on the main
 * dispatcher. Read and send failures are both swallowed.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.data.local.AlarmPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal suspend fun AlarmFragment.sendLatestSettingsToService() {
    val ctx = requireContext().applicationContext
    val preferences = AlarmPreferences(ctx)
    // A failed read yields null, and then nothing is sent.
    val latest = try { preferences.alarmSettings.first() } catch (e: Exception) { null }
    withContext(Dispatchers.Main) {
        latest?.let {
            try {
                sendSettingsToService(it)
            } catch (e: Exception) {
            }
        }
    }
}
