/*
 * Periodic background check that decides whether the alarm service needs waking for a missed or
 * imminent ring. doWork stops if the privacy policy is not agreed. It also stops when the service
 * is running and the stored next ring is over 30 minutes away. Otherwise it takes the service's
 * stored target, dropping any more than 5 minutes past, and sends a PRECISE_TIME_CHECK intent only
 * when the ring is due or lies 10 to 60 seconds ahead.
 */
package com.renvoro.alarm.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AlarmWorker - 闹钟检查Worker
 * 
 * 负责检查服务存储的下次响铃时刻，必要时请求闹钟服务进行精确检查/补响或预热
 */
class AlarmWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "AlarmWorker"
    }

    /**
     * Runs on the IO dispatcher, and every early exit returns success so a skipped check does not
     * count as a failed run.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // 检查用户是否同意隐私政策
            val isPrivacyAgreed = RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(applicationContext)
            if (!isPrivacyAgreed) {
                LogUtils.d(TAG, "用户未同意隐私政策，不执行闹钟检查")
                return@withContext Result.success()
            }
            
            // 调试：记录当前时间
            val now = System.currentTimeMillis()
            val calendar = java.util.Calendar.getInstance().apply { timeInMillis = now }
            val currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
            val currentMinute = calendar.get(java.util.Calendar.MINUTE)
            val currentSecond = calendar.get(java.util.Calendar.SECOND)
            // Fields are not zero-padded, so 07:05:03 is logged as 7:5:3.
            val currentTimeStr = "$currentHour:$currentMinute:$currentSecond"

            LogUtils.d(TAG, "AlarmWorker执行检查，当前时间：$currentTimeStr")

            // shouldSkipWorkerExecution fetches the stored target itself, so it is read a second
            // time just below.
            if (shouldSkipWorkerExecution(now)) {
                LogUtils.d(TAG, "AlarmWorker跳过：仅系统闹钟模式或服务已存活且距下次响铃较远")
                return@withContext Result.success()
            }
            
            // 使用服务存储的下一次响铃目标时间
            val targetAlarmTime = computeStoredNextTargetTimeMillis(now)

            // 无目标时跳过
            if (targetAlarmTime == null) {
                LogUtils.d(TAG, "AlarmWorker：无有效下次响铃时刻，跳过")
                return@withContext Result.success()
            }
            
            // 计算时间差（毫秒）
            val timeDifferenceInMillis = targetAlarmTime - now
            
            // 如果已到响铃时刻或刚过去不超过5分钟（可能是错过的），触发兜底检查
            val isBackupCheckNeeded = timeDifferenceInMillis <= 0 && -timeDifferenceInMillis <= 300000 // 5分钟内
            
            // 若闹钟在10~60秒之间，则通知服务预热精确检查
            val shouldEnableHighFreqCheck = timeDifferenceInMillis in 10_000..60_000
            
            // Example: a target 2 min past gives diff -120000 and a backup check. 30 s ahead gives
            // 30000 and a prewarm. 5 s ahead matches neither, since the prewarm range is 10..60 s
            // inclusive and the backup case needs diff <= 0.
            if (isBackupCheckNeeded || shouldEnableHighFreqCheck) {
                // 确保服务正在运行，并传递精确时间信息用于补位检查
                val serviceIntent = Intent(applicationContext, UnifiedAlarmService::class.java).apply {
                    action = "com.renvoro.alarm.PRECISE_TIME_CHECK"
                    putExtra("CHECK_TIME", now)
                    // TIME_DIFF is negative when the ring has already passed.
                    putExtra("TIME_DIFF", timeDifferenceInMillis)
                    putExtra("TARGET_ALARM_TIME", targetAlarmTime)
                    // true marks a prewarm request and false a backup check.
                    putExtra("from_worker_prewarm", shouldEnableHighFreqCheck)
                    putExtra("source", "WorkManager")
                }
                
                // From API 26 a background start must use startForegroundService, and the started
                // service must then call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(serviceIntent)
                } else {
                    applicationContext.startService(serviceIntent)
                }
                
                if (isBackupCheckNeeded) {
                    LogUtils.d(TAG, "AlarmWorker：已到响铃窗口，请求精确检查/补响")
                } else {
                    LogUtils.d(TAG, "AlarmWorker：距目标 ${timeDifferenceInMillis/1000}s，请求预热精确检查")
                }
            } else {
                LogUtils.d(TAG, "AlarmWorker：距下次响铃 ${timeDifferenceInMillis/1000}s，无需兜底或预热")
            }
            
            Result.success()
        } catch (e: Exception) {
            LogUtils.e(TAG, "AlarmWorker执行失败", e)
            // Returns failure rather than retry, so WorkManager does not back off and rerun this
            // attempt.
            Result.failure()
        }
    }

    /**
     * 服务存活且距下次响铃超过30分钟时可跳过本次检查。
     */
    private fun shouldSkipWorkerExecution(nowMs: Long): Boolean {
        if (UnifiedAlarmService.isRunning()) {
            // A running service with no valid stored target is not skipped, and doWork then logs
            // that there is no target.
            val storedTarget = computeStoredNextTargetTimeMillis(nowMs) ?: return false
            val diff = storedTarget - nowMs
            // Example: a target 45 min ahead gives 2700000 > 1800000, so the check is skipped.
            return diff > 30 * 60 * 1000
        }
        return false
    }

    // 取服务存储的下次响铃时刻；已过去超过5分钟则视为无效
    private fun computeStoredNextTargetTimeMillis(nowMs: Long): Long? {
        // Keeps future targets and ones at most 300000 ms past. For example, a target 6 min past
        // yields null.
        return UnifiedAlarmService.getStoredNextTargetTimeMillis(applicationContext)?.let { target ->
            if (target > nowMs || nowMs - target <= 300000) target else null
        }
    }
}
