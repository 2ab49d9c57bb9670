/*
 * One tick of the precise check loop, running on its own thread handler and rescheduling itself
 * every second. A generation number ties each runnable to one run started by
 * startPreciseTimeCheck, so a changed or cleared generation stops older loops. Near the target,
 * the tick hands the trigger to the main handler and sets a watchdog instead of scheduling another
 * tick.
 */
package com.renvoro.alarm.service

import android.os.Handler

import com.renvoro.alarm.utils.LogUtils

/**
 * 精确检测循环：在专属线程上每秒检查一次是否到点，
 * 到点后 post 回主线程执行触发。
 */
class PreciseCheckRunnable(
    private val service: UnifiedAlarmService,
    private val generation: Long,
    // 循环所在线程的 Handler，用于续约和延迟兜底检查
    private val threadHandler: Handler
) : Runnable {
    override fun run() {
        try {
            // 代龄不匹配或精检已停止时结束本循环
            if (service.activePreciseCheckGeneration != generation || !service.isPreciseTimeCheckRunning) return
            // 心跳：每个节拍记录一次，供重启判断循环是否停滞
            service.lastPreciseCheckHeartbeatMs = System.currentTimeMillis()
            val target = service.nextAlarmRingAt ?: 0L
            if (target <= 0L) {
                // 无有效目标时仅续约
                threadHandler.postDelayed(this, 1000L)
                return
            }
            val now = System.currentTimeMillis()
            // 仅在响铃点前 3 秒内，且过期不超 5 分钟时才回主线程触发
            val diff = target - now
            // A target 2000ms ahead fires and one 5000ms ahead keeps ticking. A target 400000ms
            // past due is ignored and the loop just keeps ticking.
            if (diff <= 3000L && diff > -300000L) {
                LogUtils.d(service.TAG, "[精确检查线程] ✅ 到点检测命中：距目标${diff}ms，post 回主线程触发")
                service.timeCheckHandler.post { service.checkExactTimeAndTrigger() }
                // 800ms 后若本代循环仍在运行，视为主线程未消费触发，由兜底逻辑接管
                threadHandler.postDelayed({
                    if (service.activePreciseCheckGeneration == generation && service.isPreciseTimeCheckRunning) {
                        service.triggerNearestDueAlarmFromWatchdog("主线程未消费到点触发")
                    }
                }, 800L)
                // The loop is not rescheduled after a hit, so the 800ms check above is its only
                // follow-up on this thread.
                return
            }
            threadHandler.postDelayed(this, 1000L)
        } catch (e: Exception) {
            LogUtils.e(service.TAG, "[精确检查线程] 循环异常", e)
            // The tick is rescheduled even after an error, so one failed tick does not end the
            // loop.
            try { threadHandler.postDelayed(this, 1000L) } catch (_: Exception) {}
        }
    }
}
