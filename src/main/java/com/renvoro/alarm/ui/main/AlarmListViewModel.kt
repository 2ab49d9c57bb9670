/*
 * Keeps a StateFlow of all alarms for the UI, fed by collecting the repository's alarm flow, and
 * runs alarm writes on the IO dispatcher. Collection starts in init, and the collector in
 * loadAlarms is the only code that sets _alarms. Deleting an alarm also cancels its scheduled ring
 * and asks UnifiedAlarmService to refresh its next-ring information.
 */
package com.renvoro.alarm.ui.main

import android.app.Application
import android.content.Intent
import android.os.Build

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.service.UnifiedAlarmService

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class AlarmListViewModel @Inject constructor(
    application: Application,
    private val alarmRepository: AlarmRepository
) : AndroidViewModel(application) {

    /**
     * Starts empty, so observers see an empty list until the repository emits its first list.
     */
    private val _alarms = MutableStateFlow<List<Alarm>>(emptyList())
    val alarms: StateFlow<List<Alarm>> = _alarms

    init {
        loadAlarms()
    }

    /**
     * Each call launches a new collector in viewModelScope without cancelling earlier ones. All of
     * them end when the ViewModel is cleared.
     */
    fun loadAlarms() {
        viewModelScope.launch {
            alarmRepository.getAllAlarms().collect { alarmList ->
                _alarms.value = alarmList
            }
        }
    }

    /**
     * Suspends the caller until the repository write has finished on IO, so the caller can run
     * follow-up work after it.
     */
    suspend fun updateAlarm(alarm: Alarm) {
        withContext(Dispatchers.IO) {
            alarmRepository.updateAlarm(alarm)
        }
    }

    suspend fun updateAlarmEnabled(id: Long, isEnabled: Boolean) {
        withContext(Dispatchers.IO) {
            alarmRepository.updateAlarmEnabled(id, isEnabled)
        }
    }

    /**
     * Deletes the alarm with this id (if it still exists), cancels its scheduled ring and has the
     * service recompute the next ring.
     */
    fun deleteAlarm(id: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // Returns quietly if the id is already gone, so a repeated delete does nothing more.
            val alarm = alarmRepository.getAlarmById(id) ?: return@launch
            alarmRepository.deleteAlarm(alarm)
            AlarmScheduler.cancelAlarm(getApplication(), id)
            // 通知常驻服务刷新“下一响铃”信息
            val intent = Intent(getApplication(), UnifiedAlarmService::class.java)
            intent.action = "ACTION_REFRESH_NEXT_RING"
            // From API 26 a service started this way must be a foreground start, and the service
            // must then call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplication<Application>().startForegroundService(intent)
            } else {
                getApplication<Application>().startService(intent)
            }
        }
    }
}
