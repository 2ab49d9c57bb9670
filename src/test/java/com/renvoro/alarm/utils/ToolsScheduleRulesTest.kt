/*
 * Checks ToolsWorkSchedule.computeSnapshot on the default schedule at set times from 16 to 19
 * December 2026, its text fields and validation messages, and ToolsBatteryMonitor's stored
 * thresholds, trigger rule and voice file lists. at() builds each time in the default time zone
 * with seconds and milliseconds zeroed, so the expected second counts come out whole.
 */
package com.renvoro.alarm.utils

import com.renvoro.alarm.utils.ToolsWorkSchedule.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** Work-hours phases and countdowns of the hero, and the battery monitor's thresholds. */
@RunWith(RobolectricTestRunner::class)
class ToolsScheduleRulesTest {
    /** 09:00-18:00, lunch 12:00-13:00, Monday to Friday. */
    private val schedule = ToolsWorkSchedule.defaultSchedule()

    /** 16 December 2026 is a Wednesday. */
    private fun at(day: Int, hour: Int, minute: Int) =
        Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }

    @Test
    fun aWorkDayGoesThroughItsPhasesWithLunchLeftOutOfTheWorkedTime() {
        // Each row is phase, worked, until start and until off, in seconds: at 14:30 worked is 3 h
        // before lunch plus 1.5 h after, 16,200, while until off is plain clock time, 10:30 to
        // 18:00 being 27,000 with lunch inside it.
        val rows = listOf(
            at(16, 8, 0) to listOf(Phase.BEFORE, 0L, 3_600L, 0L),
            at(16, 10, 30) to listOf(Phase.WORKING, 5_400L, 0L, 27_000L),
            at(16, 12, 30) to listOf(Phase.LUNCH, 10_800L, 0L, 19_800L),
            at(16, 14, 30) to listOf(Phase.WORKING, 16_200L, 0L, 12_600L),
            at(16, 19, 0) to listOf(Phase.AFTER, 28_800L, 0L, 0L),
        )
        for ((now, expected) in rows) {
            val s = ToolsWorkSchedule.computeSnapshot(schedule, now)
            assertEquals(expected, listOf(s.phase, s.workedSeconds, s.untilStartWorkSeconds, s.untilOffWorkSeconds))
        }
        val evening = ToolsWorkSchedule.computeSnapshot(schedule, at(16, 19, 0))
        // From Wednesday 19:00 the next start is Thursday 09:00, 14 hours later.
        assertEquals(14 * 3_600L, evening.untilNextWorkStartSeconds)
        assertEquals(listOf("8小时", "12:00-13:00", "今日已下班"), listOf(evening.plannedWorkDurationText, evening.lunchTimeText, evening.statusText))

        val noLunch = ToolsWorkSchedule.computeSnapshot(schedule.copy(lunchBreakEnabled = false), at(16, 12, 30))
        // With lunch off, 09:00 to 12:30 counts in full: 3.5 h, 12,600 s.
        assertEquals(Phase.WORKING to 12_600L, noLunch.phase to noLunch.workedSeconds)
    }

    @Test
    fun weekendsRestUntilMondayAndBadHoursAreRefused() {
        val friday = ToolsWorkSchedule.computeSnapshot(schedule, at(18, 19, 0))
        // Friday 19:00 to Monday 09:00 is two days and 14 hours; Saturday 10:00 to Monday 09:00 is
        // 47 hours, formatted as 1天23小时.
        assertEquals((2 * 24 + 14) * 3_600L, friday.untilNextWorkStartSeconds)
        val saturday = ToolsWorkSchedule.computeSnapshot(schedule, at(19, 10, 0))
        assertEquals(Phase.REST, saturday.phase)
        assertEquals((24 + 23) * 3_600L, saturday.untilNextWorkStartSeconds)
        assertEquals("1天23小时", ToolsWorkSchedule.formatDurationSecondsWithDays(saturday.untilNextWorkStartSeconds))
        // BooleanArray(7) is all false, so no day of the week is a work day.
        assertEquals("无上班安排", ToolsWorkSchedule.computeSnapshot(schedule.copy(workDays = BooleanArray(7)), at(16, 10, 0)).statusText)

        assertNull(ToolsWorkSchedule.validationMessage(schedule))
        assertEquals("下班时间需晚于上班时间", ToolsWorkSchedule.validationMessage(schedule.copy(endHour = 9)))
        assertEquals("午休开始需晚于上班时间", ToolsWorkSchedule.validationMessage(schedule.copy(lunchStartHour = 8)))
        assertEquals("午休结束需早于下班时间", ToolsWorkSchedule.validationMessage(schedule.copy(lunchEndHour = 18)))
        // A stored schedule out of order reads as the default one.
        assertEquals("09:00", ToolsWorkSchedule.computeSnapshot(schedule.copy(startHour = 20), at(16, 10, 0)).startTimeText)
    }

    @Test
    fun batteryThresholdsAreNormalisedAndFireOnAHitOrASmallChargingStep() {
        val app = RuntimeEnvironment.getApplication()
        // The saved list comes back sorted, without duplicates and within 1 to 100, and loadConfig
        // returns the same config.
        val saved = ToolsBatteryMonitor.saveConfig(app, true, listOf(0, 150, 50, 1, 50))
        assertEquals(listOf(1, 50, 100), saved.percentages)
        assertEquals(saved, ToolsBatteryMonitor.loadConfig(app))
        assertEquals("请至少添加一个监控电量", ToolsBatteryMonitor.validationMessage(true, emptyList()))
        assertNull(ToolsBatteryMonitor.validationMessage(false, emptyList()))

        // With threshold 50, (50, 60) fires and (49, 51) does not; with charging true, (51, 48)
        // fires but the larger step (52, 45) and (51, -1) do not.
        assertTrue(ToolsBatteryMonitor.shouldTrigger(50, 60, 50, false))
        assertFalse("discharging past a threshold is no hit", ToolsBatteryMonitor.shouldTrigger(49, 51, 50, false))
        assertTrue(ToolsBatteryMonitor.shouldTrigger(51, 48, 50, true))
        assertFalse(ToolsBatteryMonitor.shouldTrigger(52, 45, 50, true))
        assertFalse(ToolsBatteryMonitor.shouldTrigger(51, -1, 50, true))
        // 47 is voiced as 40 and 7, while 12 has a file of its own.
        assertEquals(listOf("battery.wav", "percent.wav", "40.wav", "7.wav"), ToolsBatteryMonitor.buildVoiceFiles(47))
        assertEquals(listOf("battery.wav", "percent.wav", "12.wav"), ToolsBatteryMonitor.buildVoiceFiles(12))
    }
}
