/*
 * Decides whether the precise check loop should run for the next ring time, then starts or reuses
 * it. It may recalculate the target first and stops checking when there is none. A ring beyond the
 * 600-second warm-up window is deferred unless forced; otherwise a wake lock is taken. A healthy
 * loop on the same target is kept. Otherwise the old loop stops, a new generation comes from the
 * shared counter, and the per-run state is recorded before the loop thread starts.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.LogUtils

/**
 * 启动精确时间检查。
 *
 * @param skipRecalc 若已在调用方显式重算过闹钟，则跳过重复重算。
 * @param forceStart 是否忽略预热窗口规则，直接启动精检
 */
internal suspend fun startPreciseTimeCheck(
    service: UnifiedAlarmService,
    skipRecalc: Boolean = false,
    forceStart: Boolean = false
) {
        try {
            if (!skipRecalc) {
                service.recalcNextAlarmRingAtAndText() // 开启精检前，重算下次响铃时间
            }
            val target = service.nextAlarmRingAt
            if (target == null || target <= 0L) {
                // 无目标则终止精检
                service.stopPreciseTimeCheck(true)
                return
            }
            val now = System.currentTimeMillis()
            val timeUntil = target - now
            // 预热窗口：距离响铃超过 600 秒时不启动精检，等待 AlarmClock 唤醒
            if (!forceStart && timeUntil > 600000L) {
                LogUtils.d(
                    service.TAG,
                    "距离响铃还有${service.formatTimeWithUnits(timeUntil / 1000)}，超过600秒，等待预热窗口 AlarmClock 唤醒"
                )
                // 清理状态与线程循环，避免遗留运行
                service.isPreciseTimeCheckRunning = false
                service.activePreciseCheckGeneration = 0L
                service.stopPreciseCheckThreadLoop()
                return
            }
            // This comes before the reuse check, so a reused loop still gets its wake lock
            // renewed.
            service.acquireWakeLockForWarmup(timeUntil)
            // 心跳停滞视为循环已失效，需要重启
            val isLoopStale = service.isPreciseCheckHeartbeatStale(now)
            // 仅同目标现役循环且心跳健康时直接复用；心跳过期一律强制重启
            if (service.isPreciseTimeCheckRunning && target == service.lastPreciseStartTargetTime
                && service.activePreciseCheckGeneration > 0L && !isLoopStale) {
                LogUtils.d(service.TAG, "[精确检查] 同目标循环健康，复用现役循环并续期 WakeLock")
                return
            }
            if (isLoopStale) {
                LogUtils.w(
                    service.TAG,
                    "[精确检查] 心跳已停滞 ${(now - service.lastPreciseCheckHeartbeatMs) / 1000}s，判定循环已死，强制重启"
                )
            }
            if (service.isPreciseTimeCheckRunning) {
                // 目标不同或循环失效，先停止旧循环
                service.stopPreciseTimeCheck(false)
            }
            // Raising the shared counter makes any older runnable see a mismatched generation and
            // exit on its next tick.
            val gen = service.preciseCheckGeneration.incrementAndGet()
            // 记录代龄、目标、启动时间与心跳
            service.activePreciseCheckGeneration = gen
            service.lastPreciseStartTargetTime = target
            service.lastPreciseStartAtMs = now
            // The heartbeat starts at now, so the new loop is not judged stale before its first
            // tick.
            service.lastPreciseCheckHeartbeatMs = now
            service.isPreciseTimeCheckRunning = true
            LogUtils.d(
                service.TAG,
                "启动精确时间检查，目标=${service.fmt(target)}，距响铃${service.formatTimeWithUnits((timeUntil / 1000).coerceAtLeast(0L))}，generation=$gen"
            )
            // 立即在主线程执行一次精确检查，再启动专属线程循环
            // Posted before the thread loop starts, so the first check need not wait a tick.
            service.timeCheckHandler.post { service.checkExactTimeAndTrigger() }
            service.startPreciseCheckThreadLoop(gen)
        } catch (e: Exception) {
            LogUtils.e(service.TAG, "启动精确时间检查失败", e)
        }
    }
