/*
 * Tests the alarm editor's refusals against the real app and its repository. Before each test the
 * local backend is started, consent is marked, the PaymentManager singleton is cleared through
 * reflection and the alarm table is emptied, so nothing left by earlier tests affects the outcome.
 * Each editor is built with Robolectric, its time is set through the wheel picker dialog, and its
 * save button is pressed. A successful save shows as the activity finishing, and a refusal shows
 * as a toast with the expected text while the activity stays open. waitFor polls the paused main
 * looper because the repository's work completes away from the test thread.
 */
package com.renvoro.alarm.ui.alarm

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.contrarywind.view.WheelView
import com.renvoro.alarm.R
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.backend.LocalBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The editor's refusals (a duplicate of a stored alarm, a date mode with no date) and its date summary. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AlarmEditorTest {
    /**
     * The cast is needed because the repository lives on the app's own Application subclass.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RenvoRoAlarmApp

    @Before fun start() {
        LocalBackend.start()
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        // PaymentManager is a process-wide singleton holding the Application of an earlier test.
        PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The database is an app-wide singleton that outlives a test: start from an empty table.
        runBlocking { app.alarmRepository.getAllAlarms().first().forEach { app.alarmRepository.deleteAlarm(it) } }
    }
    @After fun stop() { LocalBackend.stop() }

    /**
     * Each round runs the main looper, checks the condition, then sleeps 20 ms so background
     * database work can progress. 300 rounds give about 6 seconds of sleep before an
     * AssertionError that names what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            // idle runs only the tasks that are already due; it does not move the shadow clock.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    /**
     * first() takes the list the Flow currently emits, and runBlocking holds the test thread until
     * it arrives.
     */
    private fun alarms(): List<Alarm> = runBlocking { app.alarmRepository.getAllAlarms().first() }

    /**
     * A depth-first walk that returns every view of the type in child order. A matching view's own
     * children are not searched, so a matching root gives a list of just that root.
     */
    private fun <T : View> all(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { all(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** A new editor with its time picked through the picker, as a user sets it. */
    private fun editorAt(hour: Int, minute: Int): AlarmAddActivity {
        val editor = Robolectric.buildActivity(AlarmAddActivity::class.java).setup().get()
        editor.findViewById<View>(R.id.timeRowContainer).performClick()
        // The latest dialog is the time picker the tap has just opened.
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // The first two wheels in view order are taken as hour and minute; fewer than two makes
        // the destructuring throw.
        val (h, m) = all(root, WheelView::class.java)
        // The wheels are set directly, for example to items 7 and 15 for editorAt(7, 15).
        h.setCurrentItem(hour)
        m.setCurrentItem(minute)
        // first throws if no text view in the picker reads 确定.
        all(root, TextView::class.java).first { it.text == "确定" }.performClick()
        return editor
    }

    private fun saveRefused(editor: AlarmAddActivity, message: String) {
        // The reset keeps a toast from an earlier step from satisfying the wait.
        ShadowToast.reset()
        editor.findViewById<View>(R.id.btnSaveAlarm).performClick()
        waitFor(message) { ShadowToast.getTextOfLatestToast() == message }
        // A refused save must leave the editor open.
        assertFalse(editor.isFinishing)
    }

    /** Daily again after visiting monthly and yearly, which fill in a default day. */
    private fun dailyViaMonthlyAndYearly(editor: AlarmAddActivity) = editor.apply {
        findViewById<View>(R.id.alarmPeriodHeader).performClick()
        // The order matters: monthly and yearly fill in a default day before daily is chosen
        // again, and the test later checks that daily stored none of it.
        listOf(R.id.monthlyRadio, R.id.yearlyRadio, R.id.dailyRadio).forEach { findViewById<View>(it).performClick() }
    }

    @Test
    fun aDuplicateAndADateModeWithoutDatesAreRefused() {
        val first = dailyViaMonthlyAndYearly(editorAt(7, 15))
        first.findViewById<View>(R.id.btnSaveAlarm).performClick()
        // Finishing is how a successful save shows itself.
        waitFor("first saved") { first.isFinishing }
        assertEquals(listOf(7 to 15), alarms().map { it.hour to it.minute })
        // All three day fields read 0, so the defaults from the monthly and yearly visits were not
        // kept.
        assertEquals(listOf(0, 0, 0), alarms().single().run { listOf(repeatMonthlyDay, repeatYearlyMonth, repeatYearlyDay) })

        // The same time after the same detour matches the stored alarm and is refused as a
        // duplicate.
        saveRefused(dailyViaMonthlyAndYearly(editorAt(7, 15)), "已存在相同设置的闹钟")

        // The third editor switches to the specific-date mode but picks no date.
        val dated = editorAt(7, 15)
        dated.findViewById<View>(R.id.alarmPeriodHeader).performClick()
        dated.findViewById<View>(R.id.specificDateRadio).performClick()
        saveRefused(dated, "请至少选择一个日期")
        // Neither refused save added a row.
        assertEquals(1, alarms().size)

        // A picked date shows in the summary's count at once.
        dated.findViewById<View>(R.id.btnAddSpecificDate).performClick()
        // The date dialog is confirmed without changing its selection.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        // The number in parentheses counts the picked dates, so one pick reads (1).
        assertEquals("指定日期·阳历(1)", dated.findViewById<TextView>(R.id.alarmPeriodValueTextView).text.toString())
    }
}
