/*
 * Feeds each alarm list emitted by a collected flow into the fragment's list display.
 */
package com.renvoro.alarm.ui.main

import com.renvoro.alarm.data.model.Alarm

import kotlinx.coroutines.flow.FlowCollector

internal class AlarmListCollector(
    private val fragment: AlarmFragment
) : FlowCollector<List<Alarm>> {
    override suspend fun emit(value: List<Alarm>) {
        // A failing UI update is dropped and emit returns normally.
        try {
            fragment.updateAlarmListUI(value)
        } catch (_: Exception) {
            // 例外は無視する
        }
    }
}
