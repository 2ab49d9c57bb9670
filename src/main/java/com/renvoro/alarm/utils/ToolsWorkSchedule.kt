/*
 * Stores a daily work rule (start, optional lunch break, end, and which weekdays are workdays) in
 * SharedPreferences and turns that rule plus a clock reading into a display snapshot. load, save
 * and computeSnapshot all pass the rule through normalizeSchedule. That step swaps a wrong-length
 * workday array for Mon–Fri and any bad time order for the whole default schedule, so later math
 * can rely on start < lunch start < lunch end < end, or start < end without lunch. computeSnapshot
 * sends non-workdays to buildRestDaySnapshot and otherwise compares seconds since midnight with
 * those boundaries to pick a Phase, counters and Chinese texts. Workdays are indexed Monday=0 to
 * Sunday=6 and persisted as a 7-bit mask.
 */
package com.renvoro.alarm.utils

import android.content.Context
import java.util.Calendar
import java.util.Locale

/**
 * 打工要过班工具：规则配置持久化 + 纯逻辑计算。
 */
object ToolsWorkSchedule {

    /**
     * The constructor does not range-check anything; only load clamps hours to 0..23 and minutes
     * to 0..59. Because workDays is an array, generated data-class equality would compare it by
     * identity, so equals and hashCode are written by hand to compare its contents.
     */
    data class Schedule(
        val startHour: Int,
        val startMinute: Int,
        val endHour: Int,
        val endMinute: Int,
        val lunchStartHour: Int,
        val lunchStartMinute: Int,
        val lunchEndHour: Int,
        val lunchEndMinute: Int,
        val lunchBreakEnabled: Boolean = true,
        /** 上班日：周一～周日(0~6) */
        val workDays: BooleanArray = defaultWorkDays()
    ) {
        /** 按内容比较上班日数组 */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Schedule) return false
            return startHour == other.startHour &&
                startMinute == other.startMinute &&
                endHour == other.endHour &&
                endMinute == other.endMinute &&
                lunchStartHour == other.lunchStartHour &&
                lunchStartMinute == other.lunchStartMinute &&
                lunchEndHour == other.lunchEndHour &&
                lunchEndMinute == other.lunchEndMinute &&
                lunchBreakEnabled == other.lunchBreakEnabled &&
                workDays.contentEquals(other.workDays)
        }

        /**
         * Mixes exactly the fields equals compares, using contentHashCode for the array, so
         * schedules that are equal by content also hash equally; a new field must be added to both
         * methods.
         */
        override fun hashCode(): Int {
            var result = startHour
            result = result * 31 + startMinute
            result = result * 31 + endHour
            result = result * 31 + endMinute
            result = result * 31 + lunchStartHour
            result = result * 31 + lunchStartMinute
            result = result * 31 + lunchEndHour
            result = result * 31 + lunchEndMinute
            result = result * 31 + lunchBreakEnabled.hashCode()
            result = result * 31 + workDays.contentHashCode()
            return result
        }
    }

    /**
     * Counters that do not apply to the current phase are 0, e.g. untilStartWorkSeconds is
     * non-zero only in BEFORE. lunchTimeText is empty whenever the lunch break is off.
     */
    data class Snapshot(
        val phase: Phase,
        val workedSeconds: Long,
        val untilStartWorkSeconds: Long,
        val untilOffWorkSeconds: Long,
        /** 非上班日或今日已下班：距下一上班日上班时刻的秒数 */
        val untilNextWorkStartSeconds: Long,
        val startTimeText: String,
        val lunchTimeText: String,
        val endTimeText: String,
        val plannedWorkDurationText: String,
        val scheduleSummaryText: String,
        val statusText: String
    )

    /**
     * REST is produced only by buildRestDaySnapshot; LUNCH only by the lunch-enabled workday
     * branch of computeSnapshot.
     */
    enum class Phase {
        BEFORE,
        WORKING,
        LUNCH,
        AFTER,
        /** 非设定上班日 */
        REST
    }

    /**
     * All keys live in one private preferences file; the workdays are stored under a single key as
     * a bit mask instead of seven booleans.
     */
    private const val PREFS_NAME = "RenvoRoAlarmPrefs"
    private const val PREF_WORK_START_HOUR = "tools_work_start_hour"
    private const val PREF_WORK_START_MINUTE = "tools_work_start_minute"
    private const val PREF_WORK_END_HOUR = "tools_work_end_hour"
    private const val PREF_WORK_END_MINUTE = "tools_work_end_minute"
    private const val PREF_LUNCH_START_HOUR = "tools_lunch_start_hour"
    private const val PREF_LUNCH_START_MINUTE = "tools_lunch_start_minute"
    private const val PREF_LUNCH_END_HOUR = "tools_lunch_end_hour"
    private const val PREF_LUNCH_END_MINUTE = "tools_lunch_end_minute"
    private const val PREF_LUNCH_BREAK_ENABLED = "tools_lunch_break_enabled"
    private const val PREF_WORK_DAYS_MASK = "tools_work_days_mask"

    /** 默认周一～周五上班 */
    fun defaultWorkDays(): BooleanArray {
        return booleanArrayOf(true, true, true, true, true, false, false)
    }

    private fun defaultWorkDaysMask(): Int = workDaysToMask(defaultWorkDays())

    /**
     * Sets bit i when day i is true. Missing indices read as false through getOrNull, and entries
     * past index 6 are ignored. Example: Mon–Fri sets bits 0–4, giving 31; Sat+Sun gives 32+64 =
     * 96.
     */
    fun workDaysToMask(workDays: BooleanArray): Int {
        var mask = 0
        for (i in 0 until 7) {
            if (workDays.getOrNull(i) == true) mask = mask or (1 shl i)
        }
        return mask
    }

    /**
     * Inverse of workDaysToMask that reads only the low 7 bits; 31 yields Monday through Friday
     * true and the weekend false.
     */
    fun maskToWorkDays(mask: Int): BooleanArray =
        BooleanArray(7) { i -> (mask and (1 shl i)) != 0 }

    val WEEKDAY_LABELS = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /** Calendar → 钟表索引 mon=0 … sun=6 */
    fun calendarDayIndex(calendar: Calendar): Int {
        // Calendar numbers days starting from Sunday, so they are remapped to put Monday at 0 and
        // Sunday at 6, matching the workDays indices; any other value falls back to Monday.
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> 0
            Calendar.TUESDAY -> 1
            Calendar.WEDNESDAY -> 2
            Calendar.THURSDAY -> 3
            Calendar.FRIDAY -> 4
            Calendar.SATURDAY -> 5
            Calendar.SUNDAY -> 6
            else -> 0
        }
    }

    fun isWorkDay(schedule: Schedule, calendar: Calendar = Calendar.getInstance()): Boolean {
        // getOrNull makes an index outside a short array count as a non-workday instead of
        // throwing.
        return schedule.workDays.getOrNull(calendarDayIndex(calendar)) == true
    }

    /** 将上班日勾选压缩为「周一至周五」「周六至周日」等简短文案 */
    fun formatWorkDaysText(workDays: BooleanArray): String {
        // filterIndexed keeps Monday-to-Sunday order, which the list comparisons below depend on.
        // Only exactly Mon–Fri or exactly Sat–Sun get range text; Mon and Wed yield "周一、周三", and
        // Mon–Sat is also joined day by day.
        val selected = WEEKDAY_LABELS.filterIndexed { i, _ -> workDays.getOrNull(i) == true }
        return when {
            selected.isEmpty() -> "未设置"
            selected.size == 7 -> "每天"
            selected == listOf("周一", "周二", "周三", "周四", "周五") -> "周一至周五"
            selected == listOf("周六", "周日") ->{
                "周六至周日"
            }
            else -> selected.joinToString("、")
        }
    }

    /**
     * This is also the fallback normalizeSchedule returns for any rule whose times are out of
     * order.
     */
    fun defaultSchedule(): Schedule = Schedule(
        startHour = 9,
        startMinute = 0,
        endHour = 18,
        endMinute = 0,
        lunchStartHour = 12,
        lunchStartMinute = 0,
        lunchEndHour = 13,
        lunchEndMinute = 0,
        lunchBreakEnabled = true,
        workDays = defaultWorkDays()
    )

    /**
     * Missing keys take the default values, and each stored time is clamped into a valid clock
     * range before normalization. A rule whose order is still wrong after clamping is replaced by
     * the defaults as a whole.
     */
    fun load(context: Context): Schedule {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defaults = defaultSchedule()
        return normalizeSchedule(
            Schedule(
                startHour = prefs.getInt(PREF_WORK_START_HOUR, defaults.startHour).coerceIn(0, 23),
                startMinute = prefs.getInt(PREF_WORK_START_MINUTE, defaults.startMinute).coerceIn(0, 59),
                endHour = prefs.getInt(PREF_WORK_END_HOUR, defaults.endHour).coerceIn(0, 23),
                endMinute = prefs.getInt(PREF_WORK_END_MINUTE, defaults.endMinute).coerceIn(0, 59),
                lunchStartHour = prefs.getInt(PREF_LUNCH_START_HOUR, defaults.lunchStartHour).coerceIn(0, 23),
                lunchStartMinute = prefs.getInt(
                    PREF_LUNCH_START_MINUTE,
                    defaults.lunchStartMinute
                ).coerceIn(0, 59),
                lunchEndHour = prefs.getInt(PREF_LUNCH_END_HOUR, defaults.lunchEndHour).coerceIn(0, 23),
                lunchEndMinute = prefs.getInt(PREF_LUNCH_END_MINUTE, defaults.lunchEndMinute).coerceIn(0, 59),
                lunchBreakEnabled = prefs.getBoolean(PREF_LUNCH_BREAK_ENABLED, defaults.lunchBreakEnabled),
                workDays = maskToWorkDays(prefs.getInt(PREF_WORK_DAYS_MASK, defaultWorkDaysMask()))
            )
        )
    }

    /**
     * Persists the normalized rule, not the argument, and returns it so the caller can detect that
     * invalid input became the default schedule; apply commits the edit asynchronously.
     */
    fun save(context: Context, schedule: Schedule): Schedule {
        val normalized = normalizeSchedule(schedule)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(PREF_WORK_START_HOUR, normalized.startHour)
            .putInt(PREF_WORK_START_MINUTE, normalized.startMinute)
            .putInt(PREF_WORK_END_HOUR, normalized.endHour)
            .putInt(PREF_WORK_END_MINUTE, normalized.endMinute)
            .putInt(PREF_LUNCH_START_HOUR, normalized.lunchStartHour)
            .putInt(PREF_LUNCH_START_MINUTE, normalized.lunchStartMinute)
            .putInt(PREF_LUNCH_END_HOUR, normalized.lunchEndHour)
            .putInt(PREF_LUNCH_END_MINUTE, normalized.lunchEndMinute)
            .putBoolean(PREF_LUNCH_BREAK_ENABLED, normalized.lunchBreakEnabled)
            .putInt(PREF_WORK_DAYS_MASK, workDaysToMask(normalized.workDays))
            .apply()
        return normalized
    }

    /**
     * Re-normalizes on every call, so a rule that was never saved can be passed in directly.
     */
    fun computeSnapshot(schedule: Schedule, calendar: Calendar = Calendar.getInstance()): Snapshot {
        val normalized = normalizeSchedule(schedule)
        if (!isWorkDay(normalized, calendar)) {
            return buildRestDaySnapshot(normalized, calendar)
        }
        val startSec = toDaySeconds(normalized.startHour, normalized.startMinute)
        val endSec = toDaySeconds(normalized.endHour, normalized.endMinute)
        // Seconds since midnight in the calendar's own time zone; milliseconds are dropped.
        val nowSec = calendar.get(Calendar.HOUR_OF_DAY) * 3600L +
                calendar.get(Calendar.MINUTE) * 60L +
                calendar.get(Calendar.SECOND)

        val startText = formatClock(normalized.startHour, normalized.startMinute)
        val endText = formatClock(normalized.endHour, normalized.endMinute)

        if (!normalized.lunchBreakEnabled) {
            val phase = when {
                nowSec < startSec -> Phase.BEFORE
                nowSec < endSec -> Phase.WORKING
                else -> Phase.AFTER
            }
            // Example: start 09:00 (32400), end 18:00 (64800), now 10:30 (37800) gives WORKING
            // with 5400 s worked and 27000 s until the end of work.
            val workedSec = when (phase) {
                Phase.BEFORE -> 0L
                Phase.WORKING -> nowSec - startSec
                else -> endSec - startSec
            }.coerceAtLeast(0L)

            val untilStartSec = when (phase) {
                Phase.BEFORE -> (startSec - nowSec).coerceAtLeast(0L)
                else -> 0L
            }
            val untilOffSec = when (phase) {
                Phase.WORKING -> (endSec - nowSec).coerceAtLeast(0L)
                else -> 0L
            }
            // The next-start countdown is computed only after today's end; before start,
            // untilStartWorkSeconds carries the countdown instead.
            val untilNextStartSec = when (phase) {
                Phase.AFTER -> computeSecondsUntilNextWorkStart(normalized, calendar)
                else -> 0L
            }

            val totalWorkSec = endSec - startSec
            val workText = formatDurationMinutes((totalWorkSec / 60).toInt())
            // Passing empty lunch text makes the summary leave out the lunch segment.
            val summaryText = buildScheduleSummaryText(normalized, startText, "", endText)
            // LUNCH and REST cannot arise in this branch, but the exhaustive when still needs
            // texts for them.
            val statusText = when (phase) {
                Phase.BEFORE -> "还未上班"
                Phase.WORKING -> "工作中"
                Phase.AFTER -> "今日已下班"
                Phase.LUNCH -> "工作中"
                Phase.REST -> "今日休息"
            }

            return Snapshot(
                phase = phase,
                workedSeconds = workedSec,
                untilStartWorkSeconds = untilStartSec,
                untilOffWorkSeconds = untilOffSec,
                untilNextWorkStartSeconds = untilNextStartSec,
                startTimeText = startText,
                lunchTimeText = "",
                endTimeText = endText,
                plannedWorkDurationText = workText,
                scheduleSummaryText = summaryText,
                statusText = statusText
            )
        }

        val lunchStartSec = toDaySeconds(normalized.lunchStartHour, normalized.lunchStartMinute)
        val lunchEndSec = toDaySeconds(normalized.lunchEndHour, normalized.lunchEndMinute)

        // The checks rely on the normalized order start < lunch start < lunch end < end. A
        // boundary instant belongs to the later phase, e.g. exactly 12:00 under the defaults is
        // LUNCH and exactly 18:00 is AFTER.
        val phase = when {
            nowSec < startSec -> Phase.BEFORE
            nowSec < lunchStartSec -> Phase.WORKING
            nowSec < lunchEndSec -> Phase.LUNCH
            nowSec < endSec -> Phase.WORKING
            else -> Phase.AFTER
        }

        // Lunch time is never counted. With the defaults at 14:30 (52200):
        // (43200−32400)+(52200−46800) = 16200 s; AFTER gives 10800+18000 = 28800 s, i.e. 8 hours.
        val workedSec = when (phase) {
            Phase.BEFORE -> 0L
            Phase.WORKING -> {
                if (nowSec < lunchStartSec) nowSec - startSec
                else (lunchStartSec - startSec) + (nowSec - lunchEndSec)
            }
            Phase.LUNCH -> lunchStartSec - startSec
            Phase.AFTER -> (lunchStartSec - startSec) + (endSec - lunchEndSec)
            Phase.REST -> 0L
        }.coerceAtLeast(0L)

        val untilStartSec = when (phase) {
            Phase.BEFORE -> (startSec - nowSec).coerceAtLeast(0L)
            else -> 0L
        }
        // During lunch the countdown to the end of work keeps running, lunch remainder included.
        val untilOffSec = when (phase) {
            Phase.WORKING, Phase.LUNCH -> (endSec - nowSec).coerceAtLeast(0L)
            else -> 0L
        }
        val untilNextStartSec = when (phase) {
            Phase.AFTER -> computeSecondsUntilNextWorkStart(normalized, calendar)
            else -> 0L
        }

        val lunchText = "${formatClock(normalized.lunchStartHour, normalized.lunchStartMinute)}-${
            formatClock(
                normalized.lunchEndHour,
                normalized.lunchEndMinute
            )
        }"
        // The planned net duration subtracts the lunch span; with the defaults, 32400−3600 = 28800
        // s = 480 minutes, shown as "8小时".
        val netWorkSec = (endSec - startSec) - (lunchEndSec - lunchStartSec)
        val workText = formatDurationMinutes((netWorkSec / 60).toInt())
        val summaryText = buildScheduleSummaryText(normalized, startText, lunchText, endText)
        val statusText = when (phase) {
            Phase.BEFORE -> "还未上班"
            Phase.WORKING -> "工作中"
            Phase.LUNCH -> "午休中"
            Phase.AFTER -> "今日已下班"
            Phase.REST -> "今日休息"
        }

        return Snapshot(
            phase = phase,
            workedSeconds = workedSec,
            untilStartWorkSeconds = untilStartSec,
            untilOffWorkSeconds = untilOffSec,
            untilNextWorkStartSeconds = untilNextStartSec,
            startTimeText = startText,
            lunchTimeText = lunchText,
            endTimeText = endText,
            plannedWorkDurationText = workText,
            scheduleSummaryText = summaryText,
            statusText = statusText
        )
    }

    private fun buildScheduleSummaryText(
        schedule: Schedule,
        startText: String,
        lunchText: String,
        endText: String
    ): String {
        // The lunch segment is added only when the break is on and lunch text was actually
        // supplied.
        return if (schedule.lunchBreakEnabled && lunchText.isNotEmpty()) {
            "上班 $startText · 午休 $lunchText · 下班 $endText"
        } else {
            "上班 $startText · 下班 $endText"
        }
    }

    fun buildWorkDaysLineText(workDays: BooleanArray): String =
        "上班日 ${formatWorkDaysText(workDays)}"

    /** 是否至少勾选了一天上班 */
    fun hasWorkDays(schedule: Schedule): Boolean = schedule.workDays.any { it }

    /**
     * 距下一个上班日 startHour:startMinute 的秒数；今日仍为上班日且未到上班时刻则算今日。
     */
    private fun computeSecondsUntilNextWorkStart(schedule: Schedule, calendar: Calendar): Long {
        // Without any workday there is no next start to find, so 0 is returned before any date is
        // probed.
        if (!hasWorkDays(schedule)) return 0L
        val todayIdx = calendarDayIndex(calendar)
        if (schedule.workDays.getOrNull(todayIdx) == true) {
            // Works on a clone so the caller's calendar is left unchanged; this moves the clone to
            // today's start time with seconds and milliseconds zeroed.
            val todayStart = (calendar.clone() as Calendar).apply {
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                set(Calendar.HOUR_OF_DAY, schedule.startHour)
                set(Calendar.MINUTE, schedule.startMinute)
            }
            if (calendar.timeInMillis < todayStart.timeInMillis) {
                return ((todayStart.timeInMillis - calendar.timeInMillis) / 1000L).coerceAtLeast(0L)
            }
        }
        // Probing starts tomorrow at the start time. Example with Mon–Fri on Friday 18:30:
        // Saturday and Sunday are skipped, Monday 09:00 matches, and the result is 5.5+48+9 hours
        // = 225000 s.
        val probe = (calendar.clone() as Calendar).apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, schedule.startHour)
            set(Calendar.MINUTE, schedule.startMinute)
            add(Calendar.DAY_OF_YEAR, 1)
        }
        // When any workday is set, a match turns up within seven probes; the trailing return of 0
        // is reached only if none matches. Integer division drops any partial second.
        repeat(366) {
            if (schedule.workDays.getOrNull(calendarDayIndex(probe)) == true) {
                return ((probe.timeInMillis - calendar.timeInMillis) / 1000L).coerceAtLeast(0L)
            }
            probe.add(Calendar.DAY_OF_YEAR, 1)
        }
        return 0L
    }

    /**
     * Takes an already-normalized schedule from computeSnapshot. All counters are 0 except the
     * countdown to the next workday start, and the status text tells a day off apart from having
     * no workdays at all.
     */
    private fun buildRestDaySnapshot(schedule: Schedule, calendar: Calendar): Snapshot {
        val startText = formatClock(schedule.startHour, schedule.startMinute)
        val endText = formatClock(schedule.endHour, schedule.endMinute)
        val lunchText = if (schedule.lunchBreakEnabled) {
            "${formatClock(schedule.lunchStartHour, schedule.lunchStartMinute)}-${
                formatClock(
                    schedule.lunchEndHour,
                    schedule.lunchEndMinute
                )
            }"
        } else {
            ""
        }
        val netWorkMinutes = netWorkMinutes(schedule)
        val untilNext = computeSecondsUntilNextWorkStart(schedule, calendar)
        return Snapshot(
            phase = Phase.REST,
            workedSeconds = 0L,
            untilStartWorkSeconds = 0L,
            untilOffWorkSeconds = 0L,
            untilNextWorkStartSeconds = untilNext,
            startTimeText = startText,
            lunchTimeText = lunchText,
            endTimeText = endText,
            plannedWorkDurationText = formatDurationMinutes(netWorkMinutes),
            scheduleSummaryText = buildScheduleSummaryText(schedule, startText, lunchText, endText),
            statusText = if (hasWorkDays(schedule)) "今日休息" else "无上班安排"
        )
    }

    /**
     * Shows each non-zero unit, so zero middle units are omitted. Examples: 3725 gives 1小时2分5秒,
     * 3605 gives 1小时5秒, 120 gives 2分钟 ("分钟" only when minutes stand alone), and 0 or a negative
     * value gives 0分钟.
     */
    fun formatDurationSeconds(totalSeconds: Long): String {
        val sec = totalSeconds.coerceAtLeast(0L)
        val hours = sec / 3600L
        val minutes = (sec % 3600L) / 60L
        val seconds = sec % 60L
        return when {
            hours > 0L && minutes > 0L && seconds > 0L -> "${hours}小时${minutes}分${seconds}秒"
            hours > 0L && minutes > 0L -> "${hours}小时${minutes}分"
            hours > 0L && seconds > 0L -> "${hours}小时${seconds}秒"
            hours > 0L -> "${hours}小时"
            minutes > 0L && seconds > 0L -> "${minutes}分${seconds}秒"
            minutes > 0L -> "${minutes}分钟"
            seconds > 0L -> "${seconds}秒"
            else -> "0分钟"
        }
    }

    /** 满一天时前缀「X天」 */
    fun formatDurationSecondsWithDays(totalSeconds: Long): String {
        // Below one day this delegates to formatDurationSeconds. Otherwise the day count prefixes
        // the remainder, e.g. 90061 gives 1天1小时1分1秒, and an exact multiple such as 86400 gives
        // just 1天.
        val sec = totalSeconds.coerceAtLeast(0L)
        val days = sec / 86400L
        if (days <= 0L) return formatDurationSeconds(sec)
        val remainder = sec % 86400L
        val hours = remainder / 3600L
        val minutes = (remainder % 3600L) / 60L
        val seconds = remainder % 60L
        val timePart = when {
            hours > 0L && minutes > 0L && seconds > 0L ->
                "${hours}小时${minutes}分${seconds}秒"
            hours > 0L && minutes > 0L ->
                "${hours}小时${minutes}分"
            hours > 0L && seconds > 0L ->
                "${hours}小时${seconds}秒"
            hours > 0L ->
                "${hours}小时"
            minutes > 0L && seconds > 0L ->
                "${minutes}分${seconds}秒"
            minutes > 0L ->
                "${minutes}分钟"
            seconds > 0L ->
                "${seconds}秒"
            else ->
                ""
        }
        val dayLabel = "${days}天"
        return if (timePart.isEmpty()) dayLabel else "$dayLabel$timePart"
    }

    /**
     * Negative input is clamped to 0. Examples: 480 gives 8小时, 75 gives 1小时15分, 0 gives 0分钟.
     */
    fun formatDurationMinutes(totalMinutes: Int): String {
        val safe = totalMinutes.coerceAtLeast(0)
        val hours = safe / 60
        val minutes = safe % 60
        return when {
            hours > 0 && minutes > 0 -> "${hours}小时${minutes}分"
            hours > 0 -> "${hours}小时"
            minutes > 0 -> "${minutes}分钟"
            else -> "0分钟"
        }
    }

    /**
     * All comparisons are strict, so equal times are invalid, e.g. a lunch end equal to the work
     * end. All times fall on one day, so a shift that crosses midnight is never valid.
     */
    fun isValidSchedule(schedule: Schedule): Boolean {
        val startSec = toDaySeconds(schedule.startHour, schedule.startMinute)
        val endSec = toDaySeconds(schedule.endHour, schedule.endMinute)
        if (!schedule.lunchBreakEnabled) {
            return startSec < endSec
        }
        val lunchStartSec = toDaySeconds(schedule.lunchStartHour, schedule.lunchStartMinute)
        val lunchEndSec = toDaySeconds(schedule.lunchEndHour, schedule.lunchEndMinute)
        return !(
            startSec >= lunchStartSec ||
                lunchStartSec >= lunchEndSec ||
                lunchEndSec >= endSec
            )
    }

    /**
     * Returns null exactly when isValidSchedule is true; otherwise it returns the message for the
     * first failing check, taken in the order shown.
     */
    fun validationMessage(schedule: Schedule): String? {
        val startSec = toDaySeconds(schedule.startHour, schedule.startMinute)
        val endSec = toDaySeconds(schedule.endHour, schedule.endMinute)
        if (!schedule.lunchBreakEnabled) {
            return when {
                startSec >= endSec -> "下班时间需晚于上班时间"
                else -> null
            }
        }
        val lunchStartSec = toDaySeconds(schedule.lunchStartHour, schedule.lunchStartMinute)
        val lunchEndSec = toDaySeconds(schedule.lunchEndHour, schedule.lunchEndMinute)
        return when {
            startSec >= endSec -> "下班时间需晚于上班时间"
            lunchStartSec <= startSec -> "午休开始需晚于上班时间"
            lunchEndSec <= lunchStartSec -> "午休结束需晚于午休开始"
            lunchEndSec >= endSec -> "午休结束需早于下班时间"
            else -> null
        }
    }

    /**
     * An invalid rule yields 0 here instead of the defaults' duration, unlike computeSnapshot,
     * which normalizes first. Example: 09:00–18:00 with 12:00–13:00 lunch gives 480.
     */
    fun netWorkMinutes(schedule: Schedule): Int {
        if (!isValidSchedule(schedule)) return 0
        val startSec = toDaySeconds(schedule.startHour, schedule.startMinute)
        val endSec = toDaySeconds(schedule.endHour, schedule.endMinute)
        if (!schedule.lunchBreakEnabled) {
            return ((endSec - startSec) / 60).toInt()
        }
        val lunchStartSec = toDaySeconds(schedule.lunchStartHour, schedule.lunchStartMinute)
        val lunchEndSec = toDaySeconds(schedule.lunchEndHour, schedule.lunchEndMinute)
        return (((endSec - startSec) - (lunchEndSec - lunchStartSec)) / 60).toInt()
    }

    /**
     * copyOf gives the result its own array, so later edits to the caller's array cannot change
     * it. A wrong-length array only resets the days, but bad time order replaces everything,
     * workdays included; e.g. start 18:00 with end 09:00 returns the default Mon–Fri 09:00–18:00
     * rule.
     */
    private fun normalizeSchedule(schedule: Schedule): Schedule {
        val workDays = if (schedule.workDays.size == 7) {
            schedule.workDays.copyOf()
        } else {
            defaultWorkDays()
        }
        val candidate = schedule.copy(workDays = workDays)
        return if (isValidSchedule(candidate)) {
            candidate
        } else {
            defaultSchedule()
        }
    }

    /**
     * Seconds since midnight as a Long because of the 3600L and 60L literals; 12:30 gives 45000.
     */
    private fun toDaySeconds(hour: Int, minute: Int): Long {
        return hour * 3600L + minute * 60L
    }

    private fun formatClock(hour: Int, minute: Int): String {
        // Zero-padded 24-hour HH:mm, e.g. 9 and 5 give "09:05"; digit shapes follow the device's
        // default locale.
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute)
    }
}
