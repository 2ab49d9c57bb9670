/*
 * Robolectric tests that open MainActivity after privacy consent is recorded and check the Home
 * tab: the hero clock, lunar and holiday lines, the holiday countdown list, calendar day taps and
 * the add button. Setup starts the local backend, and teardown stops it and puts the Joda clock
 * back on system time. The main looper is paused, so nothing queued on it runs until the test
 * idles it. Each UI action is therefore followed by an explicit idle, and values that arrive later
 * are polled through waitFor. Expected texts come either from a fixed Joda date or from
 * ChineseDateUtils for today's real date.
 */
package com.renvoro.alarm.ui.main

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.haibin.calendarview.MonthView
import com.renvoro.alarm.R
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.backend.LocalBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** The Home tab as a user sees it after consent: hero lines, calendar, holiday countdown, add button. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HomeTabTest {
    /**
     * Cast to the app class so tests can reach alarmPreferences; being a getter, it reads the
     * current Robolectric application on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RenvoRoAlarmApp

    @Before fun start() { LocalBackend.start(); PrivacyPolicyDialog.markPrivacyPolicyAgreed(app) }
    /**
     * Restoring the system clock keeps the fixed time set by the hero test from reaching later
     * tests in the same process.
     */
    @After fun stop() { LocalBackend.stop(); DateTimeUtils.setCurrentMillisSystem() }

    /**
     * Each round runs the queued main-thread work, then checks cond. It allows up to 300 rounds
     * with a 20 ms real sleep between them, about 6 s in all, so work off the main thread can
     * progress. When the time runs out it fails with the given label.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * setup() drives create, start and resume; the idle then runs the work those steps posted to
     * the paused looper.
     */
    private fun open(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Depth-first search that checks the root before its children in child order. It returns the
     * first view of the requested type, or null if the subtree has none.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /** Taps cell [index] (0..41, Sunday first) of the shown month page. */
    private fun tapCell(month: MonthView, index: Int) {
        // The padded width is split into 7 columns and the height into 6 rows, and the tap lands
        // in the middle of a cell. Example: width 700 with no padding gives 100 per column, so
        // index 10 (column 3, row 1) is x = 350; with height 600, y = 100 × 1.5 = 150. The width
        // is divided as an integer before the float multiply.
        val x = month.paddingLeft + ((month.width - month.paddingLeft - month.paddingRight) / 7) * (index % 7 + 0.5f)
        val y = (month.height / 6) * (index / 7 + 0.5f)
        val t = SystemClock.uptimeMillis()
        // Down and up go to the same point 50 ms apart, and the idle runs whatever the tap posted.
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun heroShowsTheClockAsSetAndTheLunarAndHolidayLinesOfAKnownDate() {
        // 2025-08-01 is the 8th of the leap 6th month of 乙巳; 七夕 (7th of the 7th month) is 2025-08-29.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2025, 8, 1, 9, 0).millis)
        // The 12-hour format is set before the activity opens, so the first render already uses
        // the 上午/下午 prefix.
        runBlocking { app.alarmPreferences.updateAlarmSettings(AlarmSettings(is24HourFormat = false)) }
        val main = open()
        val activity = main.get()
        assertEquals("农历 闰六月初八 | 乙巳蛇年 · 癸未月 · 壬寅日", text(activity, R.id.tv_home_hero_lunar))
        // From the fixed 2025-08-01 to 七夕 on 2025-08-29 is 28 days.
        assertEquals("距离七夕节还有28天", text(activity, R.id.tv_home_hero_holiday))
        // The time is matched only by shape, not by value, and the message shows the actual text
        // if it fails.
        assertTrue(text(activity, R.id.tv_home_hero_time), text(activity, R.id.tv_home_hero_time).matches(Regex("(上午|下午) \\d{1,2}:\\d{2}:\\d{2}")))

        // copy() keeps every other stored setting and flips only the clock format.
        runBlocking {
            app.alarmPreferences.updateAlarmSettings(app.alarmPreferences.alarmSettings.first().copy(is24HourFormat = true))
        }
        // Pause and resume make the activity pick up the changed setting; waitFor covers the
        // change arriving after a delay.
        main.pause().resume()
        waitFor("24 h clock") { text(activity, R.id.tv_home_hero_time).matches(Regex("\\d{2}:\\d{2}:\\d{2}")) }
    }

    @Test
    fun countdownCalendarTapsTodayAndAddButton() {
        // This test runs on the real date, so every expectation is computed from LocalDate.now()
        // and the same holiday tables.
        val activity = open().get()
        val today = LocalDate.now()

        // The countdown card lists this year's festivals; its next row and the hero line agree with the tables.
        val rv = activity.findViewById<View>(R.id.holidayCountdownView).findViewById<RecyclerView>(R.id.rvHolidayCountdown)
        waitFor("countdown rows") { (rv.adapter?.itemCount ?: 0) > 0 }
        val entries = ChineseDateUtils.getHolidayCountdownEntries(today.year)
        assertEquals(entries.size, rv.adapter!!.itemCount)
        // Only negative differences count as past, so a festival falling today (0) counts as
        // remaining.
        val past = entries.count { it.daysDiff < 0 }
        assertEquals("今年共${entries.size}个节日，已过${past}个，还剩${entries.size - past}个",
            activity.findViewById<TextView>(R.id.tvHolidaySummary).text.toString())
        // Only solar entries are checked with plain day arithmetic; lunar dates would need
        // conversion first.
        for (e in entries.filter { !it.isLunar }) {
            assertEquals(e.name, ChronoUnit.DAYS.between(today, LocalDate.of(today.year, e.month, e.day)).toInt(), e.daysDiff)
        }
        // The first entry strictly in the future; -1 when none remain this year, in which case the
        // row checks are skipped.
        val next = entries.indexOfFirst { it.daysDiff > 0 }
        if (next >= 0) {
            // The row is scrolled into place so a view holder is bound for it; otherwise
            // findViewHolderForAdapterPosition could return null.
            rv.scrollToPosition(next)
            shadowOf(Looper.getMainLooper()).idle()
            val row = rv.findViewHolderForAdapterPosition(next)!!.itemView
            assertTrue(row.findViewById<TextView>(R.id.tvHolidayName).text.endsWith(entries[next].name))
            assertTrue(row.findViewById<TextView>(R.id.tvHolidayCountdown).text.endsWith("还剩${entries[next].daysDiff}天"))
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvHolidayTag).visibility)
            // The hero line is compared only when no festival falls today.
            if (entries.none { it.daysDiff == 0 }) {
                assertEquals("距离${entries[next].name}还有${entries[next].daysDiff}天", text(activity, R.id.tv_home_hero_holiday))
            }
        }

        // Tapping a day of this month shows how far it is from today.
        val month = find(activity.findViewById(R.id.calendarView), MonthView::class.java)!!
        // tapCell divides the view's size, so a zero-sized page would put every tap at the origin.
        assertTrue("month page is laid out", month.width > 0 && month.height > 0)
        val first = today.withDayOfMonth(1)
        // DayOfWeek runs Monday = 1 to Sunday = 7, and % 7 turns Sunday into 0 to match the
        // Sunday-first grid. Example: a month starting on Wednesday gives offset 3, so day 1 sits
        // in cell 3.
        val offset = first.dayOfWeek.value % 7
        // The target is three days ahead if that stays in this month, otherwise three days back.
        // Example: on the 30th of a 31-day month, the 33rd does not exist, so the target is the
        // 27th.
        val target = if (today.plusDays(3).month == today.month) today.plusDays(3) else today.minusDays(3)
        // The cell is the offset plus the day of month minus one.
        tapCell(month, offset + target.dayOfMonth - 1)
        val info = activity.findViewById<TextView>(R.id.tvDaysInfo)
        assertEquals(View.VISIBLE, info.visibility)
        val word = if (target.isAfter(today)) "还剩下" else "已过去"
        assertEquals("${target.dayOfMonth}日${word}3天", info.text.toString())

        // The last cell is always next month's: tapping it turns the page; "today" turns it back.
        tapCell(month, 41)
        val nextMonth = first.plusMonths(1)
        assertEquals("${nextMonth.year}年${nextMonth.monthValue}月", text(activity, R.id.calendarTitle))
        // Cell 41 holds the day 41 − offset days after the 1st. Example: offset 3 gives the 1st
        // plus 38 days.
        val afterTap = first.plusDays(41L - offset)
        assertEquals("${afterTap.dayOfMonth}日还剩下${ChronoUnit.DAYS.between(today, afterTap)}天", info.text.toString())
        activity.findViewById<View>(R.id.fl_today).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${today.year}年${today.monthValue}月", text(activity, R.id.calendarTitle))
        assertEquals(View.GONE, info.visibility)

        // The add button opens the alarm editor.
        activity.findViewById<View>(R.id.btnAddAlarm).performClick()
        // The Robolectric shadow records the started intent without launching anything, so only
        // its target class is checked.
        assertEquals(AlarmAddActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
