/*
 * Fixes Joda-Time's current time to noon of a chosen day and checks the days
 * DateReminderManager.calculateDaysToReminder counts to each reminder, then the stored list's sort
 * order and how a stored JSON entry without a leap-month field is read. Joda's fixed clock is
 * process-wide, so @After puts it back on the system clock after every test.
 */
package com.renvoro.alarm.utils

import com.renvoro.alarm.data.DateReminder
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.Days
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Days left to a date reminder: solar and lunar, repeating or once, 29 February and leap months. */
@RunWith(RobolectricTestRunner::class)
class DateReminderRulesTest {
    @After fun clock() = DateTimeUtils.setCurrentMillisSystem()

    private fun today(y: Int, m: Int, d: Int) = DateTimeUtils.setCurrentMillisFixed(DateTime(y, m, d, 12, 0).millis)

    private fun days(y: Int, m: Int, d: Int, lunar: Boolean = false, repeat: Boolean = true, leap: Boolean = false) =
        DateReminderManager.calculateDaysToReminder(DateReminder(note = "n", year = y, month = m, day = d, isLunar = lunar, isRepeat = repeat, isLeapMonth = leap))

    @Test
    fun solarRemindersCountToThisOrNextYearAnd29FebruaryFallsOn28InCommonYears() {
        today(2027, 3, 10)
        assertEquals(0, days(2020, 3, 10))
        // From 10 March 2027 the 5 March date has passed, so the count runs to 5 March 2028: 366
        // days to 10 March 2028, less 5, is 361.
        assertEquals("passed this year: next year's", 361, days(2020, 3, 5))
        assertEquals("a passed one-off stays negative", -5, days(2027, 3, 5, repeat = false))
        // From 10 March 2027 the next 29 February is in leap 2028, 5 days before 5 March, so 361 −
        // 5 = 356; from 1 February 2027 it falls on 28 February (27 days), from 1 February 2028 on
        // the 29th (28 days).
        assertEquals(356, days(2024, 2, 29))
        today(2027, 2, 1)
        assertEquals(27, days(2024, 2, 29))
        today(2028, 2, 1)
        assertEquals(28, days(2024, 2, 29))
    }

    @Test
    fun lunarRemindersKeepTheirLeapMonthAndADay30FallsOnAShortMonthsLastDay() {
        today(2025, 10, 1)
        assertEquals("八月十五 2025 is 6 October", 5, days(2000, 8, 15, lunar = true))
        today(2025, 10, 7)
        // From 7 October 2025 the next 八月十五 is 25 September 2026: 365 days to 7 October 2026 less
        // 12 gives 353.
        assertEquals("passed: 25 September 2026", 353, days(2000, 8, 15, lunar = true))
        today(2026, 1, 20)
        // On 20 January 2026 the lunar year 2025 has not ended, so its 腊月十五 is the one counted;
        // the expected value comes from findSolarDateByLunar rather than a fixed number.
        assertEquals("腊月十五 of lunar 2025 is still to come in January",
            Days.daysBetween(DateTime(2026, 1, 20, 0, 0), ChineseDateUtils.findSolarDateByLunar(2025, 12, 15)).days,
            days(2000, 12, 15, lunar = true))

        today(2025, 6, 1)
        assertEquals("六月初一 2025 is 25 June", 24, days(2025, 6, 1, lunar = true, repeat = false))
        // The leap flag picks the second sixth month: 25 July is 30 + 24 = 54 days away, against
        // 24 for 25 June.
        assertEquals("闰六月初一 2025 is 25 July", 54, days(2025, 6, 1, lunar = true, repeat = false, leap = true))
        today(2026, 1, 1)
        assertEquals("a year without that leap month uses the month itself",
            days(2026, 6, 1, lunar = true), days(2025, 6, 1, lunar = true, leap = true))

        // Finds the first year from 2026 whose second lunar month has 29 days, so a day-30
        // reminder has no such day there.
        val short = (2026..2060).first { ChineseDateUtils.getLunarMonthDays(it, 2) == 29 }
        today(short, 1, 1)
        assertEquals("a yearly 二月三十 falls on 二月廿九 when the month has 29 days",
            days(short, 2, 29, lunar = true), days(2014, 2, 30, lunar = true))
    }

    @Test
    fun storedRemindersSortByDaysLeftWithUnconvertibleOnesLast() {
        val app = RuntimeEnvironment.getApplication()
        today(2025, 6, 1)
        val shortMonth = (1..12).first { ChineseDateUtils.getLunarMonthDays(2025, it) == 29 }
        val notes = listOf(
            DateReminder(note = "later", year = 2025, month = 12, day = 1, isLunar = false, isRepeat = false),
            DateReminder(note = "none", year = 2025, month = shortMonth, day = 30, isLunar = true, isRepeat = false),
            DateReminder(note = "past", year = 2025, month = 5, day = 1, isLunar = false, isRepeat = false),
            DateReminder(note = "soon", year = 2025, month = 6, day = 2, isLunar = false, isRepeat = false),
        )
        DateReminderManager.saveReminders(app, notes)
        // Counted from 1 June 2025: past −31, soon 1, later 183 and none Int.MAX_VALUE, as the
        // next assertion shows for the unconvertible day 30.
        assertEquals(listOf("past", "soon", "later", "none"), DateReminderManager.getSortedReminders(app).map { it.note })
        assertEquals(Int.MAX_VALUE, DateReminderManager.calculateDaysToReminder(notes[1]))

        // A list stored before reminders had a leap flag reads as ordinary months.
        app.getSharedPreferences("date_reminder_prefs", 0).edit()
            .putString("reminders", """[{"id":"a","note":"old","year":2025,"month":6,"day":1,"isLunar":true,"isRepeat":false,"createTime":1}]""").commit()
        val old = DateReminderManager.getReminders(app).single()
        assertFalse(old.isLeapMonth)
        assertEquals(24, DateReminderManager.calculateDaysToReminder(old))
    }
}
