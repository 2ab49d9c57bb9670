/*
 * Runs as a JobScheduler job that, once privacy consent is confirmed, asks UnifiedAlarmService to
 * refresh its next ring with action ACTION_REFRESH_NEXT_RING. The current minute, second and
 * millisecond pick a precision tier relative to the top or half of the hour, which is sent in the
 * EXACT_TIME_POINT and PRECISION_LEVEL extras. Every path ends inside onStartJob with no
 * reschedule request, so no work outlives the call.
 */
package com.renvoro.alarm.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.utils.LogUtils
import java.util.Calendar

/**
 * 定时任务服务
 * 使用JobScheduler作为备用方案，从系统层面定期检查闹钟状态
 */
class AlarmJobService : JobService() {

    private val TAG = "AlarmJobService"
    
    override fun onStartJob(params: JobParameters?): Boolean {
        LogUtils.d(TAG, "闹钟任务JobService启动")

        // 首先检查用户是否已同意隐私政策
        if (!RenvoRoAlarmApp.readPrivacyPolicyAgreedFromStorage(this)) {
            LogUtils.d(TAG, "用户未同意隐私政策，不启动闹钟服务")
            // Without consent the job ends here, so this job never starts the alarm service.
            jobFinished(params, false)
            return false
        }

        // 获取当前时间信息 - 添加精度到毫秒
        val calendar = Calendar.getInstance()
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        val milliseconds = calendar.get(Calendar.MILLISECOND)
        
        // 判断是否是精确的整点或半点时间(开始后500ms内)
        val isExactTimePoint = (minute == 0 || minute == 30) && second == 0 && milliseconds < 500
        
        // 判断是否是整点或半点时间(至少在0-30秒内)
        val isNearTimePoint = (minute == 0 || minute == 30) && second <= 30
        
        // 启动闹钟主服务执行检查
        val serviceIntent = Intent(this, UnifiedAlarmService::class.java).apply {
            action = "ACTION_REFRESH_NEXT_RING"
            
            // 添加精确时间点标记和精度信息
            if (isExactTimePoint) {
                // The exact tier is tested first because every exact time also passes the near
                // test; for example 10:30:00.200 is HIGH, 10:30:15 is MEDIUM and 10:31:00 is LOW.
                putExtra("EXACT_TIME_POINT", true)
                putExtra("PRECISION_LEVEL", "HIGH")
                LogUtils.d(TAG, "当前时间是精确${if (minute == 0) "整点" else "半点"}(${second}秒${milliseconds}毫秒)，标记为高精度时间点")
            } else if (isNearTimePoint) {
                // HIGH and MEDIUM both set EXACT_TIME_POINT to true, so only PRECISION_LEVEL tells
                // them apart.
                putExtra("EXACT_TIME_POINT", true)
                putExtra("PRECISION_LEVEL", "MEDIUM") // 中等精度
                LogUtils.d(TAG, "当前时间接近${if (minute == 0) "整点" else "半点"}(${second}秒)，标记为中等精度时间点")
            } else {
                // 非整点或半点一般时间 - 使用低频率备用检查机制
                putExtra("EXACT_TIME_POINT", false)
                putExtra("PRECISION_LEVEL", "LOW")
                LogUtils.d(TAG, "当前时间非整点或半点的0-30秒内(${minute}分${second}秒)，使用备用检查机制")
            }
        }
        
        // 使用startForegroundService确保服务能够启动
        try {
            // From Android O on, a start from the background must use startForegroundService, and
            // the started service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
                LogUtils.d(TAG, "使用startForegroundService启动主服务")
            } else {
                startService(serviceIntent)
                LogUtils.d(TAG, "使用startService启动主服务")
            }
        } catch (e: Exception) {
            // A failed start is only logged; the job still finishes below without a retry.
            LogUtils.e(TAG, "启动主服务失败: ${e.message}")
        }
        
        // 通知系统任务已完成，无需重新调度
        jobFinished(params, false)
        
        // 返回false表示没有仍在进行的工作
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        LogUtils.d(TAG, "闹钟任务JobService被系统停止")
        // 返回false表示不需要重新调度
        return false
    }
}
