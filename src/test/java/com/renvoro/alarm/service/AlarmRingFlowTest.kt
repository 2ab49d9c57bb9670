/*
 * Drives the whole ring path under a paused main looper: alarms are saved through the repository,
 * scheduled with AlarmScheduler, fired by sending the stored PendingIntent or by broadcasting to
 * AlarmReceiver, rung by UnifiedAlarmService, and answered through AlarmRingActivity's buttons.
 * The framework never starts the service here. Each service start the app requests is taken from
 * the shadow application with nextService and passed to command(), which creates one
 * ServiceController on first use and reuses it after that. The service works on other threads, so
 * until() alternates looper idling with real sleeps while polling the ringing id, nextAlarmRingAt,
 * stored rows and the shadow AlarmManager.
 */
package com.renvoro.alarm.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvoro.alarm.R
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.receiver.TimeChangedReceiver
import com.renvoro.alarm.ui.alarm.AlarmRingActivity
import com.renvoro.alarm.ui.alarm.RingThemeEditActivity
import com.renvoro.alarm.ui.main.AlarmListViewModel
import com.renvoro.alarm.utils.AlarmTtsHelper
import com.renvoro.alarm.utils.RingThemePreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/**
 * The alarm engine as the app runs it: a saved alarm scheduled with AlarmManager, its broadcast
 * delivered to AlarmReceiver, the Hilt-injected UnifiedAlarmService ringing it, and the ring
 * screen's buttons sending the service its dismiss / snooze commands.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AlarmRingFlowTest {
    /**
     * These are getters, so each test reads the application Robolectric created for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as RenvoRoAlarmApp
    private val repo get() = app.alarmRepository
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Kept across commands so every later intent reaches the same service instance, and destroyed
     * after each test.
     */
    private var service: ServiceController<UnifiedAlarmService>? = null
    /**
     * Looper uptime at the moment the ring was first seen, used as the reference for ring-duration
     * timing.
     */
    private var rangAt = 0L

    @Before fun consent() {
        // A locked screen, as at most rings; the ring screen asks the keyguard to dismiss.
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).setKeyguardLocked(true)
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean("privacy_policy_agreed", true).commit()
        // Removes alarms left by earlier tests, because the database outlives a single test.
        runBlocking { repo.getAllAlarms().first().forEach { repo.deleteAlarm(it) } }
        // The TTS helper is a process-wide object: an engine an earlier test left initialising
        // (its timeout went with that test's looper) would be reused instead of a new one.
        AlarmTtsHelper.release()
    }

    @After fun stopService() {
        service?.destroy()
        // Clears the static ringing id so the next test's waits do not see a stale ring.
        UnifiedAlarmService.currentRingingAlarmId = null
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs everything due within that span;
     * with 0 it runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper while the service's IO work and ring thread go on, until [cond]. */
    private fun until(what: String, cond: () -> Boolean) {
        // A 20-second real-time cap turns a hang into a failure that names what was awaited.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Both steps are needed: idling runs main-thread work and timers, and the sleep gives
            // background threads real time to progress.
            idle(50)
            Thread.sleep(10)
        }
    }

    private fun nextService(action: String): Intent {
        while (true) {
            // Discards started services with other actions until one matches; if the queue runs
            // out it throws and the test fails.
            val next = shadowOf(app).nextStartedService ?: throw AssertionError("service not started with $action")
            if (next.action == action) return next
        }
    }

    private fun command(intent: Intent) {
        val controller = service
        if (controller == null) {
            // The first command creates the service and delivers its intent; every delivery uses
            // flags 0 and startId 1.
            service = Robolectric.buildService(UnifiedAlarmService::class.java, intent).create().startCommand(0, 1)
        } else {
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    /** Saves the alarm and does what AlarmAddActivity's save does next: schedule, refresh the service. */
    private fun save(alarm: Alarm, serviceRunning: Boolean = true): Alarm {
        // The id returned by insertAlarm is copied in, so scheduling and the service's lookups use
        // the stored row's id.
        val saved = alarm.copy(id = runBlocking { repo.insertAlarm(alarm) })
        AlarmScheduler.scheduleAlarm(app, saved)
        // The refresh makes the running service recompute its next ring. With serviceRunning
        // false, the service is first started later, by the ring itself.
        if (serviceRunning) command(Intent(app, UnifiedAlarmService::class.java).setAction("ACTION_REFRESH_NEXT_RING"))
        return saved
    }

    private fun stored(id: Long) = runBlocking { repo.getAlarmById(id) }

    /**
     * Finds an AlarmManager entry by exact trigger time, which here is the whole-minute instant
     * built by minuteAhead or justPassed.
     */
    private fun scheduledAt(time: Long) = alarms.scheduledAlarms.firstOrNull { it.triggerAtTime == time }

    /** Waits for the ring and returns the launch of the screen the service asked for. */
    private fun ringIntent(id: Long): Intent {
        // rangAt is taken as soon as the ring is seen, before setting up the activity moves the
        // looper clock on.
        until("ring of $id") { UnifiedAlarmService.currentRingingAlarmId == id }
        rangAt = SystemClock.uptimeMillis()
        var started: Intent? = null
        // Polls because the service may request the ring screen after it has already set the
        // ringing id.
        until("ring screen") { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(AlarmRingActivity::class.java.name, started!!.component!!.className)
        assertEquals(id, started!!.getLongExtra("ALARM_ID", 0))
        return started!!
    }

    /** Opens the screen the service asked for. */
    private fun ringScreen(id: Long): ActivityController<AlarmRingActivity> =
        // Setting the screen up moves the looper clock on (about 30 s here); rangAt keeps the ring's start.
        Robolectric.buildActivity(AlarmRingActivity::class.java, ringIntent(id)).setup()

    private fun minuteAhead(): Calendar = Calendar.getInstance().apply {
        // Adding 70 seconds and then truncating to the minute gives a start of minute roughly 59
        // to 70 seconds ahead; for example, 10:15:55 becomes 10:17:00.
        add(Calendar.SECOND, 70); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun anAlarmAMinuteAheadRingsFromItsBroadcastAndDismissDisablesIt() {
        // Collects the target-time broadcasts the service sends through the context.
        val targetChanged = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { targetChanged += i }
        }, IntentFilter(UnifiedAlarmService.ACTION_TARGET_TIME_CHANGED), Context.RECEIVER_NOT_EXPORTED)
        val at = minuteAhead()
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "开会",
            repeatDays = BooleanArray(7), ringThemeKey = "tencent_meeting"))
        val hhmm = String.format(Locale.ROOT, "%02d:%02d", alarm.hour, alarm.minute)

        // The alarm's main AlarmManager entry triggers exactly at its minute.
        val clock = scheduledAt(at.timeInMillis)
        assertNotNull("scheduled with AlarmManager", clock)
        // The service works out its next ring off the test thread, so the test waits for it.
        until("next ring") { service!!.get().nextAlarmRingAt == at.timeInMillis }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val text = nm.getNotification(UnifiedAlarmService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The foreground notification names the next ring with its HH:mm.
        assertTrue(text, text.startsWith("下次响铃：") && text.contains(hhmm))
        // The target-time broadcast is delivered only once the looper runs.
        idle()
        assertTrue("TARGET_TIME_CHANGED after the next ring changed", targetChanged.isNotEmpty())
        assertEquals(at.timeInMillis, UnifiedAlarmService.getStoredNextTargetTimeMillis(app))

        // AlarmManager fires the PendingIntent at its time; the service rings it.
        clock!!.operation!!.send()
        // Moves the looper clock past the scheduled minute with four seconds to spare.
        idle(at.timeInMillis - System.currentTimeMillis() + 4_000)
        val screen = ringScreen(alarm.id).get()
        until("the alarm's time on the theme overlay") {
            // The tencent_meeting theme shows the alarm's own time in its overlay once the screen
            // has loaded.
            screen.findViewById<TextView>(R.id.theme_tencent_meeting_time)?.text?.toString() == hhmm
        }
        // The theme editor's save reaches the open ring screen under the extra name it sends.
        RingThemePreferences.setCallerName(app, RingTheme.TENCENT_MEETING, "项目例会")
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(RingThemeEditActivity.ACTION_RING_THEME_UPDATED)
            .putExtra(RingThemeEditActivity.EXTRA_UPDATED_THEME_KEY, RingTheme.TENCENT_MEETING.storageKey))
        until("edited caller name on the ring screen") {
            screen.findViewById<TextView>(R.id.theme_caller_name)?.text?.toString() == "项目例会"
        }

        // On this theme, decline works as dismiss: the screen finishes and asks the service to
        // dismiss.
        screen.findViewById<android.view.View>(R.id.theme_btn_decline).performClick()
        assertTrue(screen.isFinishing)
        command(nextService("ACTION_ALARM_DISMISS"))
        // A dismissed one-time alarm is turned off in the database, all its AlarmManager entries
        // go, and no next ring remains.
        until("one-time alarm disabled") { stored(alarm.id)?.isEnabled == false }
        until("ring ended") { UnifiedAlarmService.currentRingingAlarmId == null && !service!!.get().isRingingNow }
        until("its AlarmManager entries cancelled") { alarms.scheduledAlarms.none {
            it.operation?.let { pi -> shadowOf(pi).savedIntent.getLongExtra("ALARM_ID", 0) } == alarm.id } }
        until("no next ring") { service!!.get().nextAlarmRingAt == null }
    }

    @Test
    fun deletingAnAlarmInTheListTakesItOffTheNextRing() {
        val at = minuteAhead()
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "删除",
            repeatDays = BooleanArray(7)))
        until("next ring") { service!!.get().nextAlarmRingAt == at.timeInMillis }

        // The view model gets the app and the repository directly; its delete is what asks the
        // service to refresh, not the test.
        AlarmListViewModel(app, repo).deleteAlarm(alarm.id)
        var refresh: Intent? = null
        until("the list asks the service to refresh") { refresh = shadowOf(app).nextStartedService; refresh?.action == "ACTION_REFRESH_NEXT_RING" }
        command(refresh!!)
        until("no next ring") { service!!.get().nextAlarmRingAt == null }
        // The persisted next target time is cleared as well, not only the in-memory one.
        assertNull(UnifiedAlarmService.getStoredNextTargetTimeMillis(app))
    }

    /** Rings the alarm as AlarmManager's broadcast at [scheduled] would, through the manifest's AlarmReceiver. */
    private fun ringNow(alarm: Alarm, scheduled: Long): AlarmRingActivity {
        fire(alarm, scheduled)
        return ringScreen(alarm.id).get()
    }

    private fun fire(alarm: Alarm, scheduled: Long) {
        // The extras match what a scheduled AlarmManager entry carries, so the receiver takes its
        // normal ring path.
        app.sendBroadcast(Intent(app, AlarmReceiver::class.java).setAction("com.renvoro.alarm.ALARM_TIME")
            .putExtra("ALARM_TYPE", "ALARM_CLOCK").putExtra("ALARM_ID", alarm.id)
            .putExtra("SCHEDULED_TIME", scheduled).putExtra("FROM_ALARM_MANAGER", true))
        // Runs the receiver and anything it posts within four seconds of looper time.
        idle(4_000)
        // With no service running (its process gone), the receiver starts it with the ring.
        if (service == null) command(nextService("ACTION_RING_ALARM"))
    }

    private fun justPassed(): Calendar = Calendar.getInstance().apply {
        // Start of the previous minute, so the alarm's time has just gone by, as when AlarmManager
        // fires late; at 10:15:40 this gives 10:14:00.
        add(Calendar.MINUTE, -1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun snoozeSchedulesACopySnoozeDurationLaterInPlaceOfAOneTimeAlarm() {
        val at = justPassed()
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "小睡",
            repeatDays = BooleanArray(7), snoozeDuration = 10, ringThemeKey = "default"))

        ringNow(alarm, at.timeInMillis).findViewById<android.view.View>(R.id.snoozeButton).performClick()
        // Taken right after the click. The 61-second tolerance below covers the copy's time
        // falling on a minute boundary.
        val snoozedAt = System.currentTimeMillis() + 10 * 60_000L
        command(nextService("ACTION_ALARM_SNOOZE"))
        var copy: Alarm? = null
        // The snooze is stored as a new row flagged isSnoozed, which points back to the original
        // through originalAlarmId.
        until("snoozed copy") { copy = runBlocking { repo.getAllAlarms().first() }.firstOrNull { it.isSnoozed }; copy != null }
        assertEquals(alarm.id, copy!!.originalAlarmId)
        val copyAt = AlarmScheduler.getNextAlarmTime(copy!!)!!
        assertTrue("the copy rings snoozeDuration later", Math.abs(copyAt - snoozedAt) < 61_000)
        until("copy scheduled and shown as the next ring") {
            scheduledAt(copyAt) != null && service!!.get().nextAlarmRingAt == copyAt
        }
        until("ring ended") { UnifiedAlarmService.currentRingingAlarmId == null }
        // Snoozing a one-time alarm turns the original off, leaving only the copy to ring.
        assertFalse("the one-time original is turned off", stored(alarm.id)!!.isEnabled)
    }

    @Test
    fun aSpokenAlarmSpeaksItsText() {
        val at = justPassed()
        // As the editor stores TTS朗读: ringtoneType 2, the text, no path.
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "朗读",
            repeatDays = BooleanArray(7), ringtoneType = 2, ringtoneName = "TTS朗读", ttsText = "该起床了", ringThemeKey = "default"))
        // The engine the service warmed up reports ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

        ringNow(alarm, at.timeInMillis)
        // Polled because speech starts from the ring flow, off the test thread.
        until("the text spoken") { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText == "该起床了" }
    }

    @Test
    fun dismissReschedulesAWeeklyAlarmForItsNextDay() {
        val at = justPassed()
        // Converts Calendar's weekday (Sunday is 1) to the Monday-0 index; for example, Wednesday
        // 4 gives (4 + 5) % 7 = 2.
        val day = (at.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Today and the following day are both set, so after today's ring is dismissed the next
        // ring is exactly 24 hours later.
        val days = BooleanArray(7).also { it[day] = true; it[(day + 1) % 7] = true }
        val weekly = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "每周",
            isRepeat = true, repeatDays = days, ringThemeKey = "default"))

        ringNow(weekly, at.timeInMillis).findViewById<android.view.View>(R.id.dismissButton).performClick()
        command(nextService("ACTION_ALARM_DISMISS"))
        until("ring ended") { UnifiedAlarmService.currentRingingAlarmId == null }
        // Exactly one day after the dismissed ring.
        val next = at.timeInMillis + 24 * 60 * 60_000L
        until("scheduled for its next day") { scheduledAt(next) != null && service!!.get().nextAlarmRingAt == next }
        // A repeating alarm stays enabled after a dismiss.
        assertTrue(stored(weekly.id)!!.isEnabled)
    }

    @Test
    fun aRingReplacedInTheSameMinuteEndsAsItsDismissWould() {
        val at = justPassed()
        val once = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "一次",
            repeatDays = BooleanArray(7), ringThemeKey = "default"))
        val weekly = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "每周",
            isRepeat = true, repeatDays = BooleanArray(7) { true }, ringThemeKey = "default"))

        ringNow(once, at.timeInMillis)
        // The second ring replaces the first within the same minute. The replaced one-time alarm
        // must then be turned off, as a dismiss would do, while the weekly one keeps ringing.
        ringNow(weekly, at.timeInMillis)
        until("the replaced one-time alarm turned off") { stored(once.id)?.isEnabled == false }
        assertEquals(weekly.id, UnifiedAlarmService.currentRingingAlarmId)
    }

    @Test
    fun aRingThatReachesAnOpenPreviewGetsAScreenOfItsOwn() {
        // The editor's preview is open when the alarm rings; the manifest's singleTask hands the ring to it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val editor = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The preview is launched from a plain activity, and its intent is read back from that
        // activity's shadow.
        AlarmRingActivity.startPreview(editor, 7, 0, "预览", 5, null, null, false)
        val preview = Robolectric.buildActivity(AlarmRingActivity::class.java, shadowOf(editor).nextStartedActivity).setup()
        val at = justPassed()
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "预览中",
            repeatDays = BooleanArray(7), ringThemeKey = "default"))
        fire(alarm, at.timeInMillis)
        // Hands the ring launch to the open preview, the way the manifest's singleTask routes it.
        preview.newIntent(ringIntent(alarm.id))
        assertTrue("the preview closes", preview.get().isFinishing)
        val relaunch = shadowOf(app).nextStartedActivity
        // The relaunch must not carry the preview flag; the default of true makes a missing extra
        // fail the test.
        assertFalse(relaunch.getBooleanExtra("IS_PREVIEW", true))

        val screen = Robolectric.buildActivity(AlarmRingActivity::class.java, relaunch).setup().get()
        screen.findViewById<android.view.View>(R.id.dismissButton).performClick()
        command(nextService("ACTION_ALARM_DISMISS"))
        until("one-time alarm disabled") { stored(alarm.id)?.isEnabled == false }
    }

    @Test
    fun aRepeatLaunchOfTheSameRingWithoutAThemeKeyKeepsItsButtons() {
        val at = justPassed()
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "再拉起",
            repeatDays = BooleanArray(7), ringThemeKey = "default"))
        fire(alarm, at.timeInMillis)
        val screen = ringScreen(alarm.id)
        // Empties the started-activity queue so the next read returns only the launch below.
        while (shadowOf(app).nextStartedActivity != null) { }
        // The ring entry point's default passes no theme key.
        AlarmRingActivity.startAlarmRing(app, alarm.id)
        // The same screen receives the launch without a theme key, and its default ring layout
        // must stay visible.
        screen.newIntent(shadowOf(app).nextStartedActivity)
        idle()
        assertEquals(android.view.View.VISIBLE, screen.get().findViewById<android.view.View>(R.id.default_ring_root).visibility)
    }

    @Test
    fun aRingLeftAloneEndsAfterRingDuration() {
        val at = justPassed()
        val alarm = save(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE), title = "一分钟",
            repeatDays = BooleanArray(7), ringDuration = 1), serviceRunning = false)
        val autoDismissed = mutableListOf<Long>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { autoDismissed += i.getLongExtra("ALARM_ID", -1) }
        }, IntentFilter(UnifiedAlarmService.ACTION_ALARM_AUTO_DISMISS))
        val screen = ringNow(alarm, at.timeInMillis)
        // Moves to 59 seconds after the ring began. With ringDuration 1 the ring must still be
        // going at this point.
        idle(rangAt + 59_000 - SystemClock.uptimeMillis())
        assertTrue("still ringing within ringDuration", autoDismissed.isEmpty() && UnifiedAlarmService.currentRingingAlarmId == alarm.id)

        // Two more seconds passes the one-minute mark, after which exactly one auto-dismiss
        // arrives, the one-time alarm is turned off and the ring ends.
        idle(2_000)
        until("auto-dismiss") { autoDismissed == listOf(alarm.id) && stored(alarm.id)?.isEnabled == false }
        until("ring ended") { UnifiedAlarmService.currentRingingAlarmId == null && !service!!.get().isRingingNow }
        assertTrue("the ring screen closes on ACTION_ALARM_AUTO_DISMISS", screen.isFinishing)
    }

    @Test
    fun aClockChangeReschedulesInsteadOfRinging() {
        val at = minuteAhead()
        // Starts the service before the alarm exists, so nothing is scheduled for it yet.
        command(Intent(app, UnifiedAlarmService::class.java).setAction("ACTION_REFRESH_NEXT_RING"))
        // Stored but not scheduled yet: only the clock change's rescheduling sets it.
        val id = runBlocking { repo.insertAlarm(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE),
            title = "改时", repeatDays = BooleanArray(7))) }
        idle(5_000)
        val changed = Intent(Intent.ACTION_TIME_CHANGED)
        // The app registers both receivers for this broadcast at run time.
        AlarmReceiver().onReceive(app, changed)
        idle(4_000)
        val ring = nextService("ACTION_RING_ALARM")
        // AlarmReceiver answers the time change with ACTION_RING_ALARM carrying id 0, not a stored
        // alarm's id.
        assertEquals(0L, ring.getLongExtra("ALARM_ID", -1))
        command(ring)
        // TimeChangedReceiver's service start is the step that makes the service reschedule stored
        // alarms.
        TimeChangedReceiver().onReceive(app, changed)
        var timeChanged: Intent? = null
        until("SYSTEM_TIME_CHANGED") { timeChanged = shadowOf(app).nextStartedService; timeChanged?.action == UnifiedAlarmService.ACTION_SYSTEM_TIME_CHANGED }
        command(timeChanged!!)
        // Rescheduling puts the stored but unscheduled alarm into AlarmManager at its minute.
        until("rescheduled") { scheduledAt(at.timeInMillis) != null && service!!.get().nextAlarmRingAt == at.timeInMillis }
        idle(5_000)
        // Five more seconds of looper time pass with no ring, no ring screen, and the alarm still
        // enabled.
        assertNull("nothing rings", UnifiedAlarmService.currentRingingAlarmId)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(stored(id)!!.isEnabled)
    }

    @Test
    fun aStartFromTheAppPutsTheEnabledAlarmsBackIntoAlarmManager() {
        val at = minuteAhead()
        // Stored but not in AlarmManager, as after the device restarts.
        runBlocking { repo.insertAlarm(Alarm(hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE),
            title = "重启", repeatDays = BooleanArray(7))) }
        // MainActivity starts the service with no action.
        command(Intent(app, UnifiedAlarmService::class.java))
        // A start with no action reschedules the enabled stored alarm and makes it the next ring.
        until("scheduled again") { scheduledAt(at.timeInMillis) != null && service!!.get().nextAlarmRingAt == at.timeInMillis }
    }
}
