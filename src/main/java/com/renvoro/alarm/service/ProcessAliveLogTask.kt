/*
 * A timer task that logs the process ID and the whole seconds since the service started.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils

import java.util.TimerTask

/**
 * 定期记录服务进程存活日志的定时任务。
 */
class ProcessAliveLogTask(
    private val service: UnifiedAlarmService,
    private val pid: Int
) : TimerTask() {
    override fun run() {
        try {
            val uptimeSec =
                ((System.currentTimeMillis() - service.serviceStartTime) / 1000).coerceAtLeast(0L)
            LogUtils.d(service.TAG, "[存活] UnifiedAlarmService 进程存活 pid=$pid, uptime=${uptimeSec}s")
        } catch (e: Exception) {
            LogUtils.e(service.TAG, "进程存活日志任务执行失败", e)
        }
    }
}
