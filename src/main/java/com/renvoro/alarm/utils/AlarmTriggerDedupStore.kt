/*
 * Records alarm occurrences that were already handled in a SharedPreferences file, with one key
 * per alarmId and scheduled time whose value is the handling timestamp. tryMarkOccurrenceTriggered
 * is the check-and-set, isOccurrenceTriggered only reads, and markOccurrenceTriggered overwrites
 * without checking. pruneExpired and clearRingableOccurrences split the keys at scheduled time
 * plus five minutes: the first removes older keys and the second removes the rest. All access
 * holds one in-process lock.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 去重策略：按 alarmId + scheduledTime（目标响铃时间戳）标记「已处理」。
 * 同一次到点（同一 scheduledTime）只处理一次。
 */
object AlarmTriggerDedupStore {
    private const val TAG = "AlarmTriggerDedup"
    private const val PREFS_NAME = "alarm_trigger_dedup"
    private val lock = Any()

    /**
     * 同一 alarm 同一目标时间是否已处理过（用于开头查询判断）
     */
    fun isOccurrenceTriggered(context: Context, alarmId: Long, scheduledTimeMs: Long): Boolean {
        // Non-positive ids or times are never stored, so they always read as not handled.
        if (alarmId <= 0L || scheduledTimeMs <= 0L) return false
        synchronized(lock) {
            return prefs(context).contains(key(alarmId, scheduledTimeMs))
        }
    }

    /**
     * 原子判定并标记【同一 alarmId+scheduledTime】只处理一次。
     */
    fun tryMarkOccurrenceTriggered(
        context: Context,
        alarmId: Long,
        scheduledTimeMs: Long,
        triggeredAtMs: Long = System.currentTimeMillis()
    ): Boolean {
        // Invalid input returns true, letting the caller go ahead without a dedup record.
        if (alarmId <= 0L || scheduledTimeMs <= 0L) return true
        synchronized(lock) {
            val key = key(alarmId, scheduledTimeMs)
            val p = prefs(context)
            if (p.contains(key)) return false
            // commit() writes synchronously inside the lock, so a later caller in this process
            // sees the key: the first caller gets true and every later one gets false.
            p.edit().putLong(key, triggeredAtMs).commit()
            return true
        }
    }

    /**
     * 标记该次到点已处理（可重复调用，幂等）
     */
    fun markOccurrenceTriggered(
        context: Context,
        alarmId: Long,
        scheduledTimeMs: Long,
        triggeredAtMs: Long = System.currentTimeMillis()
    ) {
        if (alarmId <= 0L || scheduledTimeMs <= 0L) return
        synchronized(lock) {
            prefs(context).edit()
                .putLong(key(alarmId, scheduledTimeMs), triggeredAtMs)
                .apply()
        }
    }

    fun pruneExpired(context: Context) {
        val now = System.currentTimeMillis()
        val ttlMillis = 5 * 60 * 1000L
        synchronized(lock) {
            val p = prefs(context)
            val editor = p.edit()
            var removed = 0
            for ((key, _) in p.all) {
                val scheduled = parseScheduledTimeMs(key) ?: continue
                // 目标时间超过 5 分钟窗口即视为过期
                if (scheduled + ttlMillis < now) {
                    editor.remove(key)
                    removed++
                }
            }
            if (removed > 0) {
                editor.apply()
                LogUtils.d(TAG, "已清理过期去重记录 $removed 条")
            }
        }
    }

    /**
     * 系统时间变更后，只清理仍可能触发的“未来窗口”记录，保留历史记录。
     */
    fun clearRingableOccurrences(context: Context, nowMs: Long = System.currentTimeMillis()) {
        val ttlMillis = 5 * 60 * 1000L
        synchronized(lock) {
            val p = prefs(context)
            val editor = p.edit()
            var removed = 0
            for ((key, _) in p.all) {
                val scheduled = parseScheduledTimeMs(key) ?: continue
                // This is the exact complement of pruneExpired: keys whose scheduled time plus
                // five minutes is still at or after nowMs are dropped, so those occurrences can
                // ring again.
                if (scheduled + ttlMillis >= nowMs) {
                    editor.remove(key)
                    removed++
                }
            }
            if (removed > 0) {
                editor.apply()
                LogUtils.d(TAG, "系统时间变更：已清理仍可响铃去重记录 $removed 条")
            }
        }
    }

    private fun parseScheduledTimeMs(key: String): Long? {
        val idx = key.indexOf('_')
        // Key "42_600000" yields 600000. Keys with no underscore, with nothing after it, or with a
        // non-numeric suffix are skipped.
        if (idx < 0 || idx >= key.length - 1) return null
        return key.substring(idx + 1).toLongOrNull()
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun key(alarmId: Long, scheduledTimeMs: Long): String = "${alarmId}_${scheduledTimeMs}"
}
