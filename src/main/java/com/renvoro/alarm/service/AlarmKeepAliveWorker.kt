/*
 * Provides a Hilt-injected WorkManager coroutine worker whose doWork only logs and reports
 * success, plus a companion entry point that cancels the short and long unique keep-alive jobs
 * instead of enqueuing any. Private helpers hold the rest of the logic: starting
 * UnifiedAlarmService with a RECOVER_INSTANCE intent, enqueuing a one-time
 * HighFrequencyCheckWorker when the next top or half of the hour is under ten minutes away,
 * computing that distance in milliseconds, and counting runs in the worker_status preferences.
 */
package com.renvoro.alarm.service

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.renvoro.alarm.utils.LogUtils
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 兜底保活 Worker
 * 当前执行时仅记录日志后直接退出。
 */
@HiltWorker
class AlarmKeepAliveWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "AlarmKeepAliveWorker"
        /**
         * This is the base for the unique work names; cancellation targets it with _short and
         * _long appended, so those names must match the ones the work was enqueued under.
         */
        private const val WORK_NAME = "alarm_keep_alive_work"

        // 短周期（基础存活检查）与长周期备用检查
        private const val SHORT_INTERVAL_MINUTES = 15L
        private const val LONG_INTERVAL_MINUTES = 30L

        // 是否开启详细调试日志
        private const val VERBOSE_LOGGING = false

        // 调试日志（当前不输出）
        private fun logDebug(message: String) {
        }

        /**
         * 不再安排新的保活调度，只取消已有的保活任务。
         */
        fun scheduleKeepAliveWork(context: Context) {
            // 只做清理，不安排新的保活任务
            cancelAllKeepAliveWorkers(context)
        }

        /**
         * 取消所有保活Worker（包括短周期/长周期）。
         */
        fun cancelAllKeepAliveWorkers(context: Context) {
            // Cancelling a name with no queued work does nothing, and any exception, for example
            // one from getInstance, is swallowed, so callers never see a failure.
            try {
                WorkManager.getInstance(context).cancelUniqueWork("${WORK_NAME}_short")
                WorkManager.getInstance(context).cancelUniqueWork("${WORK_NAME}_long")
                logDebug("已取消所有保活 Worker")
            } catch (_: Exception) {}
        }
    }

    override suspend fun doWork(): Result {
        // The work runs on the IO dispatcher; a thrown exception returns retry, which lets
        // WorkManager run the work again under its backoff policy.
        return withContext(Dispatchers.IO) {
            try {
                LogUtils.d(TAG, "保活Worker执行中...")
                LogUtils.d(TAG, "Worker保活开关关闭/单一触发模式，直接退出本次任务")
                Result.success()
            } catch (e: Exception) {
                LogUtils.e(TAG, "保活Worker执行失败", e)
                Result.retry()
            }
        }
    }

    /**
     * 检查并按需启动服务
     */
    private fun checkAndStartService() {
        // The extras record a source label and the wall-clock start time in epoch milliseconds.
        val intent = Intent(applicationContext, UnifiedAlarmService::class.java).apply {
            action = "RECOVER_INSTANCE"
            putExtra("source", "KeepAliveWorker")
            putExtra("trigger_time", System.currentTimeMillis())
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
            LogUtils.d(TAG, "保活Worker已启动/恢复闹钟服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "保活Worker启动服务失败", e)
        }
    }

    /**
     * 检查是否需要高频检查并调度
     */
    private fun checkAndScheduleHighFrequencyCheck() {
        try {
            val now = Calendar.getInstance()

            // 计算距离下次整点/半点的时间
            val timeToNextAlarm = calculateTimeToNextAlarmPoint(now)

            // 如果距离下次闹钟时间小于10分钟，开始高频检查
            val isNearAlarmTime = timeToNextAlarm < 10 * 60 * 1000L

            // For example, at 10:22:30.000 the distance is 450000 ms (7.5 minutes), so a check is
            // enqueued; at 10:05 the distance is 25 minutes and nothing happens.
            if (isNearAlarmTime) {
                // The unique name uses currentTimeMillis divided by 300000, so calls within one
                // five-minute window share a name and REPLACE drops the earlier pending request,
                // while a call in a new window is enqueued alongside it.
                logDebug("距离下次闹钟${timeToNextAlarm / 60000}分钟，启动高频检查Worker")

                // 一次性请求创建高频检查Worker
                val highFrequencyWorkRequest = OneTimeWorkRequest.Builder(HighFrequencyCheckWorker::class.java)
                    .setInitialDelay(1, TimeUnit.SECONDS)  // 1秒后开始第一次检查
                    .addTag("high_frequency_check")
                    .build()

                // 使用REPLACE策略避免同时运行多个高频检查任务
                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "high_frequency_check_${System.currentTimeMillis() / 300000}", // 5分钟粒度的唯一标记
                    ExistingWorkPolicy.REPLACE,
                    highFrequencyWorkRequest
                )

                LogUtils.d(TAG, "已调度高频检查Worker，距离闹钟${timeToNextAlarm / 1000}秒")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "调度高频检查Worker失败", e)
        }
    }

    /**
     * 计算下一个整点或半点的时间（毫秒）
     */
    private fun calculateTimeToNextAlarmPoint(currentCalendar: Calendar): Long {
        // The result is the milliseconds to the next :30 when the minute is below 30, and
        // otherwise to the next :00; for example, 10:45:10.500 gives 14*60000 + 49500 = 889500. At
        // exactly 10:30:00.000 the current point counts as passed and the result is 1800000, so
        // the range is 1 to 1800000.
        val currentMinute = currentCalendar.get(Calendar.MINUTE)
        val currentSecond = currentCalendar.get(Calendar.SECOND)
        val currentMillisecond = currentCalendar.get(Calendar.MILLISECOND)
        val currentTimeInMinute = currentSecond * 1000 + currentMillisecond

        return if (currentMinute < 30) {
            // 距离下一个半点
            (30 - currentMinute - 1) * 60 * 1000L + (60000L - currentTimeInMinute)
        } else {
            // 距离下一个整点
            (60 - currentMinute - 1) * 60 * 1000L + (60000L - currentTimeInMinute)
        }
    }

    /**
     * 报告保活Worker运行状态
     * 用于监控和调试目的
     */
    private fun reportWorkStatus() {
        try {
            val statusPrefs = applicationContext.getSharedPreferences("worker_status", Context.MODE_PRIVATE)
            statusPrefs.edit()
                .putLong("last_execution", System.currentTimeMillis())
                .putInt("execution_count", statusPrefs.getInt("execution_count", 0) + 1)
                .apply()

            // This read sees the incremented count because apply updates the in-memory preferences
            // before its asynchronous disk write.
            LogUtils.d(TAG, "保活Worker状态已记录，执行次数: ${statusPrefs.getInt("execution_count", 0)}")
        } catch (e: Exception) {
            LogUtils.e(TAG, "记录工作状态失败", e)
        }
    }
}
