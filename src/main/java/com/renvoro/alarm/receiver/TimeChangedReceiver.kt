/*
 * Responds to system clock, time zone and date changes by clearing the ringable occurrences in
 * AlarmTriggerDedupStore and then starting UnifiedAlarmService with action SYSTEM_TIME_CHANGED so
 * it can reschedule. The privacy-policy gate is checked synchronously. The store clear and the
 * service start then run in an IO coroutine, so onReceive returns immediately. Failures when
 * starting the foreground service are logged and not rethrown.
 */
package com.renvoro.alarm.receiver

import android.app.ForegroundServiceStartNotAllowedException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.utils.AlarmTriggerDedupStore
import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 时间更改广播接收器
 * 接收系统时间更改广播，通知闹钟服务重新安排所有闹钟任务
 */
class TimeChangedReceiver : BroadcastReceiver() {
    private val TAG = "TimeChangedReceiver"
    
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "收到系统时间变化广播: ${intent.action}")
        
        // Any other action only produces the log line above.
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,  // 系统时间已更改
            Intent.ACTION_TIMEZONE_CHANGED,  // 时区已更改
            Intent.ACTION_DATE_CHANGED -> {  // 日期已更改
                LogUtils.d(TAG, "系统时间已更改，准备重新安排闹钟任务")

                // Returning before the coroutine launches means nothing is cleared and no service
                // is started.
                if (!com.renvoro.alarm.RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(context)) {
                    LogUtils.d(TAG, "用户未同意隐私政策，不处理时间变化")
                    return
                }
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The clear runs before the service start, so it still takes effect when
                        // that start throws and the exception is caught below. The application
                        // context is used because the coroutine outlives this call.
                        AlarmTriggerDedupStore.clearRingableOccurrences(context.applicationContext)
                        // 通知闹钟服务重新安排所有闹钟任务
                        val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
                            action = "SYSTEM_TIME_CHANGED"
                        }
                        
                        // 尝试启动前台服务（Android 12+ 可能不允许后台启动）
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            try {
                                context.startForegroundService(serviceIntent)
                            } catch (e: Exception) {
                                // The SDK check comes first and short-circuits, so the type test
                                // against the API 31 exception class only runs on Android 12 and
                                // later.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                                    e is ForegroundServiceStartNotAllowedException) {
                                    // Android 12+ 后台启动限制，服务将在需要时启动
                                    LogUtils.e(TAG, "无法启动前台服务（Android 12+限制），服务将在下次需要时启动", e)
                                } else {
                                    LogUtils.e(TAG, "启动前台服务失败", e)
                                }
                            }
                        } else {
                            // Before API 26, a plain start is enough.
                            context.startService(serviceIntent)
                        }
                        
                        LogUtils.d(TAG, "已通知闹钟服务处理时间变化")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "处理时间变化广播失败", e)
                    }
                }
            }
        }
    }
}
