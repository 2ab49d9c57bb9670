/*
 * Checks ChineseDateUtils against fixed dates of 2025 and 2026: Gregorian to lunar conversion with
 * leap months and 干支 names, lunar back to Gregorian with month lengths, and holiday names from
 * solar, lunar and solar-term tables. Each date is built by day() at 12:00 local time.
 */
package com.renvoro.alarm.utils

import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChineseDateUtilsTest {
    private fun day(y: Int, m: Int, d: Int) = DateTime(y, m, d, 12, 0)

    @Test
    fun solarDatesConvertToLunarWithLeapMonthsAndGanZhi() {
        // 1 August 2025 lies in the leap sixth month, so it reads as month 6 with isLeap true, not
        // as month 7.
        val leap = ChineseDateUtils.solar2Lunar(day(2025, 8, 1))
        assertEquals(listOf(2025, 6, 8), listOf(leap.lunarYear, leap.lunarMonth, leap.lunarDay))
        assertTrue(leap.isLeap)

        val today = ChineseDateUtils.solar2Lunar(day(2026, 12, 16))
        // Only the first character of the month name is compared, so whatever follows 冬 is left
        // free.
        assertEquals("冬" to "初八", today.lunarMonthChineseName.take(1) to today.lunarDayChineseName)
        assertEquals(listOf("丙午", "庚子", "甲子", "马"), listOf(today.ganZhiYear, today.ganZhiMonth, today.ganZhiDay, today.animal))
    }

    @Test
    fun lunarDatesFindTheirSolarDayAndMonthLengths() {
        val spring = ChineseDateUtils.findSolarDateByLunar(2025, 1, 1)!!
        assertEquals(listOf(2025, 1, 29), listOf(spring.year, spring.monthOfYear, spring.dayOfMonth))
        assertEquals(6, ChineseDateUtils.getLeapMonth(2025))
        assertEquals(29, ChineseDateUtils.getLeapMonthDays(2025))
        // 0 stands for a year without a leap month, as 2026 is.
        assertEquals(0, ChineseDateUtils.getLeapMonth(2026))
    }

    @Test
    fun holidaysComeFromSolarLunarAndTermTables() {
        assertEquals("春节", ChineseDateUtils.getHolidayNameForDate(day(2025, 1, 29), true))
        assertEquals("除夕", ChineseDateUtils.getHolidayNameForDate(day(2025, 1, 28), true))
        assertEquals("中秋节", ChineseDateUtils.getHolidayNameForDate(day(2025, 10, 6), true))
        assertEquals("清明节", ChineseDateUtils.getHolidayNameForDate(day(2025, 4, 4), true))
        // With false as the second argument the Mid-Autumn date yields null.
        assertNull(ChineseDateUtils.getHolidayNameForDate(day(2025, 10, 6), false))
        val entries = ChineseDateUtils.getHolidayCountdownEntries(2026)
        assertTrue(entries.any { it.name == "春节" && it.isLunar })
    }
}
