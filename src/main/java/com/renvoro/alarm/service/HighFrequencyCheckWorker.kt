/*
 * Hilt-injected coroutine worker whose doWork only logs that high-frequency checking is skipped
 * and reports success. It returns retry if that logging throws. One private helper computes the
 * milliseconds until the next half-hour or full-hour mark. Another sends a RECOVER_INSTANCE intent
 * to UnifiedAlarmService and logs any start failure instead of rethrowing it.
 */
package com.renvoro.alarm.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvoro.alarm.utils.LogUtils
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HighFrequencyCheckWorker - 短时保活检查
 * 
 * 高频检查当前已禁用，执行时直接跳过
 */
@HiltWorker
class HighFrequencyCheckWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "HighFrequencyCheckWorker"
        private const val CHECK_DURATION_MS = 5 * 60 * 1000L // 5分钟
        private const val CHECK_INTERVAL_MS = 5 * 1000L // 5秒
        private const val VERBOSE_LOGGING = false

        /**
         * Writes only when VERBOSE_LOGGING is true, and with the flag false these calls produce no
         * output.
         */
        private fun logDebug(message: String) {
            if (VERBOSE_LOGGING) {
                LogUtils.d(TAG, message)
            }
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            LogUtils.d(TAG, "高频检查Worker开始执行")
            LogUtils.d(TAG, "Worker保活已禁用/单一触发模式，跳过高频检查")
            Result.success()
        } catch (e: Exception) {
            LogUtils.e(TAG, "高频检查Worker执行失败", e)
            // Unlike AlarmWorker, an exception here asks WorkManager to retry.
            Result.retry()
        }
    }

    /**
     * 计算距离下一个30分钟时刻（如整点、半点）的毫秒数
     * 
     * @param currentCalendar 当前日历时间
     * @return 距离下一个30分钟时刻的毫秒数
     */
    private fun calculateTimeToNextAlarmPoint(currentCalendar: Calendar): Long {
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val currentSecond = currentCalendar.get(Calendar.SECOND)
        val currentMillisecond = currentCalendar.get(Calendar.MILLISECOND)
        
        // 计算当前时间在分钟内的毫秒数
        val currentTimeInMinute = currentSecond * 1000 + currentMillisecond
        
        // Example: 10:10:20.500 is 20500 ms into the minute with 19 whole minutes left, so 1140000
        // + 39500 = 1179500 ms until 10:30. An exact boundary such as 10:30:00.000 gives 29 *
        // 60000 + 60000 = 1800000, a full 30 minutes and never zero.
        return when {
            // 如果当前分钟在0-29之间，距离下一个半点的时间
            currentMinute < 30 -> {
                // Subtracting one leaves out the current minute, whose remainder is added as 60000
                // minus the milliseconds already elapsed.
                val minutesToNextHalfHour = 30 - currentMinute - 1
                minutesToNextHalfHour * 60 * 1000L + (60 * 1000 - currentTimeInMinute) // 下一个半点
            }
            // 如果当前分钟在30-59之间，距离下一个整点的时间
            else -> {
                val minutesToNextHour = 60 - currentMinute - 1
                minutesToNextHour * 60 * 1000L + (60 * 1000 - currentTimeInMinute) // 下一个整点
            }
        }
    }
    
    /**
     * 检查并启动定时服务
     */
    private fun checkAndStartTimerService() {
        try {
            val serviceIntent = Intent(applicationContext, UnifiedAlarmService::class.java).apply {
                // A bare RECOVER_INSTANCE action, unlike AlarmWorker's prefixed one. The extras
                // tag the request with its source and send time.
                action = "RECOVER_INSTANCE"
                putExtra("source", "HighFrequencyCheckWorker")
                putExtra("trigger_time", System.currentTimeMillis())
                putExtra("high_frequency_check", true)
            }
            
            // Same API 26 split between foreground and plain service start as in AlarmWorker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(serviceIntent)
            } else {
                applicationContext.startService(serviceIntent)
            }
            
            logDebug("高频检查已启动/恢复闹钟服务")
        } catch (e: Exception) {
            // Start failures are logged and swallowed, so the caller sees no exception.
            LogUtils.e(TAG, "高频检查启动闹钟服务失败", e)
        }
    }
}
