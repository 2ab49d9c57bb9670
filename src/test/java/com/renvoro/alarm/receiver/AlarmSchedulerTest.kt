/*
 * Covers the next-ring time of a weekly alarm, and the set-and-cancel round trip of a one-time
 * alarm against Robolectric's shadow AlarmManager. Both tests compare against the live clock, so
 * they assert ranges (within a day or a week) instead of fixed instants.
 */
package com.renvoro.alarm.receiver

import android.app.AlarmManager
import android.content.Context
import com.renvoro.alarm.data.model.Alarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulerTest {
    /**
     * Milliseconds in one day, used for the range bounds.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun weeklyAlarmsRingOnTheirWeekdayWithinAWeek() {
        // Index 0 is Monday: only Wednesday set.
        val days = BooleanArray(7).also { it[2] = true }
        // With isRepeat on and only index 2 set, the result must be a Wednesday at 06:30 within
        // the next seven days.
        val next = AlarmScheduler.getNextAlarmTime(Alarm(hour = 6, minute = 30, title = "周三", isRepeat = true, repeatDays = days))!!
        val cal = Calendar.getInstance().apply { timeInMillis = next }
        assertEquals(Calendar.WEDNESDAY, cal.get(Calendar.DAY_OF_WEEK))
        assertEquals(6 to 30, cal.get(Calendar.HOUR_OF_DAY) to cal.get(Calendar.MINUTE))
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 7 * day)

        assertNull("a repeating alarm with no day never rings",
            AlarmScheduler.getNextAlarmTime(Alarm(hour = 6, minute = 30, title = "无", isRepeat = true, repeatDays = BooleanArray(7))))
    }

    @Test
    fun aOneTimeAlarmIsSetWithAlarmManagerAndCancelled() {
        val context = RuntimeEnvironment.getApplication()
        val alarm = Alarm(id = 42, hour = 7, minute = 0, title = "一次", repeatDays = BooleanArray(7))
        val expected = AlarmScheduler.getNextAlarmTime(alarm)!!
        // A one-time 07:00 alarm resolves to the next 07:00: today if it is still ahead, otherwise
        // tomorrow, so it is at most one day away.
        assertTrue(expected > System.currentTimeMillis() && expected <= System.currentTimeMillis() + day)

        AlarmScheduler.scheduleAlarm(context, alarm)
        val manager = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The shadow entry is matched on the very trigger time that getNextAlarmTime returned.
        assertNotNull(manager.scheduledAlarms.firstOrNull { it.triggerAtTime == expected })

        AlarmScheduler.cancelAlarm(context, 42)
        // cancelAlarm, given only the id, removes that entry.
        assertNull(manager.scheduledAlarms.firstOrNull { it.triggerAtTime == expected })
    }
}
