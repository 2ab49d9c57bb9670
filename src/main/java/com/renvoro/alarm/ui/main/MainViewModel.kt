/*
 * Starts the alarm service when the view model is created and stops it when the view model is
 * cleared, so the service runs for as long as this view model lives. speakNow sends the same
 * service a refresh action. saveSettings writes settings through AlarmPreferences. ttsError
 * carries failure text from speakNow to observers.
 */
package com.renvoro.alarm.ui.main

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.utils.LogUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

@HiltViewModel
class MainViewModel @Inject constructor(
    application: Application,
    private val alarmPreferences: AlarmPreferences
) : AndroidViewModel(application) {
    
    private val TAG = "MainViewModel"
    
    // 服务Intent
    private var serviceIntent: Intent? = null
    
    // 错误信息
    private val _ttsError = MutableLiveData<String>()
    val ttsError: LiveData<String> = _ttsError
    
    init {
        // 启动统一服务
        startUnifiedService()
    }
    
    /**
     * 启动统一服务
     */
    private fun startUnifiedService() {
        val intent = Intent(getApplication(), UnifiedAlarmService::class.java)
        serviceIntent = intent
        
        // From API 26 a background app must use startForegroundService, and the service must then
        // enter the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplication<Application>().startForegroundService(intent)
        } else {
            getApplication<Application>().startService(intent)
        }
    }
    
    /**
     * 通知服务刷新下一次响铃
     */
    fun speakNow() {
        try {
            runBlocking {
                // 在服务中处理
                val intent = Intent(getApplication(), UnifiedAlarmService::class.java)
                // Starting a service that is already running does not create a second one; the
                // action arrives in its onStartCommand.
                intent.action = "ACTION_REFRESH_NEXT_RING"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplication<Application>().startForegroundService(intent)
                } else {
                    getApplication<Application>().startService(intent)
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "闹钟失败", e)
            // LiveData.value must be set on the main thread, so speakNow is expected to be called
            // from it.
            _ttsError.value = "闹钟失败：${e.message}"
        }
    }
    
    /**
     * 保存闹钟设置
     */
    suspend fun saveSettings(settings: AlarmSettings) {
        try {
            LogUtils.d(TAG, "开始保存设置: voiceType=${settings.voiceType}")
            alarmPreferences.updateAlarmSettings(settings)
            LogUtils.d(TAG, "设置已成功保存: voiceType=${settings.voiceType}")
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存设置失败: ${e.message}", e)
            // 重新抛出异常，让调用者知道保存失败
            throw e
        }
    }
    
    /**
     * stopService stops the service however many start requests it received, including refresh
     * actions.
     */
    override fun onCleared() {
        super.onCleared()
        
        // 停止服务
        serviceIntent?.let {
            getApplication<Application>().stopService(it)
        }
    }
}
