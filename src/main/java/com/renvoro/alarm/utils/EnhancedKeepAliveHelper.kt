/*
 * Manages a keep-alive alarm that would fire at minute 20 and minute 50 of each hour, registered
 * with AlarmManager.setAlarmClock as a broadcast to AlarmReceiver tagged with
 * ACTION_KEEPALIVE_CHECK. Both public entry points, scheduleKeepAliveChecks and
 * onKeepAliveCheckTriggered, delegate to cancelKeepAliveChecks, which looks up any existing
 * broadcast PendingIntent and cancels it. The private scheduling path computes the next check time
 * from the current minute and registers one alarm clock. Setting and cancelling share one request
 * code and one action, so a new registration replaces the previous one and cancellation can find
 * it.
 */
package com.renvoro.alarm.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.renvoro.alarm.service.AlarmReceiver
import com.renvoro.alarm.ui.main.MainActivity
import java.util.Calendar

/**
 * 增强保活机制助手类
 * 
 * 使用 AlarmClock 方式设置保活检查闹钟：
 * - 每小时的 20 分和 50 分进行闹钟校验
 * - 保活闹钟当前处于停用状态，公开入口只会取消已存在的保活检查闹钟
 * 
 * 核心方法：
 * - scheduleKeepAliveChecks(): 公开方法，设置保活检查入口
 * - onKeepAliveCheckTriggered(): 公开方法，处理保活检查触发
 * - scheduleNextKeepAliveCheck(): 私有方法，设置下一个检查点
 */
object EnhancedKeepAliveHelper {
    private const val TAG = "EnhancedKeepAliveHelper"
    
    // AlarmClock PendingIntent 请求码
    private const val KEEPALIVE_CHECK_REQUEST_CODE = 2000
    
    // 防抖动：最后一次设置闹钟的时间
    private var lastScheduleTime: Long = 0L
    private const val SCHEDULE_DEBOUNCE_MS = 10000L  // 10秒防抖动
    
    // 保活检查的广播Action（用于识别保活检查广播）
    const val ACTION_KEEPALIVE_CHECK = "com.renvoro.alarm.KEEPALIVE_CHECK"
    
    /**
     * 设置增强保活检查（公开方法）
     * 
     * 保活闹钟已停用，此处只取消已有的保活检查闹钟。
     * 
     * @param context 上下文
     */
    fun scheduleKeepAliveChecks(context: Context) {
        // 保活闹钟已停用，仅清理已有闹钟
        LogUtils.d(TAG, "ENABLE_KEEPALIVE_ALARM=false，跳过设置保活检查闹钟")
        // Cancelling does nothing when no keep-alive PendingIntent exists, so calling this
        // repeatedly is a no-op after the first call.
        cancelKeepAliveChecks(context)
    }
    
    /**
     * 处理保活检查触发（公开方法）
     * 
     * 保活闹钟已停用，此处只取消已有的保活检查闹钟。
     * 
     * @param context 上下文
     */
    fun onKeepAliveCheckTriggered(context: Context) {
        // 保活闹钟已停用，仅清理已有闹钟
        cancelKeepAliveChecks(context)
    }
    
    /**
     * 设置下一个保活检查点（私有方法，内部使用）
     * 
     * 根据当前分钟计算下一个检查点，并以 AlarmClock 方式设置闹钟。
     * 
     * @param context 上下文
     */
    private fun scheduleNextKeepAliveCheck(context: Context) {
        val currentTime = System.currentTimeMillis()
        val calendar = Calendar.getInstance().apply {
            timeInMillis = currentTime
        }
        val currentMinute = calendar.get(Calendar.MINUTE)
        
        // 计算下一个时间点
        val nextTimeMillis = calculateNextCheckTime(currentMinute, currentTime)
        
        if (nextTimeMillis > 0) {
            // Returns silently if the ALARM_SERVICE lookup does not give an AlarmManager.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            scheduleKeepAliveCheck(context, alarmManager, nextTimeMillis)
            val nextCalendar = Calendar.getInstance().apply { timeInMillis = nextTimeMillis }
            // The hour is not zero-padded, so a check at 9:20 logs as "9:20".
            LogUtils.d(TAG, "链式保活：已设置下一个检查点 ${nextCalendar.get(Calendar.HOUR_OF_DAY)}:${String.format("%02d", nextCalendar.get(Calendar.MINUTE))}")
        }
    }
    
