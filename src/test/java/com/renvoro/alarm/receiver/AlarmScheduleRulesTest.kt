/*
 * Checks AlarmScheduler.getNextAlarmTime for the specific-date (solar and lunar), monthly and
 * yearly repeat modes, and how scheduleAlarm and cancelAlarm lay out AlarmManager entries.
 * Expected times come from the live clock through Joda DateTime, so each case builds dates
 * relative to now and steps around February 29 wherever a shifted date could land on it. The
 * alarm() helper leaves every weekly repeat day false, so only the chosen mode decides the result.
 * A null result means the alarm never rings.
 */
package com.renvoro.alarm.receiver

import com.renvoro.alarm.data.model.Alarm
import android.app.AlarmManager
import android.content.Context
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** AlarmScheduler's next-ring rules for specific dates (solar and lunar), monthly and yearly alarms, and its AlarmManager entries. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AlarmScheduleRulesTest {
    private fun next(alarm: Alarm) = AlarmScheduler.getNextAlarmTime(alarm)
    /**
     * The 08:30 defaults match the hour and minute used by the expected DateTimes below.
     */
    private fun alarm(mode: Int, hour: Int = 8, minute: Int = 30, dates: List<String> = emptyList(), lunar: Boolean = false,
                      monthly: Int = 0, month: Int = 0, day: Int = 0) =
        Alarm(hour = hour, minute = minute, title = "规则", repeatDays = BooleanArray(7), repeatMode = mode,
            calendarType = if (lunar) Alarm.CALENDAR_LUNAR else Alarm.CALENDAR_SOLAR, specificDates = dates,
            repeatMonthlyDay = monthly, repeatYearlyMonth = month, repeatYearlyDay = day)

    @Test
    fun specificSolarDatesTakeTheEarliestComingOneAndMoveAPassedYearlessDateToNextYear() {
        val now = DateTime.now()
        var passed = now.minusDays(1)
        // If yesterday was February 29 it would have no match next year, so the test steps back
        // one more day to keep the yearless date valid.
        if (passed.monthOfYear == 2 && passed.dayOfMonth == 29) passed = passed.minusDays(1)
        // A month-day string with no year that has already passed this year, so the scheduler must
        // roll it into next year.
        val yearless = "${passed.monthOfYear}-${passed.dayOfMonth}"
        val later = String.format("%04d-%02d-%02d", now.year + 2, 1, 1)
        // The rolled-over yearless date comes before the date two years ahead, and the long-past
        // full date is ignored, so the yearless date wins.
        assertEquals(DateTime(passed.year + 1, passed.monthOfYear, passed.dayOfMonth, 8, 30).millis,
            next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE, dates = listOf("2020-01-01", later, yearless))))
        // Without the yearless entry, the earliest future date is the first day of the year after
        // next. The impossible 2-30 and the unparsable x are skipped rather than failing the whole
        // list.
        assertEquals(DateTime(now.year + 2, 1, 1, 8, 30).millis,
            next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE, dates = listOf("2020-01-01", later, "2-30", "x"))))
        assertNull("all dates past or impossible", next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE, dates = listOf("2020-01-01", "2-30"))))
        // An empty date list gives no ring time.
        assertNull(next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE)))
    }

    @Test
    fun lunarDatesRingOnTheirSolarDayAndAPassedYearlessOneInTheNextLunarYear() {
        // Mid-Autumn Festival (lunar 8-15) by Gregorian date.
        val midAutumn = listOf(
            DateTime(2024, 9, 17, 7, 0), DateTime(2025, 10, 6, 7, 0), DateTime(2026, 9, 25, 7, 0),
            DateTime(2027, 9, 15, 7, 0), DateTime(2028, 10, 3, 7, 0), DateTime(2029, 9, 22, 7, 0),
            DateTime(2030, 9, 12, 7, 0), DateTime(2031, 10, 1, 7, 0), DateTime(2032, 9, 19, 7, 0),
            DateTime(2033, 9, 8, 7, 0), DateTime(2034, 9, 27, 7, 0), DateTime(2035, 9, 16, 7, 0))
        // The expected ring is the first listed Gregorian day for lunar month 8 day 15 that is
        // still ahead of now, at 07:00.
        val expected = midAutumn.first { it.isAfterNow }.millis
        assertEquals(expected, next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE, hour = 7, minute = 0, dates = listOf("8-15"), lunar = true)))
        // The past full lunar date is dropped, while the same lunar day written with the expected
        // year matches, so both forms resolve to the same millis.
        assertEquals(expected, next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE, hour = 7, minute = 0, lunar = true,
            dates = listOf("2024-08-15", "${DateTime(expected).year}-8-15"))))
        // A lunar date whose year has already gone has no later occurrence, unlike a yearless one.
        assertNull("a lunar date with a past year never rings",
            next(alarm(Alarm.REPEAT_MODE_SPECIFIC_DATE, hour = 7, minute = 0, dates = listOf("2024-8-15"), lunar = true)))
    }

    @Test
    fun monthlyAlarmsRingOnTheirDayAndSkipMonthsWithoutIt() {
        val now = DateTime.now()
        // Day 1 of next month at 00:00 is always ahead, while day 1 of this month at midnight has
        // normally passed already.
        val firstOfNextMonth = now.plusMonths(1).withDayOfMonth(1)
        assertEquals(DateTime(firstOfNextMonth.year, firstOfNextMonth.monthOfYear, 1, 0, 0).millis,
            next(alarm(Alarm.REPEAT_MODE_MONTHLY, hour = 0, minute = 0, monthly = 1)))

        // A day-31 alarm lands on the next month that has a 31st whose 08:30 is still ahead. The
        // test allows at most 63 days to that point.
        val on31 = DateTime(next(alarm(Alarm.REPEAT_MODE_MONTHLY, monthly = 31))!!)
        assertEquals(31, on31.dayOfMonth)
        assertTrue(on31.isAfterNow && on31.isBefore(now.plusDays(63)))
        // No month with a 31st at 08:30 still ahead comes before it.
        var m = now.withDayOfMonth(1).withTimeAtStartOfDay()
        // Walks month starts from the current month up to the chosen month, and checks that every
        // skipped 31-day month's ring time had already passed.
        while (m.isBefore(on31.withDayOfMonth(1).withTimeAtStartOfDay())) {
            if (m.dayOfMonth().maximumValue == 31) assertTrue(DateTime(m.year, m.monthOfYear, 31, 8, 30).isBeforeNow)
            m = m.plusMonths(1)
        }
        // Day 0 is not a monthly day, so there is no ring time.
        assertNull(next(alarm(Alarm.REPEAT_MODE_MONTHLY, monthly = 0)))
    }

    @Test
    fun yearlyAlarmsRingOnTheirDateAndFebruary29OnlyInLeapYears() {
        val now = DateTime.now()
        val yesterday = now.minusDays(1)
        // Skipped when yesterday was February 29, because its next match is not one year on.
        if (!(yesterday.monthOfYear == 2 && yesterday.dayOfMonth == 29)) {
            // Yesterday's month and day have passed for this year, so the next ring is that date
            // next year at 08:30.
            assertEquals(DateTime(yesterday.year + 1, yesterday.monthOfYear, yesterday.dayOfMonth, 8, 30).millis,
                next(alarm(Alarm.REPEAT_MODE_YEARLY, month = yesterday.monthOfYear, day = yesterday.dayOfMonth)))
        }
        // Lists the leap years from this year through eight years on and takes the first whose
        // February 29 at 08:30 is still ahead.
        val leap = (now.year..now.year + 8).map { DateTime(it, 1, 1, 0, 0) }
            .filter { it.year().isLeap }.map { DateTime(it.year, 2, 29, 8, 30) }.first { it.isAfterNow }
        assertEquals(leap.millis, next(alarm(Alarm.REPEAT_MODE_YEARLY, month = 2, day = 29)))
        // Month 13 and April 31 do not exist, so the scheduler returns null rather than rolling
        // over to another date.
        assertNull(next(alarm(Alarm.REPEAT_MODE_YEARLY, month = 13, day = 1)))
        assertNull("no April 31", next(alarm(Alarm.REPEAT_MODE_YEARLY, month = 4, day = 31)))
    }

    @Test
    fun alarmsWhoseRequestCodesMeetKeepTheirOwnAlarmManagerEntries() {
        val context = RuntimeEnvironment.getApplication()
        val manager = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Each alarm is offset by its index in minutes, so the three get different times about
        // half an hour ahead.
        val at = DateTime.now().plusMinutes(30)
        // 1000 + 1005 is 2000 + 5 (main vs fallback trigger); 505 % 500 is 5 % 500 (warm-ups).
        val ids = listOf(5L, 1005L, 505L)
        ids.forEachIndexed { i, id ->
            AlarmScheduler.scheduleAlarm(context, Alarm(id = id, hour = at.hourOfDay, minute = (at.minuteOfHour + i) % 60,
                title = "码$id", repeatDays = BooleanArray(7)))
        }
        // Counts the entries whose PendingIntent carries this id in ALARM_ID, so entries are
        // matched by id rather than by request code.
        fun entries(id: Long) = manager.scheduledAlarms.count { shadowOf(it.operation!!).savedIntent.getLongExtra("ALARM_ID", 0) == id }
        val each = entries(5L)
        assertTrue("main, fallback, warm-ups and check points", each >= 8)
        // Equal counts show that ids with colliding request codes still kept every entry. A
        // collision would let one alarm's PendingIntent replace another's and lower a count.
        assertEquals(listOf(each, each), listOf(entries(1005L), entries(505L)))

        // Cancelling id 5 must remove only its own entries and leave the two colliding ids
        // untouched.
        AlarmScheduler.cancelAlarm(context, 5L)
        assertEquals(listOf(0, each, each), ids.map { entries(it) })
    }
}
