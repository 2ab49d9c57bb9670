/*
 * Restarts the alarm service after the app package is replaced. onReceive skips the broadcast if a
 * start is already in progress or the last start was under 3000 ms ago. Otherwise it sets the
 * shared flag and timestamp and enqueues a WorkManager job delayed by 3 s. The worker calls
 * directlyStartServices, which checks stored privacy consent and whether the ":alarm_service"
 * process runs, then starts UnifiedAlarmService. If enqueueing throws, that start happens
 * immediately instead. The in-progress flag is cleared by those start paths, by the worker's
 * finally block, or by a main-looper post 5 s after scheduling.
 */
package com.renvoro.alarm.service

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.utils.LogUtils
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 进程死亡及应用升级接收器
 * 监听ACTION_MY_PACKAGE_REPLACED广播，处理应用升级后重新启动闹钟服务
 */
class ProcessDeathReceiver : BroadcastReceiver() {

    /**
     * Companion state is process-wide, so it is shared by every receiver instance, including the
     * one the worker creates.
     */
    companion object {
        private const val TAG = "ProcessDeathReceiver"

        // 静态标志，防止重复启动
        private val isStartingService = AtomicBoolean(false)

        // 记录上次启动服务的时间戳
        private var lastServiceStartTime = 0L
        /**
         * Example: last start at 10000 ms and a broadcast at 12000 ms gives 2000 < 3000, so it is
         * skipped; at 13000 ms the difference is 3000 and it proceeds.
         */
        private const val MIN_RESTART_INTERVAL = 3000L // 最小重启间隔(3秒)

        // 闹钟服务进程名称
        private const val ALARM_SERVICE_PROCESS = ":alarm_service"
    }

    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "收到广播: ${intent.action}")

        // 防止重复启动中
        if (isStartingService.get()) {
            LogUtils.d(TAG, "已有正在进行的服务启动流程，跳过")
            return
        }

        // 检查上次启动时间，防止频繁重启
        val currentTime = System.currentTimeMillis()
        // lastServiceStartTime starts at 0, so the first broadcast in a process passes, since
        // wall-clock millis far exceed 3000.
        if (currentTime - lastServiceStartTime < MIN_RESTART_INTERVAL) {
            LogUtils.d(TAG, "距离上次启动服务间隔太短(${currentTime - lastServiceStartTime}ms)，跳过")
            return
        }

        // Only ACTION_MY_PACKAGE_REPLACED changes the flag and timestamp; any other action returns
        // with no state change.
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // 设置标志，防止并发执行
                isStartingService.set(true)

                // 更新最后启动时间
                lastServiceStartTime = currentTime

                // 延迟3秒后启动服务
                scheduleServiceStart(context)
            }
            else -> { /* 忽略其他广播 */ }
        }
    }

    /**
     * 安排服务启动
     * 使用WorkManager调度延迟执行
     */
    private fun scheduleServiceStart(context: Context) {
        // The finally block runs whether enqueue succeeded or fell back to a direct start, so the
        // flag is reset within 5 s even if the worker never runs.
        try {
            // 使用WorkManager在3秒后执行
            try {
                // The 3 s initial delay matches MIN_RESTART_INTERVAL.
                val serviceStartWorkRequest = OneTimeWorkRequest.Builder(ServiceStartWorker::class.java)
                    .setInitialDelay(3, TimeUnit.SECONDS)
                    .build()

                WorkManager.getInstance(context).enqueue(serviceStartWorkRequest)
                LogUtils.d(TAG, "已计划3秒后启动闹钟服务")
            } catch (e: Exception) {
                LogUtils.e(TAG, "计划延迟启动闹钟服务失败，尝试立即启动", e)
                // 如果WorkManager失败，尝试立即启动服务
                directlyStartServices(context)
            }
        } finally {
            // 5秒后重置标志，确保不会永久阻塞
            Handler(Looper.getMainLooper()).postDelayed({
                isStartingService.set(false)
            }, 5000)
        }
    }

    /**
     * 从广播接收器直接启动服务
     * 以前台服务方式启动
     */
    private fun directlyStartServices(context: Context) {
        // When consent is not stored, the flag is cleared and nothing starts.
        try {
            // 先检查应用是否已获得用户同意隐私政策
            if (!RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(context)) {
                LogUtils.d(TAG, "用户未同意隐私政策，不启动闹钟服务")
                isStartingService.set(false)
                return
            }

            // 检查闹钟服务进程是否存在
            if (shouldStartAlarmService(context)) {
                // 启动闹钟服务
                startAlarmService(context)
                LogUtils.d(TAG, "闹钟服务进程已启动")
            } else {
                 LogUtils.d(TAG, "闹钟服务进程已存在，不需要重启")
                 isStartingService.set(false)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从广播接收器启动闹钟服务失败", e)
            // The fallback retries the same start without the consent or process checks and leaves
            // the flag to the worker or the delayed reset.
            fallbackServiceStart(context)
        }
    }

    /**
     * 检查是否需要启动闹钟服务进程
     */
    private fun shouldStartAlarmService(context: Context): Boolean {
        // A null process list returns true, so the service is started when running processes
        // cannot be read.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = context.packageName

        // 获取运行的进程列表
        val runningProcesses = activityManager.runningAppProcesses ?: return true

        // 检查闹钟服务进程是否在运行
        val alarmServiceProcessName = "$packageName$ALARM_SERVICE_PROCESS"
        // The match is exact on the package name followed by ":alarm_service".
        val alarmServiceRunning = runningProcesses.any { it.processName == alarmServiceProcessName }

        // 返回是否需要启动闹钟服务进程
        LogUtils.d(TAG, "闹钟服务进程($alarmServiceProcessName)是否运行中: $alarmServiceRunning")
        return !alarmServiceRunning
    }

    /**
     * 启动闹钟服务
     */
    private fun startAlarmService(context: Context) {
        // The fallback builds an identical intent with action START_FROM_RECEIVER.
        val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
            action = "START_FROM_RECEIVER"
        }

        // From API 26 on, a service started with startForegroundService must call startForeground
        // soon after starting, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
        LogUtils.d(TAG, "以前台服务方式启动闹钟服务")
    }

    /**
     * 备用服务启动方案
     */
    private fun fallbackServiceStart(context: Context) {
        // All failures here are only logged, so a failed fallback ends the attempt silently.
        try {
            val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
                action = "START_FROM_RECEIVER"
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
            LogUtils.d(TAG, "使用备用方案启动闹钟服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "备用方案启动闹钟服务也失败", e)
        }
    }

    /**
     * 检查应用主进程是否处于前台
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val packageName = context.packageName
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                appProcess.processName == packageName
            ) {
                return true
            }
        }
        return false
    }

    /**
     * 服务启动工作类
     */
    class ServiceStartWorker(
        context: Context,
        workerParams: WorkerParameters
    ) : Worker(context, workerParams) {

        companion object {
            /**
             * Reuses the receiver's tag, so worker logs show under the same tag.
             */
            private const val TAG = ProcessDeathReceiver.TAG
        }

        override fun doWork(): Result {
            return try {
                // A fresh receiver is built only to call directlyStartServices, which uses
                // companion state and the passed context, not instance fields.
                val receiver = ProcessDeathReceiver()
                receiver.directlyStartServices(applicationContext)
                // Success is also returned when consent is missing or the process already runs,
                // because those paths return normally.
                Result.success()
            } catch (e: Exception) {
                LogUtils.e(TAG, "ServiceStartWorker执行失败", e)
                Result.failure()
            } finally {
                // Clears the flag whether the start succeeded or threw.
                isStartingService.set(false)
            }
        }
    }
}
