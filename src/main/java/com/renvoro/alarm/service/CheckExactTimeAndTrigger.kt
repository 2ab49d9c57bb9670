/*
 * Runs one tick of the precise check: it scans the enabled alarms, fires any that are due, and
 * otherwise plans the next tick. Each alarm whose rule matches today is pinned to today's hour and
 * minute. A due occurrence not yet in the dedup store is remembered; after the loop the check
 * stops and the trigger handler runs. An alarm 1 to 500 ms ahead gets a one-shot handler callback.
 * The shared flags hasTriggeredExactAlarm, hasScheduledPreemptiveAlarm and isProcessingAlarm stop
 * the timer, that callback and the trigger from acting twice.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.utils.AlarmTriggerDedupStore
import com.renvoro.alarm.utils.LogUtils
import java.util.Calendar
import kotlin.math.min

/**
 * 精确时间检查和触发
 *
 * 逻辑：
 * 1. 每次检查时计算所有启用闹钟的下次触发时间
 * 2. 找到最近的一个闹钟
 * 3. 精确调度到该闹钟的触发时间
 * 4. 触发后停止检查循环
 */
internal suspend fun UnifiedAlarmService.checkExactTimeAndTrigger(nowMs: Long, nowCal: Calendar) {
    try {
        val enabledAlarms = alarmRepository.getEnabledAlarms()

        if (enabledAlarms.isEmpty()) {
            LogUtils.d(TAG, "[精准检查] 无启用的闹钟，停止检查")
            stopPreciseTimeCheck(true)
            return
        }

        // If another alarm is already being handled, the loop stops so that this tick cannot start
        // a second one.
        if (isProcessingAlarm.get()) {
            LogUtils.d(TAG, "[精准检查] 检测到已有闹钟任务在处理中，停止检查循环")
            stopPreciseTimeCheck()
            return
        }

        var nextTriggerAt: Long? = null
        var nearestAlarmTime: Long? = null
        // Only the last due alarm in list order is kept, so two alarms due in the same tick yield
        // one trigger.
        var toTriggerAlarmId: Long? = null
        var toTriggerScheduledTime: Long? = null

        for (alarm in enabledAlarms) {
            // 构造“今日”该闹钟时间
            fun alarmTimeOfDay(fromCal: Calendar): Long {
                val c = (fromCal.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, alarm.hour)
                    set(Calendar.MINUTE, alarm.minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                return c.timeInMillis
            }

            // 判断该闹钟今天是否应响铃（1=指定日期，2=每月，3=每年）
            val matchesToday = when {
                alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE -> isSpecificDateToday(alarm)
                // A monthly day missing from the current month, such as 31 in April, never matches
                // on this path.
                alarm.repeatMode == Alarm.REPEAT_MODE_MONTHLY -> (
                    alarm.repeatMonthlyDay == nowCal.get(Calendar.DAY_OF_MONTH)
                )
                alarm.repeatMode == Alarm.REPEAT_MODE_YEARLY -> (
                    alarm.repeatYearlyMonth == (nowCal.get(Calendar.MONTH) + 1) &&
                    alarm.repeatYearlyDay == nowCal.get(Calendar.DAY_OF_MONTH)
                )
                alarm.isRepeat -> {
                    // DAY_OF_WEEK is 1 for Sunday, so (d - 1 + 6) % 7 maps Monday (2) to 0 and
                    // Sunday (1) to 6.
                    val dawIndex = (nowCal.get(Calendar.DAY_OF_WEEK) - 1 + 6) % 7 // 周一为0
                    alarm.repeatDays[dawIndex]
                }
                else -> true
            }

            // Alarms that do not match today are skipped here and never feed nextTriggerAt.
            if (!matchesToday) continue

            val scheduledTime = alarmTimeOfDay(nowCal)
            // A positive value means the time has passed; at 07:00:30, an alarm set for 07:00
            // gives 30000.
            val timeDiffAbs = nowMs - scheduledTime

            if (timeDiffAbs in -60_000..60_000) {
                LogUtils.d(TAG, "[精准检查] 闹钟#${alarm.id}(${fmtAlarmTime(alarm.hour, alarm.minute)}) 时间差=${timeDiffAbs}ms, 重复=${alarm.isRepeat}")
            }

            // A tick up to five minutes late still fires; the dedup store, keyed by alarm id and
            // scheduled time, keeps one occurrence from firing twice.
            if (timeDiffAbs in 0..300_000) {
                if (!AlarmTriggerDedupStore.isOccurrenceTriggered(applicationContext, alarm.id, scheduledTime)) {
                    LogUtils.i(TAG, "[精准检查] ✅ 触发！闹钟#${alarm.id} Δ=${(timeDiffAbs/1000)}s（容错窗口<=300s）")
                    // 记录需要触发的闹钟，但不立即触发（等遍历完所有闹钟后再执行）
                    toTriggerAlarmId = alarm.id
                    toTriggerScheduledTime = scheduledTime
                    hasTriggeredExactAlarm = true // 防止定时器和定时调度重复触发
                }
            }
            // 记录最近的预判时间
            else if (timeDiffAbs < 0 && timeDiffAbs >= -500) { // 预判：时间不到500ms
                if (nearestAlarmTime == null || scheduledTime < nearestAlarmTime) {
                    nearestAlarmTime = scheduledTime
                }
            }

            // 计算下次触发时间
            val next = if (scheduledTime > nowMs) scheduledTime else computeNextOccurrenceMillisForAlarm(alarm, nowCal)
            // This keeps the minimum over all alarms and stays null if none yields a time.
            if (next != null) nextTriggerAt = min(nextTriggerAt ?: Long.MAX_VALUE, next)
        }

        // 处理触发的闹钟：先停止检查，然后触发
        if (toTriggerAlarmId != null) {
            // 先停止检查循环，只有在没有正在处理其他闹钟时才触发
            stopPreciseTimeCheck()
            // The flag is read again because it may have changed since the check near the top.
            if (!isProcessingAlarm.get()) {
                LogUtils.i(TAG, "[精准检查] ⚡ 触发闹钟 id=$toTriggerAlarmId")
                // 直接调用内部触发逻辑
                handleAlarmTriggerUnified(toTriggerAlarmId, toTriggerScheduledTime, isFallback = false, source = "PRECISE_CHECK", nowMs)
            } else {
                LogUtils.d(TAG, "[精准检查] 闹钟已在响铃处理中，停止检查循环（不再重复触发）")
            }
            return // 触发后立即返回，不再继续调度
        }

        // 智能调度：两层调度
        // 1. 如果存在即将到达的闹钟（<= 500ms），设置预判调度
        if (nearestAlarmTime != null && !hasScheduledPreemptiveAlarm && !hasTriggeredExactAlarm) {
            // Candidates from the loop are 1 to 500 ms ahead of nowMs, so the branch below is
            // always taken for them.
            val timeUntilAlarm = (nearestAlarmTime - nowMs).coerceAtLeast(0L)
            if (timeUntilAlarm <= 500) { // 最后500ms内，使用handler回调
                LogUtils.d(TAG, "[精准检查] 预判对齐触发，延迟${timeUntilAlarm}ms")
                hasScheduledPreemptiveAlarm = true
                // The callback clears the flag so later ticks can schedule again, and rechecks
                // only if nothing has fired or is being handled.
                timeCheckHandler.postDelayed({
                    hasScheduledPreemptiveAlarm = false
                    if (!hasTriggeredExactAlarm && !isProcessingAlarm.get()) {
                        checkExactTimeAndTrigger() // 立即触发
                    }
                }, timeUntilAlarm)
                // 只在最后500ms使用handler，其他时间还是用定时器减少Handler数量
            } else {
                // 还没到500ms内，用定时器
                scheduleNextPreciseCheck(nextTriggerAt, nowMs)
            }
        } else {
            // 没有即将到达的闹钟，正常调度定时器
            scheduleNextPreciseCheck(nextTriggerAt, nowMs)
        }
        
        // 重置标志：延迟5秒后，允许后续的预判调度
        if (hasTriggeredExactAlarm) {
            // This is reached only when the flag was set in an earlier tick, because a tick that
            // finds a due alarm returns above.
            timeCheckHandler.postDelayed({
                hasTriggeredExactAlarm = false
            }, 5000) // 5秒后重置
        }
    } catch (e: Exception) {
        // On failure, the next tick is planned from the service's nextAlarmRingAt.
        LogUtils.e(TAG, "精确检查计算最近闹钟失败", e)
        // 出错时，按nextAlarmRingAt兜底调度
        scheduleNextPreciseCheck(nextAlarmRingAt, nowMs)
    }
}
