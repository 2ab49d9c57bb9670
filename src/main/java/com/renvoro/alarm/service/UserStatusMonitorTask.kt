/*
 * A java.util.TimerTask that holds a UnifiedAlarmService reference, with an empty run body.
 */
package com.renvoro.alarm.service

import java.util.TimerTask

/**
 * 用户状态监控任务
 */
internal class UserStatusMonitorTask(
    private val service: UnifiedAlarmService
) : TimerTask() {
    
    override fun run() {
    }
}
