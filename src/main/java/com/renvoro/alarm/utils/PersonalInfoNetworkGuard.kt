/*
 * All state is process-wide. tryAcquire reads the per-key times and the global mark list.
 * markTransmitted writes them and persists them to SharedPreferences, and
 * restoreGlobalLastFromDisk reloads them. Restore has to run before the first tryAcquire of a cold
 * start, or early requests see empty history. The global list is guarded by its own monitor and
 * pruned on every read; per-key times live in concurrent maps.
 */
package com.renvoro.alarm.utils

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 个人信息类网络请求的节流器（上报/拉取用户数据、查询激活与付款信息等）。
 *
 * - 同一 key 在层级间隔内只放行一次（以最近一次放行或最近一次成功传输为准）；
 * - 全局窗口内成功传输次数达到上限时进入受限状态，所有 key 一律拒绝，直到窗口滑过；
 * - 每次成功传输由 [markTransmitted] 记录，并写入磁盘，冷启动时由 [restoreGlobalLastFromDisk] 恢复，
 *   因此进程重启不会绕过节流；
 * - 启动时的合并拉取（get_user_data）每进程只由一个调用方执行。
 */
object PersonalInfoNetworkGuard {
    private const val TAG = "PersonalInfoNetworkGuard"
    private const val PREF_NAME = "personal_info_network_guard"
    private const val KEY_GLOBAL_MARKS = "global_marks"
    private const val KEY_PREFIX_LAST = "last_"

    /** 启动合并拉取成功后标记的 key */
    private const val LAUNCH_DATA_SYNC_KEY = "get_user_data_launch"

    /** 全局窗口与上限：10 分钟内最多 30 次个人信息传输 */
    private const val GLOBAL_WINDOW_MS = 10 * 60 * 1000L
    private const val GLOBAL_MAX_TRANSMISSIONS = 30

    /** 请求层级及同一 key 的最小间隔 */
    enum class Tier(val minIntervalMs: Long) {
        /** 启动/界面展示触发的请求：同一 key 60 秒内只放行一次 */
        APP_LAUNCH(60 * 1000L)
    }

    /**
     * The last time each key was let through; kept in memory only and never written to disk.
     */
    private val lastAcquired = ConcurrentHashMap<String, Long>()
    private val lastTransmitted = ConcurrentHashMap<String, Long>()
    /**
     * Times of successful transmissions; a plain list, so every access holds its monitor.
     */
    private val globalMarks = ArrayList<Long>()
    /**
     * Set by the first winning tryAcquireLaunchDataSync and never reset here, so that path grants
     * the launch fetch once per process even if it fails.
     */
    private val launchDataSyncStarted = AtomicBoolean(false)
    @Volatile
    private var launchDataSyncDone = false

    /** 全局窗口内的传输次数已达上限 */
    fun isRestricted(): Boolean = synchronized(globalMarks) {
        pruneGlobalMarks(System.currentTimeMillis())
        globalMarks.size >= GLOBAL_MAX_TRANSMISSIONS
    }

    /**
     * 申请一次请求机会：受限或同一 key 仍在间隔内时返回 false；放行时记下时间。
     */
    fun tryAcquire(key: String, tier: Tier): Boolean {
        val now = System.currentTimeMillis()
        if (isRestricted()) {
            LogUtils.d(TAG, "全局受限，拒绝: $key")
            return false
        }
        synchronized(lastAcquired) {
            // The later of the last grant and the last success counts, so a success restored from
            // disk also throttles the key.
            val last = maxOf(lastAcquired[key] ?: 0L, lastTransmitted[key] ?: 0L)
            // A mark in the future (clock set back) does not block forever.
            if (last in (now - tier.minIntervalMs + 1)..now) {
                LogUtils.d(TAG, "节流中，拒绝: $key")
                return false
            }
            // The grant time is recorded before the request runs, so a request that later fails
            // still uses up the interval.
            lastAcquired[key] = now
        }
        return true
    }

    /** 记录一次成功的个人信息传输，并写入磁盘 */
    fun markTransmitted(context: Context, key: String) {
        val now = System.currentTimeMillis()
        lastTransmitted[key] = now
        if (key == LAUNCH_DATA_SYNC_KEY) launchDataSyncDone = true
        // The mark string is built under the lock so the snapshot written to disk is consistent;
        // the disk write itself happens outside the lock.
        val marks = synchronized(globalMarks) {
            globalMarks.add(now)
            pruneGlobalMarks(now)
            globalMarks.joinToString(",")
        }
        try {
            // apply writes asynchronously, so the in-memory state is updated before the
            // preferences reach disk.
            context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_GLOBAL_MARKS, marks)
                .putLong(KEY_PREFIX_LAST + key, now)
                .apply()
        } catch (e: Exception) {
            LogUtils.e(TAG, "保存传输记录失败: ${e.message}")
        }
    }

    /** 本进程的启动合并拉取是否已成功完成 */
    fun isLaunchDataSyncDone(): Boolean = launchDataSyncDone

    /** 每进程只放行一个启动合并拉取；受限时不放行 */
    fun tryAcquireLaunchDataSync(): Boolean {
        if (isRestricted()) return false
        // compareAndSet lets exactly one caller win even under concurrent calls; every later
        // caller gets false, even after the winner has finished.
        return launchDataSyncStarted.compareAndSet(false, true)
    }

    /** 冷启动时从磁盘恢复全局传输记录与各 key 的最近传输时间 */
    fun restoreGlobalLastFromDisk(context: Context) {
        try {
            val sp = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // A missing value gives an empty list and unparseable entries are dropped, e.g.
            // "1,x,3" restores 1 and 3.
            val stored = sp.getString(KEY_GLOBAL_MARKS, null)
                ?.split(',')
                ?.mapNotNull { it.trim().toLongOrNull() }
                .orEmpty()
            synchronized(globalMarks) {
                globalMarks.clear()
                globalMarks.addAll(stored)
                pruneGlobalMarks(now)
            }
            // Only Long values under the last_ prefix count, and a stored time replaces the
            // in-memory one only when it is later.
            for ((k, v) in sp.all) {
                if (k.startsWith(KEY_PREFIX_LAST) && v is Long) {
                    val key = k.removePrefix(KEY_PREFIX_LAST)
                    if (v > (lastTransmitted[key] ?: 0L)) lastTransmitted[key] = v
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复传输记录失败: ${e.message}")
        }
    }

    /** 去掉窗口外（或时间晚于现在）的记录；调用方持有 globalMarks 锁 */
    private fun pruneGlobalMarks(now: Long) {
        // Marks at or before now minus ten minutes are removed, and so are marks after now; e.g.
        // at now = 600000, a mark of 0 is removed and a mark of 1 is kept.
        globalMarks.removeAll { it <= now - GLOBAL_WINDOW_MS || it > now }
    }
}
