/*
 * Routes alarm-related broadcasts to UnifiedAlarmService, either by calling a live service
 * instance directly or by starting the service with the extras copied into a new intent. Stored
 * privacy consent gates every action. After that, the precise-window, check-point and keep-alive
 * actions go straight to their own handlers. All other broadcasts pass through a process-wide
 * AtomicBoolean lock, an elapsedRealtime debounce and a per-alarm duplicate filter, all held in
 * the companion object. If starting the service throws, a one-off AlarmJobService job is scheduled
 * instead, and the lock is released three seconds later on the main looper.
 */
package com.renvoro.alarm.service

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.utils.EnhancedKeepAliveHelper
import com.renvoro.alarm.utils.LogUtils
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 闹钟广播接收器
 * 接收系统闹钟触发的广播，并将处理请求转发给统一的AlarmService
 */
class AlarmReceiver : BroadcastReceiver() {
    /**
     * Every broadcast gets a new receiver instance, so the lock, the debounce timestamp and the
     * dedup map live here and are shared by all of them for as long as the process lives.
     */
    companion object {
        private const val TAG = "AlarmReceiver"
        
        // 上次启动服务的时间戳(使用elapsedRealtime避免系统时间回拨问题)
        private var lastStartElapsed: Long = 0L
        
        // 当前是否正在启动服务的标志（互斥锁）
        private val isStartingService = AtomicBoolean(false)
        
        // 启动间隔保护(毫秒)
        private const val MIN_RESTART_INTERVAL = 2000L
        
        // JobService相关常量
        private const val JOB_ID = 1002
        
        // 最近触发去重（同一 alarmId+scheduledTime 在短窗口内的重复广播只触发一次）
        private const val TRIGGER_DEDUP_WINDOW_MS = 3000L
        /**
         * Holds one entry per alarmId: the scheduledTime last accepted and the elapsedRealtime at
         * which it was accepted.
         */
        private val lastTriggerDedup = HashMap<Long, Pair<Long, Long>>() // alarmId -> (scheduledTime, elapsedRealtime)
        /**
         * Non-positive ids or times are never recorded or filtered. Stale entries are pruned
         * first. Example: alarm 7 for time T is accepted at elapsed 10000. A repeat at 11500 is
         * within 1500 ms and has the same T, so it returns true. The stored timestamp is not
         * refreshed, so a repeat at 13100 finds the entry pruned and is accepted again.
         */
        private fun isDuplicateTrigger(alarmId: Long, scheduledTime: Long): Boolean {
            if (alarmId <= 0 || scheduledTime <= 0) return false
            val now = SystemClock.elapsedRealtime()
            val iter = lastTriggerDedup.entries.iterator()
            while (iter.hasNext()) {
                val e = iter.next()
                // Pruning keeps the map limited to alarms accepted within the last 3000 ms.
                if (now - e.value.second > TRIGGER_DEDUP_WINDOW_MS) iter.remove()
            }
            val last = lastTriggerDedup[alarmId]
            if (last != null && last.first == scheduledTime && (now - last.second) < TRIGGER_DEDUP_WINDOW_MS) {
                return true
            }
            // A different scheduledTime for the same alarmId overwrites the entry, so only the
            // latest target is filtered.
            lastTriggerDedup[alarmId] = scheduledTime to now
            return false
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        LogUtils.d(TAG, "收到广播: ${intent.action}")

        // 记录广播的extras信息，帮助调试
        val extras = intent.extras
        // Only the key names are logged, never the extra values.
        val extraKeys = extras?.keySet()?.joinToString()
        LogUtils.d(TAG, "广播Intent详情: action=${intent.action}, extras=$extraKeys, flags=${intent.flags}")

        // 检查用户是否已同意隐私政策
        if (!RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(context)) {
            // This return comes before all action dispatch, so without consent even keep-alive and
            // precise broadcasts do nothing.
            LogUtils.d(TAG, "用户未同意隐私政策，不启动闹钟服务")
            return
        }

        // 判断是否为来自AlarmManager的定时广播
        val isFromAlarmManager = intent.action == "com.renvoro.alarm.ALARM_TIME"
        
        // 获取预期触发时间
        val expectedTime = intent.getLongExtra("SCHEDULED_TIME", 0)
        // Wall-clock tolerance of 300000 ms either side. Example: expected 08:00:00 and received
        // 08:04:59 gives true, while 08:05:01 gives false. It is used only to let ALARM_TIME
        // broadcasts through the held lock.
        val isNearScheduledTime = isFromAlarmManager && expectedTime > 0 && 
            Math.abs(System.currentTimeMillis() - expectedTime) <= 300000L // 5分钟
        
        // 🆕 处理精准窗口特殊广播
        if (intent.action == "com.renvoro.alarm.PRECISE_WINDOW_START") {
            // These early returns come before the lock and debounce, so precise and keep-alive
            // broadcasts neither wait on nor set that state.
            handlePreciseWindowStart(context, intent)
            return
        }
        if (intent.action == "com.renvoro.alarm.PRECISE_CHECK_POINT") {
            handlePreciseCheckPoint(context, intent)
            return
        }

        // 🔧 保活检查广播：仅拉起 UnifiedAlarmService，不触发闹钟逻辑
        if (intent.action == "com.renvoro.alarm.KEEPALIVE_CHECK") {
            handleKeepAliveCheck(context)
            return
        }

        // 使用互斥锁(AtomicBoolean)防止并发启动
        if (isStartingService.get()) {
            // 如果是接近预期触发时间的定时广播，即使有锁也允许处理
            if (isNearScheduledTime && isFromAlarmManager) {
                // While the lock is held, only an ALARM_TIME broadcast close to its scheduled time
                // gets past this point.
                LogUtils.d(TAG, "检测到临近响铃时间的广播，即使已有服务启动流程也允许处理")
            } else {
            LogUtils.d(TAG, "已有正在进行的服务启动流程，跳过")
            return
            }
        }
        
        // 获取当前的elapsedRealtime，用于防抖判断
        val nowElapsed = SystemClock.elapsedRealtime()
        
        // 正常防抖检查，但提前计算并区分是否为定时广播
        val diffElapsed = nowElapsed - lastStartElapsed
        
        // AlarmManager的定时广播跳过防抖检查
        if (isFromAlarmManager) {
            // Debounce example for non-alarm broadcasts: last start at elapsed 50000, arrival at
            // 51500 gives a diff of 1500, which is under 2000, so the broadcast is skipped.
            // Arrival at 52100 proceeds.
            LogUtils.d(TAG, "收到精确定时广播，跳过防抖检查")
        } else if (diffElapsed < 0) {
            // 单调时钟出现负间隔，属系统异常，放行继续
            LogUtils.w(TAG, "检测到单调时钟负间隔(diff=${diffElapsed}ms)，可能是系统异常，放行防抖")
        } else if (diffElapsed < MIN_RESTART_INTERVAL) {
            LogUtils.d(TAG, "距离上次启动服务间隔太短(${diffElapsed}ms)，跳过")
            return
        }
        
        // 设置锁
        isStartingService.set(true)
        // Lock and timestamp are set before the duplicate and direct-trigger checks. Even a
        // broadcast that returns early inside the try still holds the lock until the reset in
        // finally.
        lastStartElapsed = nowElapsed
        
        try {
            // 记录当前接收时间，用于监控延迟
            val receivedAt = System.currentTimeMillis()

            // 处理AlarmManager的定时广播
            val alarmId = intent.getLongExtra("ALARM_ID", 0)
            val sourceType = intent.getStringExtra("ALARM_TYPE")
            // If the extra is absent, this falls back to whether the action was ALARM_TIME.
            val fromAlarm = intent.getBooleanExtra("FROM_ALARM_MANAGER", isFromAlarmManager)
            
            if (isFromAlarmManager) {
                LogUtils.d(TAG, "识别到来自AlarmManager的定时广播: alarmId=$alarmId, scheduledTime=$expectedTime, type=$sourceType")
            }
            // 同一闹钟同一计划时间在短窗口内的重复广播，只处理第一次（消除“触发两次”）
            if (isFromAlarmManager && alarmId > 0 && expectedTime > 0 &&
                isDuplicateTrigger(alarmId, expectedTime)) {
                LogUtils.d(TAG, "检测到同目标双广播(短窗口内重复)，跳过重复触发: alarmId=$alarmId, scheduledTime=$expectedTime")
                return
            }
            
            // 直接触发：若服务已在运行（State 存活），直接调用闹钟直接触发，不经由服务启动
            if (isFromAlarmManager && alarmId > 0 && expectedTime > 0) {
                val running = UnifiedAlarmService.getInstance()
                if (running != null && UnifiedAlarmService.isRunning()) {
                    LogUtils.i(TAG, "[直接触发] 服务实例已存在，直接调用 triggerAlarmFromReceiver")
                    running.triggerAlarmFromReceiver(alarmId, expectedTime, sourceType, fromAlarm)
                    return
                }
            }
            
            // 启动统一的AlarmService，明确传递来源信息（服务未运行时兜底）
            val serviceIntent = Intent(context, UnifiedAlarmService::class.java)
            // The missing-type case is forwarded as UNKNOWN. RECEIVED_AT is the wall-clock arrival
            // time, so the service can measure delivery delay.
            serviceIntent.action = "ACTION_RING_ALARM"
            
            // 传递闹钟ID和来源信息
            serviceIntent.putExtra("ALARM_ID", alarmId)
            serviceIntent.putExtra("SCHEDULED_TIME", expectedTime)
            serviceIntent.putExtra("FROM_ALARM_MANAGER", fromAlarm)
            serviceIntent.putExtra("ALARM_TYPE", sourceType ?: "UNKNOWN")
            
            // 添加接收时间，用于监控延迟
            serviceIntent.putExtra("RECEIVED_AT", receivedAt)
            
            // 尝试根据系统版本启动服务
            startServiceBasedOnAndroidVersion(context, serviceIntent)
        } catch (e: Exception) {
            // Start failures reach here because startServiceBasedOnAndroidVersion rethrows, so a
            // failed start always leads to a job being scheduled.
            LogUtils.e(TAG, "处理闹钟广播时出错", e)
            
            // 如果出现异常，尝试使用JobService作为备选方案
            startJobScheduler(context)
        } finally {
            // 延迟3秒后重置正在启动服务标志
            // 这是为了防止短时间内多次触发闹钟，但同时允许及时响应
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // Finally also runs after the early returns above. The lock therefore always
                // clears 3000 ms later, whatever the outcome.
                isStartingService.set(false)
            }, 3000)
        }
    }
    
    /**
     * 🆕 处理精准窗口开始广播（预热）
     * 服务运行时直接通知服务，否则拉起前台服务
     */
    private fun handlePreciseWindowStart(context: Context, intent: Intent) {
        // Missing extras default to 0 and are forwarded unchanged. A start failure is rethrown and
        // caught below, where it is only logged; there is no job fallback.
        val scheduledAt = intent.getLongExtra("SCHEDULED_AT", 0L)
        val targetTime = intent.getLongExtra("TARGET_ALARM_TIME", 0L)
        LogUtils.d(TAG, "收到预热窗口广播 scheduledAt=$scheduledAt target=$targetTime")

        try {
            val service = UnifiedAlarmService.getInstance()
            if (service != null && UnifiedAlarmService.isRunning()) {
                service.triggerPreciseWindowFromReceiver(scheduledAt, targetTime)
            } else {
                val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
                    action = "com.renvoro.alarm.PRECISE_WINDOW_START"
                    putExtra("SCHEDULED_AT", scheduledAt)
                    putExtra("TARGET_ALARM_TIME", targetTime)
                }
                startServiceBasedOnAndroidVersion(context, serviceIntent)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "预热窗口处理失败", e)
        }
    }

    /**
     * 🆕 处理精确检查点广播
     * 服务运行时直接通知服务，否则拉起前台服务
     */
    private fun handlePreciseCheckPoint(context: Context, intent: Intent) {
        // Follows the same pattern as the window handler, with CHECK_TIME forwarded only on the
        // service-start path and not in the direct call.
        val targetTime = intent.getLongExtra("TARGET_ALARM_TIME", 0L)
        val alarmId = intent.getLongExtra("ALARM_ID", 0L)
        val checkTime = intent.getLongExtra("CHECK_TIME", 0L)
        LogUtils.d(TAG, "收到精确检查点广播 checkTime=$checkTime target=$targetTime alarmId=$alarmId")

        try {
            val service = UnifiedAlarmService.getInstance()
            if (service != null && UnifiedAlarmService.isRunning()) {
                service.triggerPreciseCheckPointFromReceiver(targetTime, alarmId)
            } else {
                val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
                    action = "com.renvoro.alarm.PRECISE_CHECK_POINT"
                    putExtra("TARGET_ALARM_TIME", targetTime)
                    putExtra("ALARM_ID", alarmId)
                    putExtra("CHECK_TIME", checkTime)
                }
                startServiceBasedOnAndroidVersion(context, serviceIntent)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "精确检查点处理失败", e)
        }
    }
    
    /**
     * 根据Android版本启动服务
     */
    private fun startServiceBasedOnAndroidVersion(context: Context, serviceIntent: Intent) {
        // From Android 8.0 a background start must use startForegroundService, and the platform
        // then requires the service to call startForeground promptly.
        try {
            // Android 8.0+需要使用startForegroundService启动前台服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LogUtils.d(TAG, "使用startForegroundService启动主服务")
                context.startForegroundService(serviceIntent)
                } else {
                LogUtils.d(TAG, "使用startService启动主服务")
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            // Only the message is logged before rethrowing. onReceive then falls back to
            // JobScheduler, while the other handlers just log the error.
            LogUtils.e(TAG, "启动主服务失败: ${e.message}")
            // 抛出异常，交由调用方处理
            throw e
        }
    }
    
    /**
     * 🔧 处理保活检查广播：仅拉起 UnifiedAlarmService
     */
    private fun handleKeepAliveCheck(context: Context) {
        // Uses the RECOVER_INSTANCE action rather than a ring action, so no alarm data is passed.
        try {
            val serviceIntent = Intent(context, UnifiedAlarmService::class.java).apply {
                action = "RECOVER_INSTANCE"
                putExtra("source", "KeepAliveCheck")
            }
            startServiceBasedOnAndroidVersion(context, serviceIntent)
            LogUtils.d(TAG, "保活检查：已拉起闹钟前台服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "保活检查拉起服务失败", e)
        } finally {
            // The helper is notified whether or not the service start succeeded.
            EnhancedKeepAliveHelper.onKeepAliveCheckTriggered(context)
        }
    }

    /**
     * 安排JobService
     */
    private fun startJobScheduler(context: Context) {
        // The fixed JOB_ID means a new schedule replaces any pending job with the same id rather
        // than queuing a second one. The job runs between 1 and 3 seconds after scheduling and has
        // no network requirement.
        try {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            
            val componentName = ComponentName(context, AlarmJobService::class.java)
            
            // 创建JobInfo，立即安排一次执行
            val jobInfo = JobInfo.Builder(JOB_ID, componentName)
                    .setMinimumLatency(1000) // 1秒后执行
                    .setOverrideDeadline(3000) // 3秒内必须执行
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setPersisted(true) // 设备重启后保留Job
                    .build()
            
            // 安排Job
            val resultCode = jobScheduler.schedule(jobInfo)
            
            // A result other than success is only logged, and nothing is retried.
            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                LogUtils.d(TAG, "成功安排JobService")
            } else {
                LogUtils.e(TAG, "安排JobService失败: $resultCode")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "安排JobService时出错", e)
        }
    }
}
