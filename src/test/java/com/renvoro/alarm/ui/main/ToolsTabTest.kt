/*
 * Robolectric tests that open MainActivity, switch the bottom navigation to the Tools tab and
 * drive each tool card through its own views. Results are then checked in shared preferences, the
 * manager objects and the shown text. Setup clears the PaymentManager singleton and records
 * consent. It then waits for a version check, after which the paywall is on and a free trial is
 * running. Teardown resets the process-wide timer session and stops the local backend. With the
 * main looper paused, idle() advances simulated time so timers tick. Dialogs are reached through
 * ShadowDialog and views by walking the view tree, and activities started by a tap are built from
 * the recorded intent.
 */
package com.renvoro.alarm.ui.main

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.contrarywind.view.WheelView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.data.DateReminder
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.ui.BarrageActivity
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.alarm.ui.tools.WorkScheduleSettingsActivity
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.DateReminderManager
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.ToolsBatteryMonitor
import com.renvoro.alarm.utils.ToolsTimerSession
import com.renvoro.alarm.view.BarrageRenderView
import com.renvoro.alarm.view.BarrageView
import com.renvoro.alarm.view.BaseConverterView
import com.renvoro.alarm.view.DateReminderView
import com.renvoro.alarm.view.MusicView
import com.renvoro.backend.LocalBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The Tools tab as a new user meets it: MainActivity after consent, the tab tapped, each card driven. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ToolsTabTest {
    /**
     * Unlike the Home tests, this is used as a plain Application; it is read afresh on each
     * access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned by toolsTab(), so saveSettings() and the tests that pause and resume must call
     * toolsTab() first.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before fun start() {
        LocalBackend.start()
        // Nulling the static field by reflection makes the next getInstance build a new manager,
        // so payment state from an earlier test does not carry over.
        PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        // The first version check turns the paywall on; a new install's free trial lets the tools in.
        val done = CountDownLatch(1)
        // The latch lets the test block until the check's callback runs, giving up after 20 s.
        AppUpdateChecker.checkNow(app, false) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS) && AppUpdateChecker.isPaymentRequiredCached(app))
        assertTrue(PaymentManager.getInstance(app).isInFreeTrial())
    }

    @After fun stop() {
        // The timer session is one object for the whole process.
        ToolsTimerSession.resetCountdown()
        ToolsTimerSession.resetStopwatch(app)
        LocalBackend.stop()
    }

    /**
     * idleFor moves the paused looper's clock forward by ms and runs every task due in that span,
     * so timers advance in simulated time rather than real time; the default is 500 ms.
     */
    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Opening the tab and then idling lets navigation attach ToolsFragment. single() fails unless
     * exactly one child fragment is shown.
     */
    private fun toolsTab(): View {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.toolsFragment
        idle()
        val host = main.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        return (host.childFragmentManager.fragments.single() as ToolsFragment).requireView()
    }

    /**
     * Takes the next intent recorded on the application, checks its target class, then builds and
     * sets up that activity with the same intent so any extras reach it. Each call consumes one
     * recorded intent.
     */
    private fun <T : Activity> started(cls: Class<T>): T {
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Also asserts that the latest dialog is still showing.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /**
     * Pre-order list of this view followed by all its descendants.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private inline fun <reified V : View> View.all(): List<V> = tree().filterIsInstance<V>()

    /**
     * Matches on either shown text or content description; first() throws if no view matches.
     */
    private fun View.withText(text: String): View = all<View>().first { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Waits for the settings screen's background save to finish it. */
    private fun saveSettings(settings: WorkScheduleSettingsActivity) {
        settings.findViewById<View>(R.id.btnSaveWorkSchedule).performClick()
        // While the activity is not finishing, each round sleeps 25 ms of real time for the
        // background save and idles 50 ms. After 200 rounds it stops, and the assert below fails
        // if the screen never finished.
        repeat(200) { if (!settings.isFinishing) { Thread.sleep(25); idle(50) } }
        assertTrue(settings.isFinishing)
        // Pause and resume let the Tools tab reread the saved settings.
        main.pause().resume()
        idle()
    }

    @Test
    fun workHoursPickedInTheSettingsShowOnTheHero() {
        val tools = toolsTab()
        tools.findViewById<View>(R.id.tools_page_header).performClick()
        val settings = started(WorkScheduleSettingsActivity::class.java)
        settings.findViewById<View>(R.id.rowWorkStart).performClick()
        idle()
        val picker = latestDialog().window!!.decorView
        // The first two wheels in tree order are taken as hour and minute.
        val (hour, minute) = picker.all<WheelView>()
        // These are item indexes; the stored 8 and 30 asserted below show they match the picked
        // hour and minute.
        hour.currentItem = 8
        minute.currentItem = 30
        picker.withText("确定").performClick()
        saveSettings(settings)

        // Mode 0 is Context.MODE_PRIVATE. The -1 defaults below make a missing key fail the
        // comparison.
        val prefs = app.getSharedPreferences("RenvoRoAlarmPrefs", 0)
        assertEquals(8 to 30, prefs.getInt("tools_work_start_hour", -1) to prefs.getInt("tools_work_start_minute", -1))
        val summary = text(tools, R.id.tvWorkScheduleSummary)
        // Only the start time was changed here, so 12:00-13:00 and 18:00 are values the summary
        // already held.
        assertTrue(summary, summary.contains("08:30") && summary.contains("12:00-13:00") && summary.contains("18:00"))
    }

    @Test
    fun batteryThresholdsSaveAndReachTheServiceSettings() {
        val tools = toolsTab()
        tools.findViewById<View>(R.id.toolsBatteryCard).performClick()
        val settings = started(WorkScheduleSettingsActivity::class.java)
        // Tapping the switch turns the monitor on, as the enabled check further down requires.
        settings.findViewById<View>(R.id.switchBatteryMonitor).performClick()
        settings.findViewById<View>(R.id.btnAddBatteryThreshold).performClick()
        idle()
        val dialog = latestDialog()
        // Progress 36 is expected to show as 37%, so the dialog's percent is the progress plus
        // one.
        dialog.findViewById<SeekBar>(R.id.seekBatteryPercent).progress = 36
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(text(settings.window.decorView, R.id.tvBatteryMonitorPreview).contains("37%"))
        saveSettings(settings)

        // The threshold is checked in two stores: the monitor's own config holds it as a number,
        // the alarm settings hold it as text.
        val config = ToolsBatteryMonitor.loadConfig(app)
        assertTrue(config.enabled && 37 in config.percentages)
        val stored = runBlocking { AlarmPreferences(app).alarmSettings.first() }
        assertTrue(stored.personalizedBatteryReminderEnabled && "37" in stored.personalizedBatteryPercentages)
        assertTrue(text(tools, R.id.tvBatteryThresholdLine).contains("37%"))
    }

    @Test
    fun aTenSecondCountdownRunsToZeroAndPlaysTheFinalCount() {
        val played = mutableListOf<DataSource>()
        // The provider records every source a MediaPlayer is given and reports a 2 s length. It is
        // synchronized because the players are set up off the test thread.
        ShadowMediaPlayer.setMediaInfoProvider { source -> synchronized(played) { played += source }; ShadowMediaPlayer.MediaInfo(2_000, 0) }
        val tools = toolsTab()
        tools.findViewById<View>(R.id.circularCountdown).performClick()
        idle()
        val dialog = latestDialog().window!!.decorView
        // The first three NumberPickers in tree order are hours, minutes and seconds.
        val (h, m, s) = dialog.all<NumberPicker>()
        h.value = 0; m.value = 0; s.value = 10
        dialog.withText("确定").performClick()
        val primary = tools.findViewById<TextView>(R.id.btnCountdownPrimary)
        primary.performClick()
        idle(100)
        assertEquals("暂停", primary.text.toString())

        // 10.5 s of simulated time covers the 10 s countdown with a margin.
        idle(10_500)
        assertEquals(ToolsTimerSession.CountdownState.FINISHED, ToolsTimerSession.countdownState)
        assertEquals("重新开始", primary.text.toString())
        // The final count (10.wav … 1.wav, sjd.wav) is read and merged on a thread of its own.
        repeat(100) { if (synchronized(played) { played.isEmpty() }) Thread.sleep(50) }
        assertTrue("the merged final count went to a MediaPlayer", synchronized(played) { played.isNotEmpty() })
    }

    @Test
    fun theStopwatchRunsPausesResumesAndResets() {
        val tools = toolsTab()
        tools.findViewById<View>(R.id.tabStopwatch).performClick()
        val primary = tools.findViewById<TextView>(R.id.btnStopwatchPrimary)
        val reset = tools.findViewById<View>(R.id.btnStopwatchReset)
        primary.performClick()
        // 3 s of simulated time, so the elapsed value asserted next must land within 100 ms of
        // 3000.
        idle(3_000)
        assertEquals("暂停", primary.text.toString())
        primary.performClick()
        val paused = ToolsTimerSession.stopwatchElapsed
        assertTrue(paused in 2_900..3_100)
        // While paused, 2 s pass and the elapsed value must not move.
        idle(2_000)
        assertEquals("继续", primary.text.toString())
        assertEquals(paused, ToolsTimerSession.stopwatchElapsed)
        primary.performClick()
        idle(1_000)
        // 3 s counted before the pause plus 1 s after resuming makes about 4000 ms.
        assertTrue("the paused time is not counted", ToolsTimerSession.stopwatchElapsed in 3_900..4_100)

        reset.performClick()
        assertEquals(0L, ToolsTimerSession.stopwatchElapsed)
        assertEquals("开始", primary.text.toString())
        // After a reset there is nothing to clear, so the reset button is disabled.
        assertFalse(reset.isEnabled)
    }

    private fun reminderRows(card: DateReminderView): List<View> {
        val list = card.findViewById<RecyclerView>(R.id.rvDateReminders)
        // measure(0, 0) is an unspecified spec; the manual 1000 × 4000 layout makes the
        // RecyclerView create child views, since childCount counts only laid-out rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Opens the add dialog, types the note, optionally picks lunar, opens the date picker and lets
     * pick set it. It then confirms the picker and then the add dialog. The add dialog is returned
     * so callers can see whether it closed (saved) or stayed open (refused).
     */
    private fun addReminder(card: DateReminderView, note: String, pick: (View) -> Unit, lunar: Boolean = false): Dialog {
        card.findViewById<View>(R.id.btnAddDateReminder).performClick()
        idle()
        val dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.etReminderNote).setText(note)
        if (lunar) dialog.findViewById<RadioButton>(R.id.rbLunar).isChecked = true
        dialog.findViewById<View>(R.id.btnSelectDate).performClick()
        idle()
        val picker = latestDialog()
        pick(picker.window!!.decorView)
        picker.findViewById<View>(R.id.btnConfirm).performClick()
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        return dialog
    }

    @Test
    fun dateRemindersAreAddedListedEditedAndDeleted() {
        val tools = toolsTab()
        val card = tools.all<DateReminderView>().single()
        // Next year's 1 January is always ahead, so the countdown is a future day count.
        val nextYear = org.joda.time.DateTime.now().year + 1
        val solar: (View) -> Unit = { v ->
            v.findViewById<NumberPicker>(R.id.yearPicker).value = nextYear
            v.findViewById<NumberPicker>(R.id.monthPicker).value = 1
            v.findViewById<NumberPicker>(R.id.dayPicker).value = 1
        }
        val dialog = addReminder(card, "元旦", solar)
        assertFalse(dialog.isShowing)
        val stored = DateReminderManager.getReminders(app).single()
        assertEquals(listOf(nextYear, 1, 1, false), listOf(stored.year, stored.month, stored.day, stored.isLunar))
        // The row must show the same day count the manager computes for the stored reminder.
        val days = DateReminderManager.calculateDaysToReminder(stored)
        val row = reminderRows(card).single()
        assertTrue(text(row, R.id.tvReminderNote).contains("元旦"))
        assertTrue(text(row, R.id.tvReminderCountdown).contains("$days"))

        // A duplicate name and an empty note are refused; the dialog stays open.
        assertTrue(addReminder(card, "元旦", solar).isShowing)
        assertEquals("已存在相同备注名称的提醒", ShadowToast.getTextOfLatestToast())
        // A note of only spaces is refused the same way as an empty one.
        val empty = addReminder(card, "  ", solar)
        assertTrue(empty.isShowing)
        assertEquals("请输入提醒内容", empty.findViewById<EditText>(R.id.etReminderNote).error.toString())
        assertEquals(1, DateReminderManager.getReminders(app).size)

        // Lunar 2025 has a leap sixth month: the picker's position 7 is 闰六月, kept as the leap month.
        addReminder(card, "闰月生日", { v ->
            v.findViewById<NumberPicker>(R.id.yearPicker).value = 2025
            // Setting value in code does not fire the listener, so it is called by hand to rebuild
            // the months for 2025 before position 7 is picked.
            v.findViewById<NumberPicker>(R.id.yearPicker).let { shadowOf(it).onValueChangeListener.onValueChange(it, 0, 2025) }
            v.findViewById<NumberPicker>(R.id.monthPicker).value = 7
            v.findViewById<NumberPicker>(R.id.dayPicker).value = 1
        }, lunar = true)
        val leap = DateReminderManager.getReminders(app).single { it.isLunar }
        // The leap month is stored as month 6 with isLeapMonth set.
        assertEquals(listOf(2025, 6, 1, true), listOf(leap.year, leap.month, leap.day, leap.isLeapMonth))
        assertTrue(reminderRows(card).any { text(it, R.id.tvReminderDate).contains("闰六月初一") })

        // Edit: the row's edit button opens the dialog filled in; a new name is saved under the same id.
        reminderRows(card).first { text(it, R.id.tvReminderNote).contains("元旦") }.findViewById<View>(R.id.btnEditReminder).performClick()
        idle()
        val edit = latestDialog()
        assertEquals("元旦", edit.findViewById<EditText>(R.id.etReminderNote).text.toString())
        edit.findViewById<EditText>(R.id.etReminderNote).setText("新年")
        edit.findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        // Filtering out the lunar reminder leaves the edited one; it keeps its id and carries the
        // new note.
        assertEquals(listOf(stored.id to "新年"), DateReminderManager.getReminders(app).filter { !it.isLunar }.map { it.id to it.note })

        // Delete asks first; only the confirm button removes the row.
        reminderRows(card).first { text(it, R.id.tvReminderNote).contains("新年") }.findViewById<View>(R.id.btnDeleteReminder).performClick()
        idle()
        // The confirm button in the delete dialog is what removes the reminder.
        latestDialog().findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        assertEquals(listOf("闰月生日"), DateReminderManager.getReminders(app).map { it.note })
        assertEquals(1, reminderRows(card).size)
    }

    @Test
    fun aReminderSavedElsewhereShowsOnReturnInItsComingYear() {
        val card = toolsTab().all<DateReminderView>().single()
        // A yearly reminder entered ten years ago whose day is still to come this year.
        val year = org.joda.time.DateTime.now().year
        // 31 December is never earlier than today, so the repeating reminder from ten years back
        // should show in the current year.
        DateReminderManager.addReminder(app, DateReminder(note = "生日", year = year - 10, month = 12, day = 31, isLunar = false, isRepeat = true))
        // Pause and resume make the card reload reminders written straight through the manager.
        main.pause().resume()
        idle()
        val shown = text(reminderRows(card).single(), R.id.tvReminderDate)
        assertTrue(shown, shown.contains("${year}年12月31日"))
    }

    @Test
    fun theConverterShows255InEveryBase() {
        val card = toolsTab().all<BaseConverterView>().single()
        val input = card.findViewById<EditText>(R.id.base_converter_input)
        input.setText("255")
        card.findViewById<View>(R.id.btn_convert).performClick()
        val shown = input.text.toString()
        // 255 is 2^8 − 1, giving eight ones, and 4^4 − 1, giving 3333. It is also 3·64 + 7·8 + 7 =
        // 377 in octal, ff in hex, and 7·32 + 31 in base 32, where 31 is written v. The results
        // are written back into the input box.
        for (line in listOf("二进制为:11111111", "四进制为:3333", "八进制为:377", "十六进制为:ff", "三十二进制为:7v")) {
            assertTrue(shown, shown.contains(line))
        }
        assertFalse(input.isEnabled)
    }

    @Test
    fun theBarragePreviewsItsTextAndOpensFullScreen() {
        val card = toolsTab().all<BarrageView>().single()
        card.findViewById<EditText>(R.id.etBarrageText).setText("生日快乐")
        idle()
        // The render view's text is read from its private config field through reflection.
        fun BarrageRenderView.shownText() = (BarrageRenderView::class.java.getDeclaredField("config")
            .apply { isAccessible = true }.get(this) as BarrageView.BarrageConfig).text
        assertEquals("生日快乐", card.findViewById<BarrageRenderView>(R.id.barragePreview).shownText())

        card.findViewById<View>(R.id.btnFullscreenPlay).performClick()
        val full = started(BarrageActivity::class.java)
        idle()
        val render = full.findViewById<BarrageRenderView>(R.id.barrageRenderView)
        assertEquals("生日快乐", render.shownText())
        assertTrue(render.isRunning)
    }

    @Test
    fun theMusicCardListsTheBuiltInTracksPlaysOneAndAsksForLocalAudio() {
        // Every media source reports a 5 s length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        // Granted at install as normal permissions are, so the start asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK,
            Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
        val card = toolsTab().all<MusicView>().single()
        val list = card.findViewById<RecyclerView>(R.id.musicList)
        // The built-in list holds 10 tracks.
        assertEquals(10, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        val first = list.getChildAt(0)
        assertEquals("纯音乐一", text(first, R.id.tvMusicName))

        first.findViewById<View>(R.id.ibPlayMusic).performClick()
        idle()
        assertTrue(MusicView.isGlobalMusicPlaying())
        // An unknown media error rebuilds the player, which plays on.
        val player = MusicView::class.java.getDeclaredField("staticMediaPlayer").apply { isAccessible = true }.get(null) as MediaPlayer
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        idle()
        assertTrue(MusicView.isGlobalMusicPlaying())
        // Tapping the same row's button again stops playback.
        first.findViewById<View>(R.id.ibPlayMusic).performClick()
        idle()
        assertFalse(MusicView.isGlobalMusicPlaying())

        // 本地音乐 asks for the audio permission; the grant is answered and the card reads local audio (none here).
        card.findViewById<View>(R.id.rbLocalRingtone).performClick()
        // The shadow records the last permission request, including its request code.
        val asked = shadowOf(main.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The grant result is not delivered by itself, so the test passes the granted result to
        // the activity.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The audio scan ends in a toast, polled for up to 100 rounds of 20 ms of real sleep and
        // 50 ms of idle.
        repeat(100) { if (ShadowToast.getTextOfLatestToast() != "该设备上无任何歌曲") { Thread.sleep(20); idle(50) } }
        assertEquals("该设备上无任何歌曲", ShadowToast.getTextOfLatestToast())
    }
}
