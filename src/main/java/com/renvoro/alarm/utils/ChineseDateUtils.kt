package com.renvoro.alarm.utils

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import com.haibin.calendarview.SolarTermUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.LocalDate

/**
 * Lunar (农历) dates, GanZhi, solar terms and the festival tables of the app.
 *
 * The lunar arithmetic is done by [ChineseCalendar]. A lunar year is named by the Gregorian year
 * in which its first month starts, e.g. lunar year 2025 runs from 2025-01-29 to 2026-02-16.
 * Lunar months are 1..12; a leap month carries the number of the month it follows.
 */
object ChineseDateUtils {

    private const val TAG = "ChineseDateUtils"

    /** ICU's extended year is the Gregorian year of the lunar new year plus this offset. */
    private const val EXTENDED_YEAR_OFFSET = 2637

    private const val MILLIS_PER_DAY = 86_400_000L

    /** Month names without "月": 正, 二 … 冬, 腊. */
    val LUNAR_MONTH = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")

    /** Day names 初一 … 三十. */
    val LUNAR_DAY = arrayOf(
        "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
        "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
        "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
    )

    private val HEAVENLY_STEMS = arrayOf("甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸")
    private val EARTHLY_BRANCHES = arrayOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")
    private val ANIMALS = arrayOf("鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪")
    private val WEEKDAYS = arrayOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

    /** Gregorian festivals by "MMdd". */
    private val SOLAR_FESTIVALS = linkedMapOf(
        "0101" to "元旦",
        "0214" to "情人节",
        "0308" to "妇女节",
        "0312" to "植树节",
        "0315" to "消费者权益日",
        "0401" to "愚人节",
        "0422" to "世界地球日",
        "0423" to "世界读书日",
        "0501" to "劳动节",
        "0504" to "青年节",
        "0512" to "护士节",
        "0601" to "儿童节",
        "0605" to "世界环境日",
        "0606" to "全国爱眼日",
        "0910" to "教师节",
        "1001" to "国庆节",
        "1031" to "万圣节前夜",
        "1108" to "记者节",
        "1109" to "消防宣传日",
        "1111" to "光棍节",
        "1204" to "国家宪法日",
        "1224" to "平安夜",
        "1225" to "圣诞节"
    )

    /** Traditional festivals by lunar "MMdd" (ordinary months only). 除夕 is the last day of 腊月. */
    private val LUNAR_FESTIVALS = linkedMapOf(
        "0101" to "春节",
        "0115" to "元宵节",
        "0202" to "龙抬头",
        "0505" to "端午节",
        "0707" to "七夕节",
        "0715" to "中元节",
        "0815" to "中秋节",
        "0909" to "重阳节",
        "1001" to "寒衣节",
        "1015" to "下元节",
        "1208" to "腊八节",
        "1223" to "北方小年",
        "1224" to "南方小年"
    )

    /** Holidays on the n-th weekday of a month: month, n, ISO weekday, name. */
    private data class WeekdayFestival(val month: Int, val nth: Int, val weekday: Int, val name: String)

    private val WEEKDAY_FESTIVALS = listOf(
        WeekdayFestival(5, 2, DateTimeConstants.SUNDAY, "母亲节"),
        WeekdayFestival(5, 3, DateTimeConstants.SUNDAY, "全国助残日"),
        WeekdayFestival(6, 3, DateTimeConstants.SUNDAY, "父亲节"),
        WeekdayFestival(11, 4, DateTimeConstants.THURSDAY, "感恩节")
    )

    /** Lunar date of a Gregorian day, with its names and GanZhi. */
    data class LunarDate(
        val lunarYear: Int,
        val lunarMonth: Int,
        val lunarDay: Int,
        val isLeap: Boolean,
        val lunarMonthChineseName: String,
        val lunarDayChineseName: String,
        val ganZhiYear: String,
        val ganZhiMonth: String,
        val ganZhiDay: String,
        val animal: String
    )

    /**
     * One festival of the countdown list. [month]/[day] are lunar when [isLunar], else Gregorian;
     * [daysDiff] counts from today (0 = today, negative = past).
     */
    data class HolidayCountdownEntry(
        val name: String,
        val month: Int,
        val day: Int,
        val isLunar: Boolean,
        val weekLabel: String,
        val daysDiff: Int
    )

    private data class LunarMonthInfo(val month: Int, val isLeap: Boolean, val startEpochDay: Long, val days: Int)

    private val yearCache = HashMap<Int, List<LunarMonthInfo>>()

    // ---- lunar arithmetic ----------------------------------------------------------------

