/*
 * Drives ToolsTimerSession, one object shared by every test in the process, with the main looper
 * paused so idle(ms) advances the clock and runs the ticks due in that span. @After resets both
 * the countdown and the stopwatch so no state carries into the next test, and field() reads
 * private fields by reflection to check each tool's announcement state.
 */
package com.renvoro.alarm.utils

import android.os.Looper
import com.renvoro.alarm.utils.ToolsTimerSession.CountdownState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.time.Duration

/** The countdown and stopwatch session under the Tools tab: timing from the clock, and each tool's own announcements. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ToolsTimerSessionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val session = ToolsTimerSession

    @After fun reset() {
        session.resetCountdown()
        session.resetStopwatch(app)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun field(name: String): Any? =
        ToolsTimerSession::class.java.getDeclaredField(name).apply { isAccessible = true }.get(session)

    @Test
    fun countdownPausesWithoutLosingTimeAndAZeroDurationBecomesOneSecond() {
        session.bindContext(app)
        session.updateDurationSelection(0, 0, 0)
        assertEquals(1_000L, session.totalMillis)

        session.updateDurationSelection(0, 1, 0)
        session.startCountdown(app)
        // A one-minute countdown run for 20 s must leave 40 s, give or take 100 ms.
        idle(20_000)
        session.pauseCountdown()
        assertEquals(CountdownState.PAUSED, session.countdownState)
        assertTrue(session.remainingMillis in 39_900L..40_000L)
        // The 30 s paused must not count; after resuming, 39 s leaves it running and 1.1 s more,
        // 40.1 s in all, finishes it at 0.
        idle(30_000)
        session.resumeCountdown(app)
        idle(39_000)
        assertEquals(CountdownState.RUNNING, session.countdownState)
        idle(1_100)
        assertEquals(CountdownState.FINISHED, session.countdownState)
        assertEquals(0L, session.remainingMillis)

        session.updateDurationSelection(0, 0, 30)
        assertEquals("a finished countdown takes the new duration", 30_000L, session.remainingMillis)
    }

    @Test
    fun startingOrResettingOneToolLeavesTheOthersAnnouncementsAlone() {
        session.startStopwatch(app)
        idle(12_000)
        // Twelve seconds of stopwatch leave its announce baseline at 0.
        assertEquals(0, field("lastStopwatchAnnounceSec"))
        // Starting and resetting the countdown must not clear the stopwatch's baseline, which
        // would make it announce "已经过去…" at once.
        session.updateDurationSelection(0, 0, 5)
        session.startCountdown(app)
        idle(100)
        // Within 100 ms of starting a 5-second countdown the final voice has begun.
        assertEquals(true, field("finalCountdownVoiceStarted"))
        session.resetCountdown()
        assertEquals(0, field("lastStopwatchAnnounceSec"))

        // Resetting the stopwatch must not stop the countdown's final voice.
        session.startCountdown(app)
        idle(100)
        session.resetStopwatch(app)
        assertEquals(true, field("finalCountdownVoiceStarted"))
    }
}
