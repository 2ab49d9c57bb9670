/*
 * Mirrors the settings flow from AlarmPreferences into LiveData for observers and hands saved
 * settings back to that same store.
 */
package com.renvoro.alarm.ui.settings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.utils.LogUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val alarmPreferences: AlarmPreferences
) : ViewModel() {

    /**
     * Empty until the flow's first emission, so observers get no callback before then.
     */
    private val _alarmSettings = MutableLiveData<AlarmSettings>()
    val alarmSettings: LiveData<AlarmSettings> = _alarmSettings

    init {
        // Collection lasts until the ViewModel is cleared; setting value directly relies on
        // viewModelScope's main dispatcher.
        viewModelScope.launch {
            alarmPreferences.alarmSettings.collect { settings ->
                _alarmSettings.value = settings
            }
        }
    }

    /**
     * Does not touch _alarmSettings; any update reaches observers only through the flow collected
     * in init.
     */
    suspend fun saveSettings(settings: AlarmSettings) {
        LogUtils.d("SettingsViewModel", "保存设置: alarmType=${settings.alarmType}, voiceType=${settings.voiceType}")
        alarmPreferences.updateAlarmSettings(settings)
    }
}