    /**
     * 计算下一个保活检查时间点
     */
    private fun calculateNextCheckTime(currentMinute: Int, currentTime: Long): Long {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = currentTime
        }
        
        // 确定下一个时间点：20分或50分
        val nextMinute = when {
            currentMinute < 20 -> 20
            currentMinute < 50 -> 50
            else -> -1 // 超过50分，需要等到下一小时的20分
        }
        
        if (nextMinute >= 0) {
            // 当前小时内还有时间点
            calendar.apply {
                set(Calendar.MINUTE, nextMinute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Seconds and milliseconds are zeroed so the alarm lands on the minute boundary; at
            // 10:19:59 the result is 10:20:00, one second later.
            return calendar.timeInMillis
        }
        
        // 需要等到下一小时的20分
        calendar.apply {
            // add rolls over the day and month, so 23:55 becomes 00:20 on the next day.
            add(Calendar.HOUR_OF_DAY, 1)
            set(Calendar.MINUTE, 20)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        
        return calendar.timeInMillis
    }
    
    /**
     * 设置保活检查闹钟（使用 AlarmClock 方式）
     * 
     * @param context 上下文
     * @param alarmManager AlarmManager实例
     * @param triggerTimeMillis 触发时间（毫秒）
     */
    private fun scheduleKeepAliveCheck(context: Context, alarmManager: AlarmManager, triggerTimeMillis: Long) {
        try {
            // 创建 Intent，使用特定 Action 以便识别
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_KEEPALIVE_CHECK
                // 记录计划触发时间
                putExtra("scheduled_time", triggerTimeMillis)
            }
            
            // PendingIntent 用于 AlarmClock（当闹钟触发时执行）
            val alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                KEEPALIVE_CHECK_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // PendingIntent 用于显示（当用户点击闹钟时打开的应用）
            val showIntent = Intent(context, MainActivity::class.java).apply {
                // This activity opens when the user taps the alarm in the system UI; NEW_TASK is
                // needed to start it from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val showPendingIntent = PendingIntent.getActivity(
                context,
                0,
                showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // 使用 AlarmClock 方式设置闹钟
            val alarmClockInfo = AlarmManager.AlarmClockInfo(triggerTimeMillis, showPendingIntent)
            // setAlarmClock makes an exact alarm that the system shows as an upcoming alarm;
            // reusing the same PendingIntent replaces any earlier keep-alive alarm.
            alarmManager.setAlarmClock(alarmClockInfo, alarmPendingIntent)
        } catch (e: Exception) {
            // Any failure, such as a SecurityException from exact-alarm restrictions, is only
            // logged, and no new alarm is set.
            LogUtils.e(TAG, "设置保活检查闹钟失败", e)
        }
    }
    
    /**
     * 取消保活检查（公开方法）
     * 
     * 仅在已存在对应 PendingIntent 时取消闹钟。
     * 
     * @param context 上下文
     */
    fun cancelKeepAliveChecks(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        
        try {
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = ACTION_KEEPALIVE_CHECK
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                KEEPALIVE_CHECK_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // 取消闹钟和 PendingIntent
            pendingIntent?.let {
                alarmManager.cancel(it)
                // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return
                // null, so a repeated cancel skips this block.
                it.cancel()
                LogUtils.d(TAG, "已取消保活检查闹钟")
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "取消保活检查闹钟失败", e)
        }
    }
}
