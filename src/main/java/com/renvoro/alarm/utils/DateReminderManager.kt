/*
 * Keeps date reminders as a single JSON list in private SharedPreferences and works out how many
 * days remain until each one's next date. Each add, delete or update reads the whole stored list,
 * changes it in memory and writes the whole list back through saveReminders.
 * calculateDaysToReminder sends a reminder down a solar path or a lunar path. Both paths measure
 * whole days from the start of today, and the lunar path converts dates through ChineseDateUtils.
 * getSortedReminders combines loading and day counting to order the list.
 */
package com.renvoro.alarm.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvoro.alarm.data.DateReminder
import org.joda.time.DateTime
import org.joda.time.Days
import java.lang.reflect.Type

/**
 * 日期提醒管理器
 * 处理日期提醒的存储、查询和计算
 */
object DateReminderManager {
    
    private const val PREFS_NAME = "date_reminder_prefs"
    private const val KEY_REMINDERS = "reminders"
    /**
     * One Gson instance serializes the whole list for every save and load.
     */
    private val gson = Gson()
    
    /**
     * 保存提醒列表
     */
    fun saveReminders(context: Context, reminders: List<DateReminder>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = gson.toJson(reminders)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getReminders call made right after sees the new list.
        prefs.edit().putString(KEY_REMINDERS, json).apply()
    }
    
