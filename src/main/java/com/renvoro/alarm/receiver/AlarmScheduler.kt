/*
 * Computes when an alarm should next ring and registers or removes the AlarmManager broadcasts
 * that deliver it to AlarmReceiver. scheduleAlarm gets the time from calculateNextAlarmTime, which
 * hands off to specific-date, monthly or yearly helpers or uses its own daily and weekly logic. It
 * then clears old warm-up layers and registers a setAlarmClock primary and a
 * setExactAndAllowWhileIdle backup. It also adds warm-up windows and check points in the last ten
 * minutes before the ring. Every PendingIntent carries a per-alarm data URI and a request code
 * from its own range, so cancelAlarm and cancelWarmupAlarms can rebuild matching intents to remove
 * them. No state is kept between calls.
 */
package com.renvoro.alarm.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.service.AlarmReceiver
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.LogUtils
import java.util.Calendar
import org.joda.time.DateTime

/**
 * 闹钟调度器
 * 负责精确闹钟的调度和管理
 * 
 * jodatime：类库做日期时间的持续化和交互化操作
 */
class AlarmScheduler {

    /**
     * All scheduling logic lives here as static-style members, and nothing keeps state between
     * calls, so each call works only from the Alarm passed in and the current clock.
     */
    companion object {
        private const val TAG = "AlarmScheduler"

        /**
         * The primary request code is this base plus the alarm id converted to Int, and the backup
         * uses the 2000 base the same way, so alarm 5 gets 1005 and 2005.
         */
        private const val ALARM_CLOCK_REQUEST_CODE_BASE: Int = 1000
        private const val EXACT_ALLOW_IDLE_REQUEST_CODE_BASE = 2000
        /**
         * These are warm-up lead times in milliseconds before the ring: 600 000 is ten minutes,
         * 120 000 two minutes, 60 000 one minute and 30 000 thirty seconds.
         */
        private const val WARMUP_T600_MS: Long = 600_000L
        private const val WARMUP_T120_MS: Long = 120_000L
        private const val WARMUP_T60_MS: Long = 60_000L
        private const val WARMUP_T30_MS: Long = 30_000L
        /**
         * Warm-up and check-point bases sit 1000 apart from 10000 to 21000, and each gets a suffix
         * of alarmId % 500. For non-negative ids every layer therefore keeps its own code range,
         * so alarm 7 uses 10007 for the ten-minute clock layer and 11007 for its exact twin.
         */
        private const val WARMUP_RC_T600_EXACT_BASE: Int = 11000
        private const val WARMUP_RC_T120_EXACT_BASE: Int = 13000
        private const val WARMUP_RC_T60_EXACT_BASE: Int = 15000
        private const val WARMUP_RC_T30_EXACT_BASE: Int = 17000
        private const val WARMUP_RC_T600_CLOCK_BASE: Int = 10000
        private const val WARMUP_RC_T120_CLOCK_BASE: Int = 12000
        private const val WARMUP_RC_T60_CLOCK_BASE: Int = 14000
        private const val WARMUP_RC_T30_CLOCK_BASE: Int = 16000
        private const val WARMUP_RC_T10_BASE: Int = 18000
        private const val WARMUP_RC_T5_BASE: Int = 19000
        /**
         * The zero-offset check point has separate exact and clock bases because it is registered
         * both ways.
         */
        private const val WARMUP_RC_T0_EXACT_BASE: Int = 20000
        private const val WARMUP_RC_T0_CLOCK_BASE: Int = 21000

        /**
         * Per-alarm data on every intent: PendingIntents of different alarms then never match,
         * even where their request codes coincide (1000+id vs 2000+id', id%500 suffixes).
         */
        private fun alarmUri(alarmId: Long): Uri = Uri.parse("renvoro-alarm://alarm/$alarmId")

        /**
         * Returns the same value scheduleAlarm would use, or null when no future time is found,
         * and registers nothing.
         */
        fun getNextAlarmTime(alarm: Alarm): Long? {
            return calculateNextAlarmTime(alarm)
        }

        /**
         * 调度闹钟
         */
        fun scheduleAlarm(context: Context, alarm: Alarm) {
            // A disabled alarm returns before any cancellation, so whatever was registered for it
            // earlier stays until cancelAlarm is called.
            if (!alarm.isEnabled) {
                LogUtils.d(TAG, "闹钟已禁用，不进行调度: ID=${alarm.id}")
                return
            }

            // 计算下次响铃时间
            val nextAlarmTime = calculateNextAlarmTime(alarm)
            // A null time (no selected weekday, no future date, or a parse or calendar failure)
            // ends scheduling without touching existing registrations. Past this point the old
            // warm-up layers are cancelled first, because scheduleWarmupAt skips layers already in
            // the past, and a layer left from an earlier ring time could otherwise still fire.
            if (nextAlarmTime == null) {
                LogUtils.e(TAG, "计算下次闹钟时间失败: ID=${alarm.id}")
                return
            }

            // 先取消预热窗口
            cancelWarmupAlarms(context, alarm.id)

            // 创建 ALARM_CLOCK 类型的 Intent（主触发）
            val alarmClockIntent = Intent(context, AlarmReceiver::class.java).apply {
                // The primary and backup intents share this action and the alarmUri data and
                // differ only by request code, which keeps them as two PendingIntents that
                // AlarmManager tracks independently.
                action = "com.renvoro.alarm.ALARM_TIME"
                data = alarmUri(alarm.id)
                putExtra("ALARM_TYPE", "ALARM_CLOCK")
                putExtra("ALARM_ID", alarm.id)
                // SCHEDULED_TIME carries the computed ring time in epoch milliseconds so the
                // receiver can tell which occurrence fired.
                putExtra("SCHEDULED_TIME", nextAlarmTime)
                // 标记来自AlarmManager
                putExtra("FROM_ALARM_MANAGER", true)
            }
            // 使用规律的requestCode，支持FLAG_UPDATE_CURRENT更新
            val alarmClockRequestCode = ALARM_CLOCK_REQUEST_CODE_BASE + alarm.id.toInt()
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // rescheduling the same alarm refreshes SCHEDULED_TIME instead of keeping the old
            // value. FLAG_IMMUTABLE stops later fill-in intents from changing it.
            val alarmClockPendingIntent = PendingIntent.getBroadcast(
                context,
                alarmClockRequestCode,
                alarmClockIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 创建 EXACT_ALLOW_IDLE 类型的 Intent（兜底）
            val exactAllowIdleIntent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.renvoro.alarm.ALARM_TIME"
                data = alarmUri(alarm.id)
                putExtra("ALARM_TYPE", "EXACT_ALLOW_IDLE")
                putExtra("ALARM_ID", alarm.id)
                putExtra("SCHEDULED_TIME", nextAlarmTime)
                // 标记来自AlarmManager
                putExtra("FROM_ALARM_MANAGER", true)
            }
            // The 2000 base keeps this backup from replacing the 1000-based primary of the same
            // alarm.
            val exactAllowIdleRequestCode = EXACT_ALLOW_IDLE_REQUEST_CODE_BASE + alarm.id.toInt()
            val exactAllowIdlePendingIntent = PendingIntent.getBroadcast(
                context,
                exactAllowIdleRequestCode,
                exactAllowIdleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 设置闹钟
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // 主闹钟：使用ALARM_CLOCK类型（系统会以用户看得见的闹钟为主，显示闹钟图标）
            val showIntent = Intent(context, MainActivity::class.java).apply {
                // The activity PendingIntent built next uses request code 0 for every alarm, so
                // all alarms and layers share one show intent that opens MainActivity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val showPendingIntent = PendingIntent.getActivity(
                context, 0, showIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // AlarmClockInfo pairs the ring time with the intent the system opens when the user
            // taps the upcoming-alarm indicator, while the broadcast itself still goes to
            // AlarmReceiver.
            val alarmClockInfo = AlarmManager.AlarmClockInfo(nextAlarmTime, showPendingIntent)
            alarmManager.setAlarmClock(alarmClockInfo, alarmClockPendingIntent)
            LogUtils.d(TAG, "已设置 setAlarmClock（主触发）")

            // 精确闹钟兜底：EXACT_ALLOW_IDLE（可在 Doze 下精确触发），作为兜底提醒
            try {
                // This backup is registered for the same instant as the primary. If it throws, the
                // failure is only logged and the warm-up layers are still attempted.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    nextAlarmTime,
                    exactAllowIdlePendingIntent
                )
                LogUtils.d(TAG, "已设置 setExactAndAllowWhileIdle（兜底）")
            } catch (e: Exception) {
                LogUtils.w(TAG, "设置 setExactAndAllowWhileIdle 兜底失败: ${e.message}")
            }

            // 深度预热窗口（统一管理 ≤ 10 分钟内的所有层级）
            scheduleWarmupWindows(context, alarmManager, alarm.id, nextAlarmTime, showPendingIntent)

            // Hour and minute come from a Calendar in the default time zone, and the minute is not
            // zero-padded, so 7:05 is logged as 7:5.
            LogUtils.d(TAG, "成功调度闹钟: ID=${alarm.id}, 时间=${run {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = nextAlarmTime
                "${calendar.get(Calendar.HOUR_OF_DAY)}:${calendar.get(Calendar.MINUTE)}"
            }}")
        }

        /**
         * 取消闹钟
         */
        fun cancelAlarm(context: Context, alarmId: Long) {
            // These extras differ from the ones set when scheduling, but extras take no part in
            // PendingIntent matching. Action, data, component and request code alone locate the alarm
            // to cancel.
            val alarmClockIntent = Intent(context, AlarmReceiver::class.java).apply {
                // Action, data and the AlarmReceiver component must match scheduleAlarm exactly,
                // or the rebuilt PendingIntents would not match the registered ones.
                action = "com.renvoro.alarm.ALARM_TIME"
                data = alarmUri(alarmId)
                putExtra("ALARM_TYPE", "ALARM_CLOCK")
                putExtra("ALARM_ID", alarmId)
            }
            val alarmClockRequestCode = ALARM_CLOCK_REQUEST_CODE_BASE + alarmId.toInt()
            // With FLAG_UPDATE_CURRENT a PendingIntent is created when none exists, so this method
            // runs the same way whether or not the alarm was ever scheduled.
            val alarmClockPendingIntent = PendingIntent.getBroadcast(
                context,
                alarmClockRequestCode,
                alarmClockIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val exactAllowIdleIntent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.renvoro.alarm.ALARM_TIME"
                data = alarmUri(alarmId)
                putExtra("ALARM_TYPE", "EXACT_ALLOW_IDLE")
                putExtra("ALARM_ID", alarmId)
            }
            val exactAllowIdleRequestCode = EXACT_ALLOW_IDLE_REQUEST_CODE_BASE + alarmId.toInt()
            val exactAllowIdlePendingIntent = PendingIntent.getBroadcast(
                context,
                exactAllowIdleRequestCode,
                exactAllowIdleIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Both primary and backup are cancelled before the warm-up and check-point layers.
            alarmManager.cancel(alarmClockPendingIntent)
            alarmManager.cancel(exactAllowIdlePendingIntent)

            // 取消预热窗口
            cancelWarmupAlarms(context, alarmId)

            LogUtils.d(TAG, "成功取消闹钟: ID=$alarmId")
        }

        /**
         * 深度预热窗口：在 T-10'/T-2'/T-1'/T-30'' 安排 PreciseWindowStart，并在 T-10''/T-5''/T0 安排 PreciseCheckPoint
         */
        private fun scheduleWarmupWindows(
            context: Context,
            alarmManager: AlarmManager,
            alarmId: Long,
            triggerTimeMillis: Long,
            showPendingIntent: PendingIntent
        ) {
            // The clock is read once so that all four layers are judged against the same moment.
            val nowMs = System.currentTimeMillis()
            // The suffix is alarmId % 500, so ids 7 and 507 both get 7, and their PendingIntents
            // stay distinct only because alarmUri gives each a different data URI.
            val rcSuffix = (alarmId % 500).toInt()

            // 统一内部调度
            scheduleWarmupAt(nowMs, context, alarmManager, showPendingIntent, alarmId, triggerTimeMillis, triggerTimeMillis - WARMUP_T600_MS, WARMUP_RC_T600_CLOCK_BASE + rcSuffix, WARMUP_RC_T600_EXACT_BASE + rcSuffix, useAlarmClock = true, exactAllowIdle = true)
            scheduleWarmupAt(nowMs, context, alarmManager, showPendingIntent, alarmId, triggerTimeMillis, triggerTimeMillis - WARMUP_T120_MS, WARMUP_RC_T120_CLOCK_BASE + rcSuffix, WARMUP_RC_T120_EXACT_BASE + rcSuffix, useAlarmClock = false, exactAllowIdle = true)
            scheduleWarmupAt(nowMs, context, alarmManager, showPendingIntent, alarmId, triggerTimeMillis, triggerTimeMillis - WARMUP_T60_MS, WARMUP_RC_T60_CLOCK_BASE + rcSuffix, WARMUP_RC_T60_EXACT_BASE + rcSuffix, useAlarmClock = true, exactAllowIdle = true)
            scheduleWarmupAt(nowMs, context, alarmManager, showPendingIntent, alarmId, triggerTimeMillis, triggerTimeMillis - WARMUP_T30_MS, WARMUP_RC_T30_CLOCK_BASE + rcSuffix, WARMUP_RC_T30_EXACT_BASE + rcSuffix, useAlarmClock = false, exactAllowIdle = true)

            // 精确检查点
            schedulePreciseCheckPoints(context, alarmManager, alarmId, triggerTimeMillis, showPendingIntent)
        }

        /**
         * Registers one warm-up layer at atMs as up to two PendingIntents that share a single
         * intent and differ only by request code.
         */
        private fun scheduleWarmupAt(
            nowMs: Long,
            context: Context,
            alarmManager: AlarmManager,
            showPendingIntent: PendingIntent,
            alarmId: Long,
            triggerTimeMillis: Long,
            atMs: Long,
            clockRc: Int,
            exactRc: Int,
            useAlarmClock: Boolean,
            exactAllowIdle: Boolean
        ) {
            // A layer at or before now is dropped silently, so scheduling close to the ring leaves
            // only the later layers.
            if (atMs <= nowMs) return
            val intent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.renvoro.alarm.PRECISE_WINDOW_START"
                data = alarmUri(alarmId)
                putExtra("SCHEDULED_AT", atMs)
                putExtra("ALARM_ID", alarmId)
                // TARGET_ALARM_TIME ties this early wake-up to the ring it comes before, and
                // SCHEDULED_AT records when this layer was due.
                putExtra("TARGET_ALARM_TIME", triggerTimeMillis)
            }
            if (useAlarmClock) {
                val pi = PendingIntent.getBroadcast(context, clockRc, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // This AlarmClockInfo shows atMs, not the ring time. An exception from
                // setAlarmClock here is not caught and leaves scheduleAlarm, while the exact
                // branch below catches and logs its own.
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(atMs, showPendingIntent), pi)
            }
            if (exactAllowIdle) {
                try {
                    val epi = PendingIntent.getBroadcast(context, exactRc, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, epi)
                } catch (e: Exception) {
                    LogUtils.w(TAG, "预热窗口 IdleExact 设置失败: ${e.message}")
                }
            }
        }

        /**
         * Registers exact check points ten seconds, five seconds and zero before the ring, all
         * with the PRECISE_CHECK_POINT action.
         */
        private fun schedulePreciseCheckPoints(
            context: Context,
            alarmManager: AlarmManager,
            alarmId: Long,
            triggerTimeMillis: Long,
            showPendingIntent: PendingIntent
        ) {
            val nowMs = System.currentTimeMillis()
            val rcSuffix = (alarmId % 500).toInt()
            // The offsets are milliseconds despite the lambda's name, so a ring at 08:00:00 gives
            // points at 07:59:50, 07:59:55 and 08:00:00.
            val points = listOf(10_000L, 5_000L, 0L) // 10秒/5秒/到时

            points.forEach { offsetSeconds ->
                val checkTime = triggerTimeMillis - offsetSeconds
                // Only points still in the future are registered, so scheduling at 07:59:56 for an
                // 08:00:00 ring leaves only the zero-offset point.
                if (checkTime > nowMs) {
                    val checkIntent = Intent(context, AlarmReceiver::class.java).apply {
                        action = "com.renvoro.alarm.PRECISE_CHECK_POINT"
                        data = alarmUri(alarmId)
                        putExtra("TARGET_ALARM_TIME", triggerTimeMillis)
                        putExtra("ALARM_ID", alarmId)
                        putExtra("CHECK_TIME", checkTime)
                    }

                    // 用 exact 精确触发（采用分层 requestCode，避免覆盖）
                    val exactRcBase = when (offsetSeconds) {
                        // Each offset maps to its own base so the three points never replace one
                        // another, and the else branch is reached only by the zero offset.
                        10_000L -> WARMUP_RC_T10_BASE
                        5_000L -> WARMUP_RC_T5_BASE
                        else -> WARMUP_RC_T0_EXACT_BASE
                    }
                    val exactRc = exactRcBase + rcSuffix
                    try {
                        val epi = PendingIntent.getBroadcast(context, exactRc, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, checkTime, epi)
                    } catch (e: Exception) {
                        // Dividing by 1000 makes the log show seconds, as in T-10s.
                        LogUtils.w(TAG, "设置 T-${offsetSeconds/1000}s 精确检查点失败: ${e.message}")
                    }

                    // T-0额外用 AlarmClock 冗余，尝试系统更高优等级触发
                    if (offsetSeconds == 0L) {
                        val clockRc = WARMUP_RC_T0_CLOCK_BASE + rcSuffix
                        try {
                            val cpi = PendingIntent.getBroadcast(context, clockRc, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(checkTime, showPendingIntent), cpi)
                        } catch (e: Exception) {
                            LogUtils.w(TAG, "设置 T-0 AlarmClock 精确检查点失败: ${e.message}")
                        }
                    }
                }
            }
        }

        /**
         * Looks up every warm-up and check-point PendingIntent the scheduler can create for this
         * alarm and cancels those that exist.
         */
        private fun cancelWarmupAlarms(context: Context, alarmId: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val rcSuffix = (alarmId % 500).toInt()
            // The list includes clock codes for the two-minute and thirty-second layers, which
            // scheduleWarmupAt never creates, so FLAG_NO_CREATE returns null for them and they are
            // skipped.
            val requestCodes = listOf(
                WARMUP_RC_T600_CLOCK_BASE + rcSuffix,
                WARMUP_RC_T600_EXACT_BASE + rcSuffix,
                WARMUP_RC_T120_CLOCK_BASE + rcSuffix,
                WARMUP_RC_T120_EXACT_BASE + rcSuffix,
                WARMUP_RC_T60_CLOCK_BASE + rcSuffix,
                WARMUP_RC_T60_EXACT_BASE + rcSuffix,
                WARMUP_RC_T30_CLOCK_BASE + rcSuffix,
                WARMUP_RC_T30_EXACT_BASE + rcSuffix
            )
            requestCodes.forEach { rc ->
                val intent = Intent(context, AlarmReceiver::class.java).apply {
                    action = "com.renvoro.alarm.PRECISE_WINDOW_START"
                    data = alarmUri(alarmId)
                }
                // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none
                // matches, so only layers that were actually scheduled get cancelled. Matching
                // uses action, data, component and request code but ignores extras, so this bare intent
                // finds the ones built with extras.
                val pi = PendingIntent.getBroadcast(context, rc, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                if (pi != null) {
                    alarmManager.cancel(pi)
                }
            }
            // 精确检查点
            val cpIntent = Intent(context, AlarmReceiver::class.java).apply {
                action = "com.renvoro.alarm.PRECISE_CHECK_POINT"
                data = alarmUri(alarmId)
            }
            val cps = listOf(
                WARMUP_RC_T10_BASE,
                WARMUP_RC_T5_BASE,
                WARMUP_RC_T0_EXACT_BASE,
                WARMUP_RC_T0_CLOCK_BASE
            )
            // The zero-offset point is looked up under both its exact base and its clock base.
            cps.forEach { base ->
                val pi = PendingIntent.getBroadcast(context, base + rcSuffix, cpIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                if (pi != null) {
                    alarmManager.cancel(pi)
                }
            }
        }

        /**
         * 计算下次闹钟时间
         */
        private fun calculateNextAlarmTime(alarm: Alarm): Long? {
            // Specific-date, monthly and yearly modes return from their own helpers and never
            // reach the weekday logic below.
            if (alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE) {
                return computeNextSpecificDateAlarm(alarm)
            }
            if (alarm.repeatMode == Alarm.REPEAT_MODE_MONTHLY) {
                return computeNextMonthlyAlarm(alarm)
            }
            if (alarm.repeatMode == Alarm.REPEAT_MODE_YEARLY) {
                return computeNextYearlyAlarm(alarm)
            }

            try {
                // now is cloned so the candidate can move forward while the comparison base stays
                // fixed.
                val now = Calendar.getInstance()
                val nextAlarm = now.clone() as Calendar

                // 设置闹钟时间
                nextAlarm.set(Calendar.HOUR_OF_DAY, alarm.hour)
                nextAlarm.set(Calendar.MINUTE, alarm.minute)
                nextAlarm.set(Calendar.SECOND, 0)
                nextAlarm.set(Calendar.MILLISECOND, 0)

                // 如果不是重复闹钟，直接返回时间（如果时间已过则设为明天）
                if (!alarm.isRepeat) {
                    // For a non-repeating 08:00 alarm computed at 09:30, the time is past, so one
                    // day is added and tomorrow 08:00 is returned. A time exactly equal to now
                    // also counts as past.
                    if (nextAlarm.timeInMillis <= now.timeInMillis) {
                        nextAlarm.add(Calendar.DAY_OF_MONTH, 1)
                    }
                    return nextAlarm.timeInMillis
                }

                // 处理重复闹钟（包含下周同一天）
                var daysToAdd = 0
                // Eight passes check today plus the next seven days, so a selected weekday whose
                // time has already passed today is found again one week later.
                while (daysToAdd < 8) {
                    if (daysToAdd > 0) {
                        nextAlarm.add(Calendar.DAY_OF_MONTH, 1)
                    }

                    val dayOfWeek = nextAlarm.get(Calendar.DAY_OF_WEEK)
                    // Calendar numbers Sunday 1 to Saturday 7, and the formula maps Monday 2 to 0,
                    // Saturday 7 to 5 and Sunday 1 to 6, matching repeatDays indexed from Monday.
                    val dayIndex = (dayOfWeek + 5) % 7 // 转换为0-6（周一到周日）

                    // 检查这一天是否设置了闹钟
                    val isDaySet = dayIndex >= 0 && dayIndex < alarm.repeatDays.size && alarm.repeatDays[dayIndex]

                    // 检查时间是否在现在之后
                    val isFutureTime = nextAlarm.timeInMillis > now.timeInMillis

                    // The first day that is both selected and after now wins. If no index within
                    // repeatDays is true, the loop ends and the method returns null.
                    if (isDaySet && isFutureTime) {
                        return nextAlarm.timeInMillis
                    }

                    daysToAdd++
                }
            } catch (e: Exception) {
                // Any exception during the calculation is logged and becomes null, which
                // scheduleAlarm treats as nothing to schedule.
                LogUtils.e(TAG, "计算下次闹钟时间失败", e)
                return null
            }

            return null
        }

        // ==================== 指定日期闹钟工具 ====================
        private fun computeNextSpecificDateAlarm(alarm: Alarm): Long? {
            // Candidates from every entry are gathered and the earliest future one is returned,
            // while entries that fail to parse or convert are skipped rather than failing the
            // whole alarm.
            return try {
                if (alarm.specificDates.isEmpty()) return null
                val nowMs = System.currentTimeMillis()
                val nowDt = DateTime(nowMs)
                LogUtils.d(TAG, "computeNextSpecificDateAlarm id=${alarm.id} nowMs=$nowMs dates=${alarm.specificDates} calendarType=${alarm.calendarType}")
                val candidates = mutableListOf<Long>()
                
                // Lunar entries are turned into solar DateTime values through ChineseDateUtils. A
                // year-less entry defaults to the lunarYear that solar2Lunar reports for now, not
                // to nowDt.year.
                if (alarm.calendarType == Alarm.CALENDAR_LUNAR) {
                    // 农历指定日期闹钟
                    // 获取当前农历年
                    val currentLunarYear = ChineseDateUtils.solar2Lunar(nowDt).lunarYear
                    
                    // 遍历每个日期，找到最近的一个未来日期
                    for (dateStr in alarm.specificDates) {
                        // Each entry becomes a year-or-null, month and day triple, and an
                        // unparseable entry is skipped.
                        val parsed = parseSpecificDate(dateStr) ?: continue
                        val (y, m, d) = parsed
                        // 如果日期中没有年份，使用当前农历年
                        val actualYear = y ?: currentLunarYear
                        
                        // 使用ChineseDateUtils将农历日期转换为公历日期
                        val dtSolar = ChineseDateUtils.findSolarDateByLunar(actualYear, m, d) ?: continue
                        
                        // 设置为闹钟的时分
                        var candidate = dtSolar.withTime(alarm.hour, alarm.minute, 0, 0)
                        // 无年份且今年已过：顺延到下一农历年
                        if (y == null && candidate.millis <= nowMs) {
                            // A year-less lunar date that has already passed is tried once in the
                            // next lunar year, and the entry is dropped if that conversion returns
                            // null. Entries with an explicit year are never moved.
                            candidate = ChineseDateUtils.findSolarDateByLunar(actualYear + 1, m, d)
                                ?.withTime(alarm.hour, alarm.minute, 0, 0) ?: continue
                        }
                        
                        // 只添加未来的日期
                        if (candidate.millis > nowMs) {
                            // Past candidates are never added, so an explicit-year date that has
                            // already gone contributes nothing.
                            candidates.add(candidate.millis)
                        }
                    }
                } else {
                    // 公历指定日期闹钟
                    val currentYear = nowDt.year
                    for (dateStr in alarm.specificDates) {
                        val parsed = parseSpecificDate(dateStr) ?: continue
                        val (y, m, d) = parsed
                        val year = y ?: currentYear
                        // Joda throws for a day the month lacks, such as 02-30, or 02-29 outside a
                        // leap year, and the catch turns that into null.
                        var dt = try {
                            DateTime(year, m, d, alarm.hour, alarm.minute)
                        } catch (e: Exception) { null }
                        // 无年份且今年已过（或今年无此日，如 2-29）：顺延到下一年
                        if (y == null && (dt == null || dt.millis <= nowMs)) {
                            // A year-less date that is past or invalid this year gets one retry
                            // next year, so 02-29 is dropped when neither this year nor the next
                            // is a leap year.
                            dt = try { DateTime(year + 1, m, d, alarm.hour, alarm.minute) } catch (e: Exception) { null }
                        }
                        if (dt == null) continue
                        if (dt.millis > nowMs) candidates.add(dt.millis)
                    }
                }
                
                // The smallest candidate is the nearest future ring, and an empty list gives null.
                val result = if (candidates.isEmpty()) null else candidates.minOrNull()
                LogUtils.d(TAG, "computeNextSpecificDateAlarm id=${alarm.id} candidates=$candidates result=$result")
                result
            } catch (e: Exception) {
                // Any exception, including one thrown by ChineseDateUtils, is logged and ends in
                // null.
                LogUtils.e(TAG, "计算指定日期闹钟失败", e)
                null
            }
        }

        /**
         * 解析指定日期字符串（yyyy-MM-dd 或 MM-dd）
         */
        private fun parseSpecificDate(dateStr: String): Triple<Int?, Int, Int>? {
            // The last two dash-separated parts are month and day, so "03-08" gives null, 3, 8.
            // With three or more parts the first is read as the year, and a non-numeric year
            // becomes null, which makes the date year-less.
            val parts = dateStr.split("-")
            if (parts.size < 2) return null
            
            val month = parts[parts.size - 2].toIntOrNull() ?: return null
            val day = parts.last().toIntOrNull() ?: return null
            
            // Only ranges are checked here. Whether the day exists in that month is settled later,
            // when the callers build the date.
            if (month !in 1..12 || day !in 1..31) return null
            
            // 如果有3个部分，第一个是年份；否则年份为null（使用当前年）
            val year = if (parts.size >= 3) {
                parts[0].toIntOrNull()
            } else {
                null
            }
            
            return Triple(year, month, day)
        }

        private fun computeNextMonthlyAlarm(alarm: Alarm): Long? {
            return try {
                val dayOfMonth = alarm.repeatMonthlyDay
                // A zero or negative day means no monthly time. Days above 31 pass this check, but
                // no month fits them, so the loop ends in null.
                if (dayOfMonth <= 0) return null
                val nowDt = DateTime.now()
                // Offsets 0 to 12 try this month and the next twelve. Only the year and month of
                // base are used, so plusMonths adjusting the day has no effect.
                for (offset in 0..12) {
                    val base = nowDt.plusMonths(offset)
                    val maxDay = base.dayOfMonth().maximumValue
                    // Months shorter than the target day are skipped, not clamped, so a day-31
                    // alarm checked in mid-April skips April and returns May 31.
                    if (dayOfMonth > maxDay) continue
                    val dt = DateTime(base.year, base.monthOfYear, dayOfMonth, alarm.hour, alarm.minute)
                    // The current month counts only while its date and time are still ahead of
                    // now.
                    if (dt.millis > nowDt.millis) return dt.millis
                }
                null
            } catch (e: Exception) {
                LogUtils.e(TAG, "计算每月闹钟失败", e)
                null
            }
        }

        private fun computeNextYearlyAlarm(alarm: Alarm): Long? {
            return try {
                val month = alarm.repeatYearlyMonth
                val day = alarm.repeatYearlyDay
                // Month or day out of range gives null without any search.
                if (month !in 1..12 || day !in 1..31) return null
                val nowDt = DateTime.now()
                // Six consecutive years are searched, and a 02-29 alarm skips each year whose
                // February maximum is 28, returning the first leap-year date inside the window.
                for (offset in 0..5) {
                    val year = nowDt.year + offset
                    // Month length is read from the first of that month, which exists for every
                    // valid month.
                    val maxDayInMonth = DateTime(year, month, 1, 0, 0).dayOfMonth().maximumValue
                    if (day > maxDayInMonth) continue
                    val dt = DateTime(year, month, day, alarm.hour, alarm.minute)
                    // The first year whose date and time fall after now wins, so this year counts
                    // only if the date has not yet passed.
                    if (dt.millis > nowDt.millis) return dt.millis
                }
                null
            } catch (e: Exception) {
                // Exceptions are logged and turned into null, as in the other helpers.
                LogUtils.e(TAG, "计算每年闹钟失败", e)
                null
            }
        }
    }
}
