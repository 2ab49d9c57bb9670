/*
 * Drives the main screen's alarm tab and the alarm editor end to end under Robolectric, with the
 * real app, its repository and the shadow AlarmManager. Setup matches the editor tests: backend
 * started, consent stored, PaymentManager singleton cleared and alarm table emptied, so the
 * first-start sample alarm is created again in every test. Helpers open the tab and wait for the
 * sample, find a list row by alarm title, drive an editor from the intent the main screen recorded
 * until a save closes it, and read stored alarms and AlarmManager schedules back by alarm id. The
 * tests cover the add, toggle, edit and delete cycle, the banner's next-ring text for monthly,
 * date and yearly modes, the refused switch once the trial is over, and the release of preview
 * media players.
 */
package com.renvoro.alarm.ui.main

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.contrarywind.view.WheelView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvoro.alarm.R
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.data.AlarmRingtoneCatalog
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.utils.ActivationRestrictionManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.PaymentManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.alarm.AlarmRingActivity
import com.renvoro.alarm.ui.common.PrivacyPolicyDialog
import com.renvoro.backend.LocalBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.Duration

/** The alarm tab and its editor as a user drives them: add, list, banner, toggle, edit, delete. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AlarmListFlowTest {
    private val app get() = RuntimeEnvironment.getApplication() as RenvoRoAlarmApp
    private val repo get() = app.alarmRepository
    /**
     * The shadow records what the app schedules with AlarmManager without firing anything.
     */
    private val alarmManager get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before fun start() {
        LocalBackend.start()
        PrivacyPolicyDialog.markPrivacyPolicyAgreed(app)
        // PaymentManager is a process-wide singleton holding the Application of an earlier test.
        PaymentManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The database is an app-wide singleton that outlives a test: start from an empty table.
        runBlocking { repo.getAllAlarms().first().forEach { repo.deleteAlarm(it) } }
    }
    @After fun stop() { LocalBackend.stop() }

    /**
     * Unlike a plain idle, each round also moves the clock 50 ms, so delayed posts run too. Up to
     * 300 rounds give 15 seconds of looper time and about 6 seconds of real sleep.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun alarms(): List<Alarm> = runBlocking { repo.getAllAlarms().first() }

    /** Main screen on the alarm tab, after the first-install sample alarm has been made. */
    private fun alarmTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the timer tab brings up the alarm list.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.timerFragment
        // The wait needs both a stored alarm and a drawn row, because the sample is created on
        // first start after setup emptied the table.
        waitFor("sample alarm") { alarms().isNotEmpty() && main.findViewById<RecyclerView>(R.id.rvAlarmList).childCount > 0 }
        return main
    }

    /** The row of the alarm titled [title], scrolled into view as a user would. */
    private fun row(main: MainActivity, title: String): View? {
        val rv = main.findViewById<RecyclerView>(R.id.rvAlarmList)
        // The position comes from the adapter's currentList, so rows that are off screen are found
        // too; -1 returns null.
        val pos = (rv.adapter as AlarmListAdapter).currentList.indexOfFirst { it.title == title }
        if (pos < 0) return null
        // RecyclerView creates holders only for laid-out rows, so scrolling and idling are needed
        // before the holder can be looked up.
        rv.scrollToPosition(pos)
        shadowOf(Looper.getMainLooper()).idle()
        // takeIf rejects a holder that still shows another alarm's note, such as a recycled row
        // not yet rebound, so callers keep waiting until the row reads 闹钟名称： plus the title.
        return rv.findViewHolderForAdapterPosition(pos)?.itemView
            ?.takeIf { it.findViewById<TextView>(R.id.alarm_note).text.toString() == "闹钟名称：$title" }
    }

    /**
     * Takes any Activity, so it serves both the main screen and the editor.
     */
    private fun text(main: android.app.Activity, id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun <T : View> all(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { all(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The editor the tapped control started, driven until it closes after save. */
    private fun editor(from: MainActivity, fill: (AlarmAddActivity) -> Unit) {
        // Reading the intent also removes it from the recorded queue, so the next editor call sees
        // only the next start.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(AlarmAddActivity::class.java.name, intent.component!!.className)
        // Built from the recorded intent, the editor gets the same extras as in the app, so an
        // edit intent opens the stored alarm.
        val editor = Robolectric.buildActivity(AlarmAddActivity::class.java, intent).setup().get()
        // Half a second of looper time lets the editor's initial load post its results before fill
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        fill(editor)
        editor.findViewById<View>(R.id.btnSaveAlarm).performClick()
        waitFor("saved and closed") { editor.isFinishing }
    }

    private fun pickTime(editor: AlarmAddActivity, hour: Int, minute: Int) {
        editor.findViewById<View>(R.id.timeRowContainer).performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // The same wheel picker the editor tests drive: the first two wheels are hour and minute,
        // then 确定 confirms.
        val (h, m) = all(root, WheelView::class.java)
        h.setCurrentItem(hour)
        m.setCurrentItem(minute)
        all(root, TextView::class.java).first { it.text == "确定" }.performClick()
    }

    /** Custom weekdays with only [day] (index 0 = Monday) ticked. */
    private fun weekdayOnly(editor: AlarmAddActivity, day: Int) {
        // The header tap opens the period options so the radio button can be clicked.
        editor.findViewById<View>(R.id.alarmPeriodHeader).performClick()
        editor.findViewById<View>(R.id.customWeekdaysRadio).performClick()
        val boxes = listOf(R.id.mondayCheckBox, R.id.tuesdayCheckBox, R.id.wednesdayCheckBox, R.id.thursdayCheckBox,
            R.id.fridayCheckBox, R.id.saturdayCheckBox, R.id.sundayCheckBox).map { editor.findViewById<CheckBox>(it) }
        // performClick toggles a box, so only the boxes whose state is wrong are clicked; whatever
        // the defaults, day 2 leaves Wednesday alone ticked.
        boxes.forEachIndexed { i, box -> if (box.isChecked != (i == day)) box.performClick() }
    }

    /**
     * Matches each scheduled PendingIntent by its ALARM_ID extra, which reads -1 when absent, and
     * returns the trigger times; the list is empty when nothing is scheduled for the id.
     */
    private fun scheduledFor(id: Long): List<Long> = alarmManager.scheduledAlarms
        .filter { shadowOf(it.operation)?.savedIntent?.getLongExtra("ALARM_ID", -1) == id }.map { it.triggerAtTime }

    @Test
    fun anAlarmIsAddedListedToggledEditedAndDeleted() {
        val main = alarmTab()
        // The table was emptied in setup, so the sample must be the only alarm.
        assertEquals("first start makes the sample alarm", listOf("示例闹钟一"), alarms().map { it.title })

        // Add: 08:05 on the weekday two days ahead, titled 晨跑.
        val ringDay = LocalDate.now().plusDays(2)
        // ringDay is two days ahead, which the banner is later expected to call 后天.
        main.findViewById<View>(R.id.btnAddAlarm).performClick()
        editor(main) { e ->
            pickTime(e, 8, 5)
            assertEquals("08:05", e.findViewById<TextView>(R.id.timeTextView).text.toString())
            e.findViewById<EditText>(R.id.titleEditText).setText("晨跑")
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so a Friday, 5, becomes
            // index 4.
            weekdayOnly(e, ringDay.dayOfWeek.value - 1)
            // Progress 9 and 2 are expected to be stored as 10 and 3, one more than each slider
            // position.
            e.findViewById<SeekBar>(R.id.snoozeSlider).progress = 9
            e.findViewById<SeekBar>(R.id.ringDurationSlider).progress = 2
            // One tap, and vibration is asserted as stored true below.
            e.findViewById<View>(R.id.vibrationSwitch).performClick()
            // A built-in ringtone from the pick sheet, then the last ring theme of the theme sheet.
            e.findViewById<View>(R.id.alarm_ringtone_option_system).performClick()
            // The first RecyclerView in the pick sheet holds the ringtone rows.
            val list = all(ShadowDialog.getLatestDialog().window!!.decorView, RecyclerView::class.java).first()
            waitFor("ringtone rows") { list.childCount > 0 }
            list.scrollToPosition(0)
            shadowOf(Looper.getMainLooper()).idle()
            // Row 0 is expected to be the catalog entry that sorts first by its second component.
            list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            e.findViewById<View>(R.id.ringThemeRowContainer).performClick()
            val themes = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.ring_theme_pick_container)
            // The last child of the theme container is expected to store the last key of
            // RingThemeUi.ORDER.
            themes.getChildAt(themes.childCount - 1).performClick()
        }
        val saved = alarms().single { it.title == "晨跑" }
        // repeatMode 0 is what the custom-weekday choice stores.
        assertEquals(listOf(8, 5, 0, 10, 3), listOf(saved.hour, saved.minute, saved.repeatMode, saved.snoozeDuration, saved.ringDuration))
        assertTrue(saved.vibration)
        val firstTone = AlarmRingtoneCatalog.ENTRIES.sortedBy { it.second }.first()
        // The path is "sound/" plus the entry's first component, and the name is its second.
        assertEquals("sound/${firstTone.first}" to firstTone.second, saved.ringtonePath to saved.ringtoneName)
        assertEquals(RingThemeUi.ORDER.last().storageKey, saved.ringThemeKey)
        assertArrayEquals(BooleanArray(7) { it == ringDay.dayOfWeek.value - 1 }, saved.repeatDays)
        // The expected trigger is 08:05 local time on ringDay in epoch milliseconds; membership is
        // checked because the shadow may hold other schedules for the same id.
        val ringAt = LocalDateTime.of(ringDay, java.time.LocalTime.of(8, 5)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue("scheduled with AlarmManager", ringAt in scheduledFor(saved.id))

        // The list shows it; the banner counts it and names its next ring.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.timerFragment
        waitFor("row 晨跑") { row(activity, "晨跑") != null }
        // The count includes the sample as well as 晨跑.
        val count = alarms().size
        // The space before 个 is part of the expected text.
        assertEquals("总共$count 个闹钟", text(activity, R.id.tv_alarm_banner_title))
        // 后天 matches the two-day offset, and 上午8点5分 is the 08:05 ring.
        waitFor("banner next ring") { text(activity, R.id.tv_next_alarm_time) == "下次响铃时间: 后天上午8点5分" }

        // Toggle off then on from the list: stored state and schedule follow.
        row(activity, "晨跑")!!.findViewById<Switch>(R.id.alarm_switch).performClick()
        // Disabling must clear the stored flag and remove the schedule.
        waitFor("disabled") { !alarms().single { it.title == "晨跑" }.isEnabled && scheduledFor(saved.id).isEmpty() }
        // The row must show the switch unchecked before the next tap, or that tap would act on a
        // row not yet rebound.
        waitFor("row rebound") { row(activity, "晨跑")?.findViewById<Switch>(R.id.alarm_switch)?.isChecked == false }
        row(activity, "晨跑")!!.findViewById<Switch>(R.id.alarm_switch).performClick()
        // Enabling again restores the same trigger time.
        waitFor("enabled") { alarms().single { it.title == "晨跑" }.isEnabled && ringAt in scheduledFor(saved.id) }

        // Edit: the editor opens with the stored alarm; a new title is saved over it.
        waitFor("row ready") { row(activity, "晨跑") != null }
        // The edit button starts an editor whose intent carries the stored alarm.
        row(activity, "晨跑")!!.findViewById<View>(R.id.btn_edit).performClick()
        editor(activity) { e ->
            waitFor("stored alarm loaded") { e.findViewById<EditText>(R.id.titleEditText).text.toString() == "晨跑" }
            assertEquals("08:05", e.findViewById<TextView>(R.id.timeTextView).text.toString())
            e.findViewById<EditText>(R.id.titleEditText).setText("晨读")
        }
        // The same id shows that the edit updated the alarm in place rather than adding one.
        val edited = alarms().single { it.id == saved.id }
        assertEquals("晨读", edited.title)
        assertArrayEquals(saved.repeatDays, edited.repeatDays)
        // The count is unchanged, so no alarm was added.
        assertEquals(count, alarms().size)

        // Delete asks first, then removes the alarm and its schedule.
        waitFor("row 晨读") { row(activity, "晨读") != null }
        // Delete does not remove the alarm at once; it opens a confirmation first.
        row(activity, "晨读")!!.findViewById<View>(R.id.btn_delete).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        // A clear failure if the latest dialog is not the confirmation.
        assertNotNull(confirm.findViewById<View>(R.id.btnConfirm))
        confirm.findViewById<View>(R.id.btnConfirm).performClick()
        // Deleting must remove both the row and its schedule.
        waitFor("deleted") { alarms().none { it.id == saved.id } && scheduledFor(saved.id).isEmpty() }
        waitFor("row gone") { row(activity, "晨读") == null }

        // The sample's system sound keeps its stored name through an edit, in the editor and the list.
        val sample = alarms().single { it.title == "示例闹钟一" }
        // The sample is opened and saved unchanged.
        row(activity, "示例闹钟一")!!.findViewById<View>(R.id.btn_edit).performClick()
        editor(activity) { e ->
            waitFor("sample tone named") { text(e, R.id.textAlarmRingtoneSummary) == "当前：内置 · ${sample.ringtoneName}" }
        }
        // The save keeps the stored path and name as they were.
        assertEquals(sample.ringtonePath to sample.ringtoneName, alarms().single { it.id == sample.id }.run { ringtonePath to ringtoneName })
    }

    @Test
    fun bannerNamesTheNextRingOfMonthlyDateAndYearlyAlarms() {
        // The sample alarm exists here as well, so the banner title later counts four.
        val main = alarmTab()
        val today = LocalDate.now()
        // Inserts directly through the repository, bypassing the editor, and waits for the banner
        // text. Each alarm added rings sooner than those before it (3 days, then 2, then 1), so
        // each one takes over the banner in turn.
        fun add(a: Alarm, banner: String) {
            runBlocking { repo.insertAlarm(a) }
            waitFor(banner) { text(main, R.id.tv_next_alarm_time) == "下次响铃时间: $banner" }
        }
        // No weekday is ticked, so only the mode fields decide the next ring.
        val none = BooleanArray(7)
        val in3 = today.plusDays(3)
        // Mode 2 with a day of the month; 21:00 reads 晚上9点 with no minute part, while 12:10 below
        // reads 中午12点10分.
        add(Alarm(hour = 21, minute = 0, title = "月", isRepeat = true, repeatDays = none, repeatMode = 2,
            repeatMonthlyDay = in3.dayOfMonth), "3天后晚上9点")
        val in2 = today.plusDays(2)
        add(Alarm(hour = 12, minute = 10, title = "日", isRepeat = true, repeatDays = none, repeatMode = 1,
            specificDates = listOf(in2.toString())), "后天中午12点10分")
        val in1 = today.plusDays(1)
        add(Alarm(hour = 6, minute = 30, title = "年", isRepeat = true, repeatDays = none, repeatMode = 3,
            repeatYearlyMonth = in1.monthValue, repeatYearlyDay = in1.dayOfMonth), "明天上午6点30分")
        // The sample plus the three added alarms.
        assertEquals("总共4 个闹钟", text(main, R.id.tv_alarm_banner_title))

        // An enabled alarm with no next ring shows no countdown, not the one its recycled row held.
        runBlocking { repo.insertAlarm(Alarm(hour = 8, minute = 0, title = "过期", isRepeat = true, repeatDays = none,
            repeatMode = 1, specificDates = listOf(today.minusDays(1).toString()))) }
        // A date-mode alarm whose only date was yesterday stays enabled but has no next ring.
        waitFor("row 过期") { row(main, "过期") != null }
        val rv = main.findViewById<RecyclerView>(R.id.rvAlarmList)
        // The cast to the adapter's holder type is needed to call bindViewHolder.
        val holder = rv.findContainingViewHolder(row(main, "过期")!!) as AlarmListAdapter.AlarmViewHolder
        // Imitates a recycled row that showed a countdown before.
        holder.itemView.findViewById<View>(R.id.alarm_countdown).visibility = View.VISIBLE
        (rv.adapter as AlarmListAdapter).bindViewHolder(holder, holder.bindingAdapterPosition)
        // Rebinding must hide the countdown for an alarm with no next ring.
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.alarm_countdown).visibility)
    }

    @Test
    fun onceTheTrialIsOverTheListSwitchIsRefused() {
        val main = alarmTab()
        // One alarm alone, so its row stays in place and is rebound from the change payload.
        val id = runBlocking {
            // The block's value is insertAlarm's result, which is used below as the alarm's id.
            repo.deleteAlarm(alarms().single())
            repo.insertAlarm(Alarm(hour = 10, minute = 0, title = "甲", repeatDays = BooleanArray(7)))
        }
        waitFor("row 甲") { row(main, "甲") != null }
        // A first tap while the trial runs goes through.
        row(main, "甲")!!.findViewById<Switch>(R.id.alarm_switch).performClick()
        // The first tap, made while the trial runs, is stored.
        waitFor("disabled") { !alarms().single { it.id == id }.isEnabled }
        waitFor("row rebound") { row(main, "甲")?.findViewById<Switch>(R.id.alarm_switch)?.isChecked == false }

        // The server asks for payment and the trial's rings are used up.
        val done = CountDownLatch(1)
        // checkNow runs against the local backend and calls back when it is done; the latch holds
        // the test thread until then, for at most 20 seconds.
        AppUpdateChecker.checkNow(app, false) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        val pm = PaymentManager.getInstance(app)
        // Six increments, after which the permission check is asserted to fail.
        repeat(6) { pm.incrementAutoTimerCount() }
        assertFalse(ActivationRestrictionManager.checkPermission(app, pm))

        val switch = row(main, "甲")!!.findViewById<Switch>(R.id.alarm_switch)
        // The switch is unchecked at this point, so this tap tries to enable the alarm.
        switch.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The refusal puts the switch back, leaves the stored flag off and schedules nothing.
        assertFalse("the switch returns", switch.isChecked)
        assertFalse(alarms().single { it.id == id }.isEnabled)
        assertTrue(scheduledFor(id).isEmpty())
    }

    @Test
    fun aPreviewFromTheListLeavesNoPlayerBehind() {
        val main = alarmTab()
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every data source reports 60 seconds of duration with no preparation delay, so shadow
        // players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Records every player in the order it is created.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Taps preview on the sample's row and returns the intent recorded for the ring screen.
        fun preview(): android.content.Intent {
            row(main, "示例闹钟一")!!.findViewById<View>(R.id.btn_preview).performClick()
            return shadowOf(main).nextStartedActivity
        }
        val screen = Robolectric.buildActivity(AlarmRingActivity::class.java, preview()).setup()
        // Exactly one player must exist, and it must be started.
        waitFor("the sample's ringtone") { players.singleOrNull()?.state == ShadowMediaPlayer.State.STARTED }

        // A second preview reaches the open screen (singleTask); its player takes the first one's place.
        screen.newIntent(preview())
        // The second intent goes to the same activity instance through newIntent.
        waitFor("the second player") { players.size == 2 && players[1].state == ShadowMediaPlayer.State.STARTED }
        // END is the state of a released player, so the first one was let go.
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)
        // Tearing the screen down must release the second player too.
        screen.pause().stop().destroy()

        // A preview left before its alarm is read starts nothing afterwards.
        Robolectric.buildActivity(AlarmRingActivity::class.java, preview()).create().start().resume().pause().stop().destroy()
        // Twenty rounds give about one second of looper time, so a late load would have had time
        // to start a player.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }
        // No player is left anywhere but END.
        assertTrue(players.all { it.state == ShadowMediaPlayer.State.END })
    }
}