    /**
     * 获取所有提醒
     */
    fun getReminders(context: Context): List<DateReminder> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If nothing has been saved yet, the result is an empty list rather than null.
        val json = prefs.getString(KEY_REMINDERS, null) ?: return emptyList()
        val type: Type = object : TypeToken<List<DateReminder>>() {}.type
        return try {
            // The type token keeps the element type, so Gson builds DateReminder objects. If the
            // stored text parses to null, the !! throws inside the try, and that case also yields
            // an empty list, the same as malformed JSON.
            gson.fromJson<List<DateReminder>>(json, type)!!
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * 添加提醒
     */
    fun addReminder(context: Context, reminder: DateReminder) {
        // If the stored JSON cannot be read, this starts from an empty list, so the save replaces
        // the old data with only the new reminder.
        val reminders = getReminders(context).toMutableList()
        reminders.add(reminder)
        saveReminders(context, reminders)
    }
    
    /**
     * 删除提醒
     */
    fun deleteReminder(context: Context, reminderId: String) {
        val reminders = getReminders(context).toMutableList()
        // Removes every entry with this id. If no entry matches, the unchanged list is still
        // written back.
        reminders.removeIf { it.id == reminderId }
        saveReminders(context, reminders)
    }
    
    /**
     * 更新提醒
     */
    fun updateReminder(context: Context, updatedReminder: DateReminder) {
        val reminders = getReminders(context).toMutableList()
        val index = reminders.indexOfFirst { it.id == updatedReminder.id }
        // An id that is not stored leaves the preferences untouched; only the first match is
        // replaced.
        if (index != -1) {
            reminders[index] = updatedReminder
            saveReminders(context, reminders)
        }
    }
    
    /**
     * 计算距离提醒日期的天数
     * @return 天数，如果已过期返回负数，如果是今天返回0
     */
    fun calculateDaysToReminder(reminder: DateReminder): Int {
        val now = DateTime.now()
        
        // The result is 0 for today, negative for a one-off date that has passed, and
        // Int.MAX_VALUE when a lunar date cannot be converted.
        return if (reminder.isLunar) {
            // 农历日期计算
            calculateLunarDaysToReminder(reminder, now)
        } else {
            // 阳历日期计算
            calculateSolarDaysToReminder(reminder, now)
        }
    }
    
    /**
     * 计算阳历日期到提醒的天数
     */
    private fun calculateSolarDaysToReminder(reminder: DateReminder, now: DateTime): Int {
        // 如果是每年重复，则使用今年的日期
        val targetYear = if (reminder.isRepeat) {
            // Example: today is 10 March and the reminder repeats on 5 March. The month is equal
            // and 10 > 5, so next year is used; on 5 March itself the current year is kept and the
            // result is 0.
            val currentYear = now.year
            // 构造今年或明年的目标日期
            if (now.monthOfYear > reminder.month || (now.monthOfYear == reminder.month && now.dayOfMonth > reminder.day)) {
                // 今年的日期已经过去，使用明年
                currentYear + 1
            } else {
                // 今年的日期还没到
                currentYear
            }
        } else {
            // One-off reminders use their stored year, so a past date gives a negative count.
            reminder.year
        }
        
        // The day is clamped by dayInYear, so a one-off 29 Feb stored with a non-leap year also
        // lands on 28 Feb instead of making DateTime throw.
        val targetDate = DateTime(
            targetYear,
            reminder.month,
            dayInYear(targetYear, reminder.month, reminder.day),
            0, // 重置时间到上午0点
            0, // 重置时间到0分钟
        )
        // 计算天数（忽略时分秒，只比较日期）
        val nowDate = now.withTimeAtStartOfDay()
        // Both ends are at midnight, so daysBetween counts whole calendar days no matter what time
        // it is now.
        var days = Days.daysBetween(nowDate, targetDate).days
        
        // 如果计算出的天数是负数，说明已过期
        if (days < 0 && reminder.isRepeat) {
            // 如果是重复提醒，应该指向明年
            val nextYearDate = DateTime(
                targetYear + 1,
                reminder.month,
                dayInYear(targetYear + 1, reminder.month, reminder.day),
                0, // 重置时间到上午0点
                0, // 重置时间到0分钟
            )
            // This fallback moves a passed repeating date one more year ahead so the count is not
            // negative.
            days = Days.daysBetween(nowDate, nextYearDate).days
        }
        
        return days
    }
    
    /** A repeating 29 Feb falls on 28 Feb in years that have no 29 Feb. */
    private fun dayInYear(year: Int, month: Int, day: Int): Int =
        day.coerceAtMost(DateTime(year, month, 1, 0, 0).dayOfMonth().maximumValue)

    /**
     * 计算农历日期到提醒的天数
     */
    private fun calculateLunarDaysToReminder(reminder: DateReminder, now: DateTime): Int {
        // The lunar date is first converted in the previous lunar year if it is still ahead, else
        // in the current year. If it has passed, the next lunar year is tried below.
        val targetYear = if (reminder.isRepeat) {
            // A lunar year starts in January or February, so the last lunar months of year - 1
            // fall in this solar year. If that earlier occurrence is today or later, it is the
            // nearest one.
            val previous = lunarToSolar(reminder, now.year - 1)
            if (previous != null &&
                Days.daysBetween(now.withTimeAtStartOfDay(), previous.withTimeAtStartOfDay()).days >= 0
            ) now.year - 1 else now.year
        } else {
            reminder.year
        }
        
        // 使用ChineseDateUtils进行农历转阳历
        val targetDate = lunarToSolar(reminder, targetYear)
        
        // A failed conversion gives Int.MAX_VALUE, which puts the reminder last in
        // getSortedReminders.
        return if (targetDate != null) {
            // 成功转换，计算天数差
            val nowDate = now.withTimeAtStartOfDay()
            val targetDateAtStart = targetDate.withTimeAtStartOfDay()
            var days = Days.daysBetween(nowDate, targetDateAtStart).days
            
            // 如果已过期且是重复提醒，尝试下一年
            if (days < 0 && reminder.isRepeat) {
                // If the next-year conversion returns null, the negative count from the first try
                // is kept.
                val nextYearTargetDate = lunarToSolar(reminder, targetYear + 1)
                if (nextYearTargetDate != null) {
                    val nextYearTargetAtStart = nextYearTargetDate.withTimeAtStartOfDay()
                    days = Days.daysBetween(nowDate, nextYearTargetAtStart).days
                }
            }
            
            days
        } else {
            // 转换失败，返回一个很大的数字，让提醒排在最后
            Int.MAX_VALUE
        }
    }

    /**
     * A leap-month reminder falls in the leap month when the year has it, else in the ordinary month.
     * Like a repeating 29 Feb, a repeating day 30 falls on the last day of a 29-day month.
     */
    private fun lunarToSolar(reminder: DateReminder, year: Int): DateTime? {
        // The leap month is used only when the reminder asks for it and this year's leap month has
        // the same number. Otherwise the ordinary month of that number is used.
        val leap = reminder.isLeapMonth && ChineseDateUtils.getLeapMonth(year) == reminder.month
        val last = if (leap) ChineseDateUtils.getLeapMonthDays(year) else ChineseDateUtils.getLunarMonthDays(year, reminder.month)
        // Only repeating reminders are clamped. A one-off day 30 in a 29-day month is passed
        // through unchanged.
        val day = if (reminder.isRepeat) reminder.day.coerceAtMost(last) else reminder.day
        return ChineseDateUtils.findSolarDateByLunar(year, reminder.month, day, leap)
    }

    /**
     * 查找农历日期对应的阳历日期
     * @param year 目标年份
     * @param lunarMonth 农历月份（1-12）
     * @param lunarDay 农历日期（1-30）
     * @param isLeapMonth 是否为闰月
     * @return 对应的阳历日期，如果找不到则返回null
     */
    private fun findLunarToSolar(
        year: Int,
        lunarMonth: Int,
        lunarDay: Int,
        isLeapMonth: Boolean = false,
    ): DateTime? {
        // 检查年份范围（农历支持 1900-2100）
        if (year == 2100 && lunarMonth == 12 && lunarDay > 1) return null
        // Together with the line above, this rejects days before the first supported day and after
        // the last supported day in the 1900–2100 range.
        if (year == 1900 && lunarMonth == 1 && lunarDay < 1) return null
        
        // Any exception from the lookups or from date arithmetic ends as null.
        return try {
            // 检查是否为闰月
            val leapMonth = ChineseDateUtils.getLeapMonth(year)
            // A leap-month request is rejected when this year's leap month has a different number.
            if (isLeapMonth && leapMonth != lunarMonth) {
                // 如果请求的是闰月，但该年没有这个闰月，返回null
                return null
            }
            
            val maxDays = if (isLeapMonth) {
                ChineseDateUtils.getLeapMonthDays(year)
            } else {
                ChineseDateUtils.getLunarMonthDays(year, lunarMonth)
            }
            
            // A day past the month's length returns null here rather than being clamped as in
            // lunarToSolar.
            if (lunarDay > maxDays) {
                // 如果农历日期超过该月总天数，返回null
                return null
            }
            
            // 累加1900年到year-1年的农历天数
            var offset = 0
            // Sums the length of every whole lunar year since 1900 to get the day offset from the
            // base date.
            for (y in 1900 until year) {
                offset += ChineseDateUtils.getLunarYearDays(y)
            }
            
            // 累加目标年中目标月之前各月（含闰月）的天数
            val leap = ChineseDateUtils.getLeapMonth(year)
            var isAdd = false
            var i = 1
            while (i < lunarMonth) {
                if (leap > 0 && i == leap && !isAdd) {
                    i--
                    isAdd = true
                    offset += ChineseDateUtils.getLeapMonthDays(year)
                    continue
                }
                offset += ChineseDateUtils.getLunarMonthDays(year, i)
                i++
            }
            
            if (isLeapMonth) {
                if (leap != lunarMonth) {
                    return null
                }
                offset += ChineseDateUtils.getLunarMonthDays(year, lunarMonth)
            }
            
            offset += lunarDay - 1
            
            // 以1900年1月31日为基准日期
            val baseDate = DateTime(1900, 1, 31, 0, 0, 0)
            baseDate.plusDays(offset)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 获取按距离提醒日期排序的提醒列表
     */
    fun getSortedReminders(context: Context): List<DateReminder> {
        // Storage is read once, but each calculation calls DateTime.now() on its own. sortedBy is
        // stable, so reminders with equal counts keep their stored order.
        val reminders = getReminders(context)
        return reminders.sortedBy { calculateDaysToReminder(it) }
    }
}
