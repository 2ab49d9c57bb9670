/*
 * Runs one alarm firing. An IO block loads the alarm, fixes the occurrence time from the passed
 * value or from today's time, claims that occurrence in the dedup store, and checks the enabled
 * and repeat-day state. For rings that are not snoozed, it also logs history and increments the
 * quota count. A non-null alarm result then replaces any current ring, stores the occurrence time,
 * queues audio on the ring-playback thread and shows the fullscreen notification.
 */
package com.renvoro.alarm.service

import com.renvoro.alarm.utils.AlarmRingHistoryManager
import com.renvoro.alarm.utils.AlarmTriggerDedupStore
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 闹钟触发统一处理
 *
 * - 切 IO 协程：
 *     · 读取闹钟
 *     · claim "本档"防重击（[AlarmTriggerDedupStore.tryMarkOccurrenceTriggered]）
 *     · 校验启用 / 重复日
 *     · 记录响铃历史与响铃次数（非贪睡响铃）
 * - 校验通过后：清除交互标志、记录档期时间、启动响铃音频并显示全屏通知。
 *
 * 未能成功启动响铃时，重置处理中标志并释放响铃唤醒锁。
 */
internal suspend fun UnifiedAlarmService.handleAlarmTriggerUnified(
    alarmId: Long,
    scheduledTime: Long?,
    nowMs: Long
) {
    // Becomes true only once the audio start is queued; until then, any early return or exception
    // lets the finally block clear isProcessingAlarm and release the ring wake lock.
    var triggered = false
    // Assigned inside the IO block so the resolved occurrence time outlives it and can be stored
    // in ringingScheduledTimeMs.
    var effectiveScheduledMs = 0L
    try {
        val shouldTrigger = withContext(Dispatchers.IO) {
            val alarm = alarmRepository.getAlarmById(alarmId) ?: run {
                LogUtils.e(TAG, "未找到闹钟: $alarmId")
                // A null result from this block ends the function through the elvis return below,
                // with triggered still false.
                return@withContext null
            }

            // 计算本档计划时间：优先使用传入的有效计划时间，否则按今日时间推算
            val scheduled = scheduledTime?.takeIf { it > 0 }
                ?: computeTodayOccurrenceMillis(alarm)
            effectiveScheduledMs = scheduled

            // claim 本档：同 id + 同 scheduled 只允许 claim 成功一次
            val claimed = AlarmTriggerDedupStore.tryMarkOccurrenceTriggered(
                applicationContext, alarmId, scheduled, nowMs
            )
            // The claim comes before the enabled and repeat-day checks, so an occurrence rejected
            // there still counts as claimed.
            if (!claimed) {
                LogUtils.d(TAG, "[响铃] 防重复：闹钟#$alarmId 本档已响(scheduled=${fmt(scheduled)})，跳过")
                return@withContext null
            }

            // 仅在闹钟启用且今日生效时继续
            if (!alarm.isEnabled) {
                LogUtils.w(TAG, "[响铃] 闹钟已禁用，忽略触发: $alarmId")
                return@withContext null
            }

            if (alarm.isRepeat && !shouldTriggerAlarmToday(alarm)) {
                LogUtils.w(TAG, "[响铃] 重复闹钟今日不生效，忽略触发: $alarmId")
                return@withContext null
            }

            LogUtils.d(TAG, "[响铃] 闹钟详情: id=${alarm.id}, time=${fmtAlarmTime(alarm.hour, alarm.minute)}, " +
                "title=${alarm.title}, repeat=${alarm.isRepeat}, snooze=${alarm.snoozeDuration}min")

            // 仅针对新响铃（非贪睡后响铃）写入
            if (!alarm.isSnoozed) {
                // 1. 响铃历史
                try {
                    // Errors are swallowed so a history failure cannot stop the ring.
                    AlarmRingHistoryManager.append(applicationContext, alarm.title, alarm.hour, alarm.minute)
                } catch (_: Exception) {}
                // 2. 响铃次数统计
                try {
                    val quota = PaymentManager.getInstance(applicationContext)
                    val newCount = quota.incrementAutoTimerCount()
                    LogUtils.d(TAG, "[响铃] 闹钟响铃次数已增加，当前次数=$newCount")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "[响铃] 增加闹钟响铃次数失败", e)
                }
            }

            alarm
        } ?: return

        // A ring still going is replaced; it ends as its dismiss would (no fade, which would stop the new ring).
        if (UnifiedAlarmService.currentRingingAlarmId != null) dismissCurrentAlarm("被闹钟#$alarmId 取代", fadeOut = false)
        UnifiedAlarmService.clearAlarmInteraction(alarmId)

        // 记录档期时间
        ringingScheduledTimeMs = effectiveScheduledMs

        val shouldTriggerFinal = shouldTrigger
        // 在响铃播放线程启动音频，结束后清除处理中标志
        postToRingPlayback("startRingingAudio(id=$alarmId)") {
            try {
                startRingingAudio(shouldTriggerFinal)
            } finally {
                isProcessingAlarm.set(false)
            }
        }
        // From here, a notification failure is only logged, and the queued task rather than the
        // finally block clears isProcessingAlarm.
        triggered = true

        showFullscreenAlarmNotification(shouldTriggerFinal)

    } catch (e: Exception) {
        LogUtils.e(TAG, "触发闹钟失败", e)
    } finally {
        if (!triggered) {
            isProcessingAlarm.set(false)
            releaseRingWakeLock()
        }
    }
}