    private fun newChineseCalendar(): ChineseCalendar = ChineseCalendar(TimeZone.getTimeZone("UTC"))

    private fun epochDayOf(year: Int, month: Int, day: Int): Long =
        LocalDate(year, month, day).toDateTimeAtStartOfDay(DateTimeZone.UTC).millis / MILLIS_PER_DAY

    private fun localDateOfEpochDay(epochDay: Long): LocalDate =
        LocalDate(epochDay * MILLIS_PER_DAY, DateTimeZone.UTC)

    private fun epochDayOf(calendar: ChineseCalendar): Long =
        Math.floorDiv(calendar.timeInMillis, MILLIS_PER_DAY)

    /** The months of a lunar year in order, leap month included. */
    @Synchronized
    private fun monthsOfYear(lunarYear: Int): List<LunarMonthInfo> {
        yearCache[lunarYear]?.let { return it }
        val cc = newChineseCalendar()
        cc.clear()
        cc.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + EXTENDED_YEAR_OFFSET)
        cc.set(ChineseCalendar.MONTH, 0)
        cc.set(ChineseCalendar.IS_LEAP_MONTH, 0)
        cc.set(ChineseCalendar.DAY_OF_MONTH, 1)
        val starts = ArrayList<Triple<Int, Boolean, Long>>()
        starts.add(Triple(1, false, epochDayOf(cc)))
        while (true) {
            cc.add(ChineseCalendar.MONTH, 1)
            val start = epochDayOf(cc)
            if (cc.get(ChineseCalendar.EXTENDED_YEAR) != lunarYear + EXTENDED_YEAR_OFFSET) {
                starts.add(Triple(0, false, start))
                break
            }
            starts.add(Triple(cc.get(ChineseCalendar.MONTH) + 1, cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1, start))
        }
        val months = ArrayList<LunarMonthInfo>(13)
        for (i in 0 until starts.size - 1) {
            val (m, leap, start) = starts[i]
            months.add(LunarMonthInfo(m, leap, start, (starts[i + 1].third - start).toInt()))
        }
        yearCache[lunarYear] = months
        return months
    }

    /** Leap month of a lunar year (1..12), or 0 when the year has none. */
    fun getLeapMonth(year: Int): Int = monthsOfYear(year).firstOrNull { it.isLeap }?.month ?: 0

    /** Days of the leap month of a lunar year, or 0 when the year has none. */
    fun getLeapMonthDays(year: Int): Int = monthsOfYear(year).firstOrNull { it.isLeap }?.days ?: 0

    /** Days (29 or 30) of the ordinary lunar month [month] of [year]. */
    fun getLunarMonthDays(year: Int, month: Int): Int =
        monthsOfYear(year).firstOrNull { it.month == month && !it.isLeap }?.days ?: 0

    /** Days of a whole lunar year, leap month included. */
    fun getLunarYearDays(year: Int): Int = monthsOfYear(year).sumOf { it.days }

    /**
     * Gregorian date (at start of day, default zone) of the lunar date [lunarYear]/[lunarMonth]/
     * [lunarDay] in an ordinary month (or in the leap month when [isLeap]), or null when that month has no such day.
     */
    fun findSolarDateByLunar(lunarYear: Int, lunarMonth: Int, lunarDay: Int, isLeap: Boolean = false): DateTime? {
        return try {
            val info = monthsOfYear(lunarYear).firstOrNull { it.month == lunarMonth && it.isLeap == isLeap } ?: return null
            if (lunarDay < 1 || lunarDay > info.days) return null
            localDateOfEpochDay(info.startEpochDay + lunarDay - 1).toDateTimeAtStartOfDay()
        } catch (e: Exception) {
            LogUtils.e(TAG, "农历转阳历失败", e)
            null
        }
    }

    /** Lunar date, names and GanZhi of the Gregorian day of [date]. */
    fun solar2Lunar(date: DateTime): LunarDate {
        val epochDay = epochDayOf(date.year, date.monthOfYear, date.dayOfMonth)
        val cc = newChineseCalendar()
        cc.timeInMillis = epochDay * MILLIS_PER_DAY + MILLIS_PER_DAY / 2
        val lunarYear = cc.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET
        val month = cc.get(ChineseCalendar.MONTH) + 1
        val day = cc.get(ChineseCalendar.DAY_OF_MONTH)
        val isLeap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1
        // YEAR is the year in the 60-year cycle; 1 is 甲子.
        val cycleIndex = (cc.get(ChineseCalendar.YEAR) - 1).mod(60)
        return LunarDate(
            lunarYear = lunarYear,
            lunarMonth = month,
            lunarDay = day,
            isLeap = isLeap,
            lunarMonthChineseName = (if (isLeap) "闰" else "") + LUNAR_MONTH[month - 1],
            lunarDayChineseName = LUNAR_DAY[day - 1],
            ganZhiYear = ganZhi(cycleIndex),
            ganZhiMonth = ganZhi(ganZhiMonthIndex(date.year, epochDay)),
            ganZhiDay = ganZhi(ganZhiDayIndex(epochDay)),
            animal = ANIMALS[cycleIndex % 12]
        )
    }

    private fun ganZhi(index: Int): String = HEAVENLY_STEMS[index % 10] + EARTHLY_BRANCHES[index % 12]

    /** Julian day number plus 49 gives the day's place in the 60-day cycle (2000-01-01 is 戊午). */
    private fun ganZhiDayIndex(epochDay: Long): Int = ((epochDay + 2440588L + 49L) % 60L).toInt()

    /**
     * GanZhi months start at the 节 solar terms (立春 opens 寅 month). The 寅 month after 立春 1900
     * was 戊寅 (index 14); each month after it moves one place.
     */
    private fun ganZhiMonthIndex(year: Int, epochDay: Long): Int {
        val terms = solarTermEpochDays(year)
        // Even indexes are the 节: 小寒(0), 立春(2), 惊蛰(4) … 大雪(22).
        var jie = -1
        for (i in 0 until 24 step 2) {
            if (terms[i] <= epochDay) jie = i
        }
        // Months since 寅 month of 1900: 小寒 opens 丑 month (the 12th month of the previous year).
        val monthsFrom1900 = when (jie) {
            -1 -> (year - 1 - 1900) * 12 + 10 // before 小寒: 子 month of the previous year
            0 -> (year - 1 - 1900) * 12 + 11
            else -> (year - 1900) * 12 + (jie / 2 - 1)
        }
        return (14 + monthsFrom1900).mod(60)
    }

    private fun solarTermEpochDays(year: Int): LongArray {
        val terms = SolarTermUtil.getSolarTerms(year)
        return LongArray(24) { i ->
            val s = terms[i]
            epochDayOf(s.substring(0, 4).toInt(), s.substring(4, 6).toInt(), s.substring(6, 8).toInt())
        }
    }

    // ---- festivals -----------------------------------------------------------------------

    /** Festivals of one Gregorian day, traditional ones first. */
    private fun festivalsOf(date: LocalDate, includeLunar: Boolean): List<String> {
        val names = ArrayList<String>(2)
        if (includeLunar) {
            val lunar = solar2Lunar(date.toDateTimeAtStartOfDay())
            if (!lunar.isLeap) {
                LUNAR_FESTIVALS[String.format(Locale.US, "%02d%02d", lunar.lunarMonth, lunar.lunarDay)]?.let { names.add(it) }
                if (lunar.lunarMonth == 12 && lunar.lunarDay == getLunarMonthDays(lunar.lunarYear, 12)) {
                    names.add("除夕")
                }
            }
            val epochDay = epochDayOf(date.year, date.monthOfYear, date.dayOfMonth)
            val terms = solarTermEpochDays(date.year)
            // 寒食 is the day before 清明 (index 6); 冬至 is index 23.
            when (epochDay) {
                terms[6] - 1 -> names.add("寒食节")
                terms[6] -> names.add("清明节")
                terms[23] -> names.add("冬至")
            }
        }
        SOLAR_FESTIVALS[String.format(Locale.US, "%02d%02d", date.monthOfYear, date.dayOfMonth)]?.let { names.add(it) }
        for (f in WEEKDAY_FESTIVALS) {
            if (date.monthOfYear == f.month && date.dayOfWeek == f.weekday && (date.dayOfMonth - 1) / 7 + 1 == f.nth) {
                names.add(f.name)
            }
        }
        if (date == easterSunday(date.year)) names.add("复活节")
        return names
    }

    /** Western Easter Sunday (anonymous Gregorian algorithm). */
    private fun easterSunday(year: Int): LocalDate {
        val a = year % 19
        val b = year / 100
        val c = year % 100
        val d = b / 4
        val e = b % 4
        val f = (b + 8) / 25
        val g = (b - f + 1) / 3
        val h = (19 * a + b - d - g + 15) % 30
        val i = c / 4
        val k = c % 4
        val l = (32 + 2 * e + 2 * i - h - k) % 7
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        return LocalDate(year, month, day)
    }

    /**
     * The festival of a day (the first when several fall on it), or null. [includeLunar] adds
     * the traditional lunar and solar-term festivals to the Gregorian ones.
     */
    fun getHolidayNameForDate(date: DateTime, includeLunar: Boolean): String? =
        try {
            festivalsOf(date.toLocalDate(), includeLunar).firstOrNull()
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取节日失败", e)
            null
        }

    /** Every festival falling today. */
    fun getTodayFestivalLabels(): List<String> = festivalsOf(LocalDate.now(), true)

    /**
     * Countdown line to the nearest festival: ("今天是X、Y", 0) on a festival day, else
     * ("距离X还有N天", N); ("", Int.MAX_VALUE) when none falls within a year.
     */
    @Synchronized
    fun getNextHolidayCountdownForMain(): Pair<String, Int> {
        val today = LocalDate.now()
        // The answer changes only with the date; the My tab asks every second.
        if (today == countdownCacheDate) countdownCache?.let { return it }
        val result = computeNextHolidayCountdown(today)
        countdownCacheDate = today
        countdownCache = result
        return result
    }

    private var countdownCacheDate: LocalDate? = null
    private var countdownCache: Pair<String, Int>? = null

    private fun computeNextHolidayCountdown(today: LocalDate): Pair<String, Int> {
        val todayLabels = festivalsOf(today, true)
        if (todayLabels.isNotEmpty()) return "今天是${todayLabels.joinToString("、")}" to 0
        for (offset in 1..366) {
            val names = festivalsOf(today.plusDays(offset), true)
            if (names.isNotEmpty()) return "距离${names.first()}还有${offset}天" to offset
        }
        return "" to Int.MAX_VALUE
    }

    /** The holiday line of the main screens, in the shape of [getNextHolidayCountdownForMain]. */
    fun getMainHolidayLineText(): Pair<String, Int> = getNextHolidayCountdownForMain()

    /** Every festival of the Gregorian [year] in date order, counted from today. */
    fun getHolidayCountdownEntries(year: Int): List<HolidayCountdownEntry> {
        val today = LocalDate.now()
        val out = ArrayList<HolidayCountdownEntry>()
        var date = LocalDate(year, 1, 1)
        while (date.year == year) {
            val names = festivalsOf(date, true)
            if (names.isNotEmpty()) {
                val lunar = solar2Lunar(date.toDateTimeAtStartOfDay())
                val daysDiff = Days.daysBetween(today, date).days
                val weekLabel = WEEKDAYS[date.dayOfWeek - 1]
                for (name in names) {
                    val isLunar = name in LUNAR_FESTIVALS.values || name == "除夕"
                    out.add(
                        HolidayCountdownEntry(
                            name = name,
                            month = if (isLunar) lunar.lunarMonth else date.monthOfYear,
                            day = if (isLunar) lunar.lunarDay else date.dayOfMonth,
                            isLunar = isLunar,
                            weekLabel = weekLabel,
                            daysDiff = daysDiff
                        )
                    )
                }
            }
            date = date.plusDays(1)
        }
        return out
    }

    // ---- current date and time texts -----------------------------------------------------

    /** e.g. "2026年12月16日". */
    fun getCurrentGregorianDate(): String = SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date())

    /** e.g. "农历冬月初八"; "农历信息获取失败" on error. */
    fun getCurrentLunarDate(): String =
        try {
            val lunar = solar2Lunar(DateTime.now())
            "农历${lunar.lunarMonthChineseName}月${lunar.lunarDayChineseName}"
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取农历失败", e)
            "农历信息获取失败"
        }

    /** e.g. "丙午马年 庚子月 壬寅日"; "干支信息获取失败" on error. */
    fun getCurrentGanZhiDateWithAnimal(): String =
        try {
            val lunar = solar2Lunar(DateTime.now())
            "${lunar.ganZhiYear}${lunar.animal}年 ${lunar.ganZhiMonth}月 ${lunar.ganZhiDay}日"
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取干支失败", e)
            "干支信息获取失败"
        }

    /** e.g. "星期三". */
    fun getCurrentWeekday(): String = WEEKDAYS[LocalDate.now().dayOfWeek - 1]

    /** "HH:mm:ss", or "上午/下午 hh:mm:ss" in 12-hour form. */
    fun getCurrentTime(is24Hour: Boolean): String =
        SimpleDateFormat(if (is24Hour) "HH:mm:ss" else "a hh:mm:ss", Locale.CHINA).format(Date())

    /** Clock of the home hero card: "HH:mm:ss", or "上午/下午 h:mm:ss" in 12-hour form. */
    fun formatHomeHeroClockTime(is24Hour: Boolean): String =
        SimpleDateFormat(if (is24Hour) "HH:mm:ss" else "a h:mm:ss", Locale.CHINA).format(Date())
}
