/*
 * Turns alarm-process deaths and restart requests into app-only broadcasts, and turns those
 * broadcasts into a new start of UnifiedAlarmService. The companion senders filter process names
 * and address each intent to this app's own package. onReceive repeats the name check for kill
 * notices, waits about one second on an IO coroutine, and then restarts the service. Restart
 * notices restart the service at once. Every restart first needs the stored privacy-policy
 * agreement, and it sends the action RESTART_FROM_RECEIVER.
 */
package com.renvoro.alarm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ServiceStateReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ServiceStateReceiver"
        private const val ACTION_SERVICE_KILLED = "com.renvoro.alarm.SERVICE_KILLED"
        private const val ACTION_SERVICE_RESTART = "com.renvoro.alarm.SERVICE_RESTART"
        /**
         * Process-name suffix; for example "com.renvoro.alarm:alarm_service" matches it, and the
         * bare package name is accepted separately as the main process.
         */
        private const val ALARM_SERVICE_PROCESS = ":alarm_service"
        
        /**
         * 发送服务被杀死的广播
         * @param context 应用上下文
         * @param processName 被杀死的进程名称
         */
        fun sendServiceKilledBroadcast(context: Context, processName: String) {
            // 仅在闹钟相关进程死亡时才发送广播
            if (!processName.endsWith(ALARM_SERVICE_PROCESS) && processName != context.packageName) {
                LogUtils.d(TAG, "非闹钟相关进程($processName)被杀死，不进行处理")
                return
            }
            
            val intent = Intent(ACTION_SERVICE_KILLED).apply {
                // Restricts delivery to components inside this app, so the broadcast is not
                // visible to other packages.
                setPackage(context.packageName)
                // onReceive reads the name back under this same key.
                putExtra("PROCESS_NAME", processName)
            }
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送闹钟服务被杀死的广播: $processName")
        }
        
        /**
         * 发送重启服务的广播
         */
        fun sendServiceRestartBroadcast(context: Context) {
            val intent = Intent(ACTION_SERVICE_RESTART).apply {
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送闹钟服务重启的广播")
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "收到广播: ${intent.action}")
        when (intent.action) {
            ACTION_SERVICE_KILLED -> {
                // A missing extra becomes "", which neither ends with the suffix nor equals the
                // package name, so it is ignored.
                val processName = intent.getStringExtra("PROCESS_NAME") ?: ""
                
                // 仅处理闹钟相关进程被杀死的情况
                if (processName.endsWith(ALARM_SERVICE_PROCESS) || processName == context.packageName) {
                    LogUtils.d(TAG, "闹钟服务进程被杀死，准备重启: $processName")
                    // The delay suspends on an IO thread, so onReceive returns immediately and the
                    // restart happens roughly 1000 ms later.
                    CoroutineScope(Dispatchers.IO).launch {
                        // 延迟一秒再重启
                        delay(1000)
                        restartAlarmService(context)
                    }
                } else {
                    LogUtils.d(TAG, "非闹钟服务进程被杀死，不进行处理: $processName")
                }
            }
            
            ACTION_SERVICE_RESTART -> {
                LogUtils.d(TAG, "收到重启闹钟服务的广播")
                // No delay here; the restart runs directly on the thread that delivered the
                // broadcast.
                restartAlarmService(context)
            }
        }
    }
    
    /**
     * 重启闹钟服务
     */
    private fun restartAlarmService(context: Context) {
        // When agreement is not stored, both broadcast paths end here without starting anything.
        if (!com.renvoro.alarm.RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(context)) {
            LogUtils.d(TAG, "用户未同意隐私政策，不重启闹钟服务")
            return
        }
        try {
            val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
                // This action lets the service tell a receiver-driven restart apart from its other
                // start requests.
                action = "RESTART_FROM_RECEIVER"
            }
            
            // Android O以上使用startForegroundService
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 this call is needed to start the service from the background, and
                // the service must then promote itself to the foreground.
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            
            LogUtils.d(TAG, "成功重启闹钟服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "重启闹钟服务失败", e)
        }
    }
}
