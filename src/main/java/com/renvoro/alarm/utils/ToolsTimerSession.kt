/*
 * Keeps one countdown timer and one stopwatch for the whole process, so they survive any single
 * screen. Each is driven by a main-looper Handler that reposts a tick runnable while its state is
 * RUNNING: every 50 ms for the countdown and every 30 ms for the stopwatch. Time comes from
 * SystemClock.elapsedRealtime. The countdown stores the instant it will end and derives the time
 * left from that, and the stopwatch stores accumulated time plus the instant it last started. Each
 * tick updates state, may speak an interval announcement or start the final-seconds voice, then
 * notifies every registered Listener. bindContext must run before preferences, speech or the voice
 * player can work, so each entry point that takes a Context calls it first.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.service.UnifiedAlarmService
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * 工具页倒计时/码表会话。
 */
object ToolsTimerSession {
    private const val TAG = "ToolsTimerSession"
    /**
     * Every settings read and write in this object goes through this single private
     * SharedPreferences file.
     */
    private const val PREFS_NAME = "RenvoRoAlarmPrefs"

    enum class TimerToolTab {
        COUNTDOWN,
        STOPWATCH
    }

    enum class CountdownState {
        IDLE,
        RUNNING,
        PAUSED,
        FINISHED
    }

    enum class StopwatchState {
        IDLE,
        RUNNING,
        PAUSED
    }

    interface Listener {
        fun onCountdownChanged()
        fun onCountdownFinished()
        fun onStopwatchChanged()
    }

    /**
     * A copy-on-write set lets a listener remove itself from inside a callback while a notify loop
     * is iterating. Adding the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Both handlers use the main looper, so tick runnables, state changes and listener callbacks
     * all run on the UI thread.
     */
    private val tickHandler = Handler(Looper.getMainLooper())
    private val stopwatchTickHandler = Handler(Looper.getMainLooper())
    /**
     * Stays null until the first bindContext. Until then the settings getters return their
     * defaults, setters do nothing, and announceToTts returns without speaking.
     */
    private var appContext: Context? = null

    var currentTimerTab = TimerToolTab.COUNTDOWN
        private set

    /** 码表播报间隔（秒）的默认值 */
    private val DEFAULT_STOPWATCH_ANNOUNCE_INTERVAL_SEC = 30

    /** 倒计时最后这么多秒改用无缝倒数播报 */
    private val FINAL_COUNTDOWN_SECONDS = 10

    var selectedHour: Int = 0
        private set
    var selectedMinute: Int = 0
        private set
    /**
     * The 15-second default matches the initial totalMillis of 15_000.
     */
    var selectedSecond: Int = 15
        private set

    /**
     * Recomputed from the three picker fields by syncDurationFromPickers.
     */
    var totalMillis: Long = 15_000L
        private set
    var remainingMillis: Long = totalMillis
        private set

    /**
     * The elapsedRealtime value at which the countdown reaches zero. It only matters while
     * RUNNING; pauseCountdown turns it back into remainingMillis.
     */
    var endAtElapsed: Long = 0L
        private set
    var countdownState: CountdownState = CountdownState.IDLE
        private set

    var stopwatchBaseElapsed: Long = 0L
        private set
    var stopwatchStartAt: Long = 0L
        private set
    /**
     * Adds the live span only while RUNNING. For example, a base of 12_000, a start at 100_000 and
     * a read at 103_500 give 15_500.
     */
    val stopwatchElapsed: Long
        get() = if (stopwatchState == StopwatchState.RUNNING) {
            stopwatchBaseElapsed + (SystemClock.elapsedRealtime() - stopwatchStartAt)
        } else {
            stopwatchBaseElapsed
        }
    var stopwatchState: StopwatchState = StopwatchState.IDLE
        private set

    /** 最后一次已报时的累计码表秒（如 300），避免重复播报 */
    private var lastStopwatchAnnounceSec: Int = -1

    /** 最后一次已报时的剩余秒数（如 300 表示剩 5 分钟） */
    private var lastCountdownAnnounceSec: Int = -1

    /**
     * Returns without reposting once the state is no longer RUNNING, so the loop also ends if a
     * pending post was not removed.
     */
    private val stopwatchTickRunnable = object : Runnable {
        override fun run() {
            if (stopwatchState != StopwatchState.RUNNING) return
            maybeAnnounceStopwatch(stopwatchElapsed)
            notifyStopwatchChanged()
            stopwatchTickHandler.postDelayed(this, 30L)
        }
    }

    /**
     * The time left is clamped to zero. Reaching zero ends the loop through
     * onCountdownFinishedInternal instead of reposting.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            if (countdownState != CountdownState.RUNNING) return
            val left = (endAtElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            remainingMillis = left
            if (left > 0L) {
                maybeAnnounceCountdown(left)
                notifyCountdownChanged()
                tickHandler.postDelayed(this, 50L)
            } else {
                onCountdownFinishedInternal()
            }
        }
    }

    /**
     * Only the first call stores the application context, creates the voice player and starts a
     * thread that loads speech settings. Later calls reach only loadCountdownDurationFromPrefs,
     * which also runs once.
     */
    fun bindContext(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
            countdownVoicePlayer = CountdownVoicePlayer(appContext!!)
            // 在后台线程读取报时 TTS 参数，避免在主线程 runBlocking
            Thread { loadAnnounceTtsSettings(context) }.start()
        }
        loadCountdownDurationFromPrefs()
    }

    /**
     * Makes the saved duration load only once per process, so later bindContext calls cannot
     * overwrite picker changes made since then.
     */
    private var countdownDurationLoaded = false

    private fun loadCountdownDurationFromPrefs() {
        if (countdownDurationLoaded) return
        countdownDurationLoaded = true
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If nothing was ever saved, the in-memory defaults (0:00:15) are kept and only
        // totalMillis is synced.
        if (!prefs.getBoolean("tools_countdown_duration_saved", false)) {
            syncDurationFromPickers()
            return
        }
        // Stored values are clamped into the picker ranges before use.
        selectedHour = prefs.getInt("tools_countdown_hour", 0).coerceIn(0, 23)
        selectedMinute = prefs.getInt("tools_countdown_minute", 0).coerceIn(0, 59)
        selectedSecond = prefs.getInt("tools_countdown_second", 15).coerceIn(0, 59)
        syncDurationFromPickers()
    }

    /**
     * Sets the saved flag together with all three fields, so the next process launch restores them
     * in loadCountdownDurationFromPrefs.
     */
    private fun saveCountdownDurationToPrefs() {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("tools_countdown_duration_saved", true)
            .putInt("tools_countdown_hour", selectedHour)
            .putInt("tools_countdown_minute", selectedMinute)
            .putInt("tools_countdown_second", selectedSecond)
            .apply()
    }



    private val PREF_STOPWATCH_ANNOUNCE_ENABLED = "tools_stopwatch_announce_enabled"
    private val PREF_STOPWATCH_ANNOUNCE_INTERVAL = "tools_stopwatch_announce_interval"

    fun isStopwatchAnnounceEnabled(): Boolean {
        val ctx = appContext ?: return true
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_STOPWATCH_ANNOUNCE_ENABLED, true)
    }

    /**
     * Values below 5 are raised to 5, so a stored 2 reads back as 5.
     */
    fun getStopwatchAnnounceIntervalSec(): Int {
        val ctx = appContext ?: return DEFAULT_STOPWATCH_ANNOUNCE_INTERVAL_SEC
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(PREF_STOPWATCH_ANNOUNCE_INTERVAL, DEFAULT_STOPWATCH_ANNOUNCE_INTERVAL_SEC)
            .coerceAtLeast(5)
    }

    fun setStopwatchAnnounceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(PREF_STOPWATCH_ANNOUNCE_ENABLED, enabled)?.apply()
    }

    fun setStopwatchAnnounceIntervalSec(intervalSec: Int) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt(PREF_STOPWATCH_ANNOUNCE_INTERVAL, intervalSec.coerceAtLeast(5))
            ?.apply()
    }

    private val PREF_STOPWATCH_INTERVAL_ANNOUNCE_ENABLED = "tools_stopwatch_interval_announce_enabled"
    private val PREF_COUNTDOWN_INTERVAL_ANNOUNCE_ENABLED = "tools_countdown_interval_announce_enabled"
    private val PREF_COUNTDOWN_FINAL_VOICE_ENABLED = "tools_countdown_final_voice_enabled"
    private val PREF_COUNTDOWN_ANNOUNCE_INTERVAL = "tools_countdown_announce_interval"
    private val PREF_COUNTDOWN_DURATION_SAVED = "tools_countdown_duration_saved"
    private val PREF_COUNTDOWN_HOUR = "tools_countdown_hour"
    private val PREF_COUNTDOWN_MINUTE = "tools_countdown_minute"
    private val PREF_COUNTDOWN_SECOND = "tools_countdown_second"

    private val DEFAULT_ANNOUNCE_INTERVAL_SEC = 30

    /** 报时 TTS 参数，从 AlarmPreferences 读入 */
    @Volatile
    private var announceSpeechRate = 1.0f

    @Volatile
    private var announceSpeechPitch = 1.0f


    /** 未单独设置时沿用旧的码表报时开关 */
    fun isStopwatchIntervalAnnounceEnabled(): Boolean {
        val ctx = appContext ?: return true
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacy = prefs.getBoolean(PREF_STOPWATCH_ANNOUNCE_ENABLED, true)
        return prefs.getBoolean(PREF_STOPWATCH_INTERVAL_ANNOUNCE_ENABLED, legacy)
    }

    fun setStopwatchIntervalAnnounceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_STOPWATCH_INTERVAL_ANNOUNCE_ENABLED, enabled)
            ?.apply()
    }

    fun getCountdownAnnounceIntervalSec(): Int {
        val ctx = appContext ?: return DEFAULT_ANNOUNCE_INTERVAL_SEC
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(PREF_COUNTDOWN_ANNOUNCE_INTERVAL, DEFAULT_ANNOUNCE_INTERVAL_SEC)
            .coerceAtLeast(5)
    }

    fun setCountdownAnnounceIntervalSec(intervalSec: Int) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt(PREF_COUNTDOWN_ANNOUNCE_INTERVAL, intervalSec.coerceAtLeast(5))
            ?.apply()
    }

    /**
     * Returns false when no context is bound, but true when bound and nothing is stored.
     */
    fun isCountdownFinalVoiceEnabled(): Boolean {
        val ctx = appContext ?: return false
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(PREF_COUNTDOWN_FINAL_VOICE_ENABLED, true)
    }

    fun setCountdownFinalVoiceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_COUNTDOWN_FINAL_VOICE_ENABLED, enabled)
            ?.apply()
    }

    /**
     * Same pattern as above: false when unbound, true by default once bound.
     */
    fun isCountdownIntervalAnnounceEnabled(): Boolean {
        val ctx = appContext ?: return false
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(PREF_COUNTDOWN_INTERVAL_ANNOUNCE_ENABLED, true)
    }

    fun setCountdownIntervalAnnounceEnabled(enabled: Boolean) {
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(PREF_COUNTDOWN_INTERVAL_ANNOUNCE_ENABLED, enabled)
            ?.apply()
    }

    /**
     * Runs on the background thread started by bindContext, so runBlocking only blocks that thread
     * while it waits for the first settings emission. Any exception resets both values to 1.0. The
     * fields are volatile, so main-thread readers see the values this thread writes.
     */
    private fun loadAnnounceTtsSettings(context: Context) {
        try {
            val settings = runBlocking(Dispatchers.IO) {
                AlarmPreferences(context.applicationContext).alarmSettings.first()
            }
            announceSpeechRate = settings.ttsSpeechRate
            announceSpeechPitch = settings.ttsPitch
        } catch (_: Exception) {
            announceSpeechRate = 1.0f
            announceSpeechPitch = 1.0f
        }
    }

    /**
     * Skips speaking while an alarm is ringing. Speech errors are logged and not rethrown, so a
     * tick never fails because of them.
     */
    private fun announceToTts(text: String) {
        val ctx = appContext ?: return
        if (UnifiedAlarmService.currentRingingAlarmId != null) return
        try {
            AlarmTtsHelper.speakOnce(ctx, text, announceSpeechRate, announceSpeechPitch)
            LogUtils.d(TAG, "语音报时: $text")
        } catch (e: Exception) {
            LogUtils.e(TAG, "语音报时TTS异常", e)
        }
    }

    private var countdownVoicePlayer: CountdownVoicePlayer? = null

    /**
     * Makes the final-seconds voice start at most once per run. Only stopFinalCountdownVoice
     * clears it.
     */
    private var finalCountdownVoiceStarted = false

    /**
     * Resets only the countdown announcement marker and voice; the stopwatch marker is left as it
     * is.
     */
    private fun resetAnnounceState() {
        lastCountdownAnnounceSec = -1
        stopFinalCountdownVoice()
    }

    private fun stopFinalCountdownVoice() {
        finalCountdownVoiceStarted = false
        try {
            countdownVoicePlayer?.stop()
        } catch (e: Exception) {
            LogUtils.e(TAG, "停止无缝倒数播报异常", e)
        }
    }

    private fun playFinalCountdownVoice(fromSec: Int) {
        if (appContext == null) return
        try {
            countdownVoicePlayer?.playFinalCountdown(fromSec)
            LogUtils.d(TAG, "无缝倒数播报: $fromSec~1 + sjd")
        } catch (e: Exception) {
            LogUtils.e(TAG, "无缝倒数播报异常", e)
        }
    }


    /** 把秒数转成播报用的中文时长 */
    private fun formatDurationSpeech(totalSeconds: Int): String {
        // Examples: 3725 gives h=1, m=2, sec=5, which becomes "1小时2分" with the seconds dropped.
        // 3605 becomes "1小时5秒", 90 becomes "1分30秒", and 0 or a negative value becomes "0秒".
        val s = totalSeconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return when {
            h > 0 && m > 0 -> "${h}小时${m}分"
            h > 0 && sec > 0 -> "${h}小时${sec}秒"
            h > 0 -> "${h}小时"
            m > 0 && sec > 0 -> "${m}分${sec}秒"
            m > 0 -> "${m}分钟"
            else -> "${sec}秒"
        }
    }

    /** 码表间隔报时：每隔设定秒数 TTS 播报一次 */
    private fun maybeAnnounceStopwatch(elapsedMs: Long) {
        if (!isStopwatchAnnounceEnabled()) return
        if (!isStopwatchIntervalAnnounceEnabled()) return
        if (stopwatchState != StopwatchState.RUNNING) return
        val intervalSec = getStopwatchAnnounceIntervalSec()
        if (intervalSec <= 0) return
        val elapsedSec = (elapsedMs / 1000).toInt()
        if (lastStopwatchAnnounceSec < 0) {
            lastStopwatchAnnounceSec = elapsedSec
            if (elapsedSec > 0) {
                announceToTts("已经过去 ${formatDurationSpeech(elapsedSec)}啦")
            }
            return
        }
        // With a 30-second interval and a marker of 0, the first announcement comes at elapsedSec
        // 30, then 60. The marker stores the second actually seen, so the spacing is measured from
        // each announcement.
        if (elapsedSec - lastStopwatchAnnounceSec >= intervalSec) {
            lastStopwatchAnnounceSec = elapsedSec
            announceToTts("已经过去 ${formatDurationSpeech(elapsedSec)}啦")
        }
    }

    private fun maybeAnnounceCountdown(remainingMs: Long) {
        if (countdownState != CountdownState.RUNNING) return
        // Rounds up to whole seconds: 9_001 ms gives 10, 10_000 gives 10, and 1 ms gives 1.
        val remainingSec = ((remainingMs + 999L) / 1000L).toInt()
        if (remainingSec <= 0) return
        // In the last 10 seconds interval announcements stop and the voice player takes over once,
        // starting from the current second. For example, resuming with 7 seconds left starts it at
        // 7.
        if (remainingSec <= FINAL_COUNTDOWN_SECONDS) {
            if (isCountdownFinalVoiceEnabled() && !finalCountdownVoiceStarted) {
                finalCountdownVoiceStarted = true
                playFinalCountdownVoice(remainingSec)
            }
            return
        }
        if (!isCountdownIntervalAnnounceEnabled()) return
        val intervalSec = getCountdownAnnounceIntervalSec()
        if (intervalSec <= 0) return
        if (lastCountdownAnnounceSec < 0) {
            lastCountdownAnnounceSec = remainingSec
            announceToTts("还剩 ${formatDurationSpeech(remainingSec)}")
            return
        }
        // The marker counts downward. Starting at 120 with a 30-second interval, announcements
        // come at 90, 60 and 30. From 10 seconds down, the final voice is used instead.
        if (lastCountdownAnnounceSec - remainingSec >= intervalSec) {
            lastCountdownAnnounceSec = remainingSec
            announceToTts("还剩 ${formatDurationSpeech(remainingSec)}")
        }
    }

    /**
     * Both change callbacks fire at once, so a new listener can render the current state without
     * waiting for a tick.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onCountdownChanged()
        listener.onStopwatchChanged()
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** 倒计时或码表正在运行时返回 true */
    fun shouldAutoReturnToTools(): Boolean =
        countdownState == CountdownState.RUNNING ||
            stopwatchState == StopwatchState.RUNNING

    fun selectTimerTab(tab: TimerToolTab) {
        currentTimerTab = tab
    }

    /**
     * Example: 1:02:03 gives 3_723_000 ms. A 0:00:00 selection becomes 1 second, and
     * selectedSecond is set to 1 so the pickers match. The remaining time is replaced only when
     * IDLE or FINISHED, so edits made while RUNNING or PAUSED apply to the next start.
     */
    fun syncDurationFromPickers() {
        totalMillis = ((selectedHour * 3600L) + (selectedMinute * 60L) + selectedSecond) * 1000L
        if (totalMillis <= 0L) {
            totalMillis = 1000L
            selectedSecond = 1
        }
        if (countdownState == CountdownState.IDLE ||
            countdownState == CountdownState.FINISHED
        ) {
            remainingMillis = totalMillis
        }
    }

    /**
     * Persists the new selection and notifies listeners so the display updates at once.
     */
    fun updateDurationSelection(hour: Int, minute: Int, second: Int) {
        selectedHour = hour
        selectedMinute = minute
        selectedSecond = second
        syncDurationFromPickers()
        if (countdownState == CountdownState.IDLE ||
            countdownState == CountdownState.FINISHED
        ) {
            remainingMillis = totalMillis
        }
        saveCountdownDurationToPrefs()
        notifyCountdownChanged()
    }

    /**
     * Always starts from the full totalMillis and discards any paused remainder. The announcement
     * marker is set to the starting second so the first tick does not repeat it. The start is only
     * spoken, after warming up speech, when more than 10 seconds remain.
     */
    fun startCountdown(context: Context) {
        bindContext(context)
        syncDurationFromPickers()
        remainingMillis = totalMillis
        resetAnnounceState()
        countdownState = CountdownState.RUNNING
        endAtElapsed = SystemClock.elapsedRealtime() + remainingMillis
        if (isCountdownIntervalAnnounceEnabled()) {
            val startSec = ((remainingMillis + 999L) / 1000L).toInt()
            lastCountdownAnnounceSec = startSec
            if (startSec > FINAL_COUNTDOWN_SECONDS) {
                AlarmTtsHelper.warmUp(context)
                announceToTts("还剩 ${formatDurationSpeech(startSec)}")
            }
        }
        notifyCountdownChanged()
        startCountdownTicking()
    }

    /**
     * Ticking stops before the time left is captured from the end instant. Stopping the voice also
     * clears finalCountdownVoiceStarted, so resuming in the final seconds restarts it from the new
     * second.
     */
    fun pauseCountdown() {
        stopCountdownTicking()
        remainingMillis = (endAtElapsed - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        countdownState = CountdownState.PAUSED
        stopFinalCountdownVoice()
        notifyCountdownChanged()
    }

    /**
     * With nothing left, it falls back to an idle reset. It keeps lastCountdownAnnounceSec, so
     * interval announcements carry on from the previous marker.
     */
    fun resumeCountdown(context: Context) {
        bindContext(context)
        if (remainingMillis <= 0L) {
            resetCountdown()
            return
        }
        countdownState = CountdownState.RUNNING
        endAtElapsed = SystemClock.elapsedRealtime() + remainingMillis
        notifyCountdownChanged()
        startCountdownTicking()
    }

    /**
     * Keeps the selected duration and refills remainingMillis from it.
     */
    fun resetCountdown() {
        stopCountdownTicking()
        resetAnnounceState()
        countdownState = CountdownState.IDLE
        remainingMillis = totalMillis
        notifyCountdownChanged()
    }

    fun restartCountdownFromFinished(context: Context) {
        startCountdown(context)
    }

    /**
     * Used for both first start and resume, because it continues from stopwatchBaseElapsed. The
     * marker is set to the current whole seconds, so resuming at 45 s with a 30-second interval
     * next announces at 75. The start phrase is spoken on every start, including resumes.
     */
    fun startStopwatch(context: Context) {
        bindContext(context)
        stopwatchStartAt = SystemClock.elapsedRealtime()
        stopwatchState = StopwatchState.RUNNING
        lastStopwatchAnnounceSec = (stopwatchBaseElapsed / 1000).toInt()
        notifyStopwatchChanged()
        if (isStopwatchAnnounceEnabled()) {
            AlarmTtsHelper.warmUp(context)
            announceToTts("开始计时啦")
        }
        startStopwatchTicking()
    }

    fun pauseStopwatch() {
        // The live span must be folded into the base before the state changes, because
        // stopwatchElapsed adds it only while RUNNING.
        stopwatchBaseElapsed = stopwatchElapsed
        stopwatchState = StopwatchState.PAUSED
        stopStopwatchTicking()
        notifyStopwatchChanged()
    }

    /**
     * Clears the base, start instant and announcement marker, so the next start begins from zero.
     */
    fun resetStopwatch(context: Context) {
        bindContext(context)
        stopStopwatchTicking()
        stopwatchState = StopwatchState.IDLE
        stopwatchBaseElapsed = 0L
        stopwatchStartAt = 0L
        lastStopwatchAnnounceSec = -1
        notifyStopwatchChanged()
    }

    /**
     * If the final-seconds voice has already started, it is left playing so its spoken countdown
     * can finish. Listeners get onCountdownFinished before the change notification.
     */
    private fun onCountdownFinishedInternal() {
        stopCountdownTicking()
        countdownState = CountdownState.FINISHED
        remainingMillis = 0L
        if (!finalCountdownVoiceStarted) {
            stopFinalCountdownVoice()
        }
        lastCountdownAnnounceSec = -1
        listeners.forEach { it.onCountdownFinished() }
        notifyCountdownChanged()
    }

    /**
     * Removing pending posts first means repeated calls never run two loops, and post runs the
     * first tick as soon as possible.
     */
    private fun startCountdownTicking() {
        tickHandler.removeCallbacks(tickRunnable)
        tickHandler.post(tickRunnable)
    }

    private fun stopCountdownTicking() {
        tickHandler.removeCallbacks(tickRunnable)
    }

    private fun startStopwatchTicking() {
        stopwatchTickHandler.removeCallbacks(stopwatchTickRunnable)
        stopwatchTickHandler.post(stopwatchTickRunnable)
    }

    private fun stopStopwatchTicking() {
        stopwatchTickHandler.removeCallbacks(stopwatchTickRunnable)
    }

    private fun notifyCountdownChanged() {
        listeners.forEach { it.onCountdownChanged() }
    }

    private fun notifyStopwatchChanged() {
        listeners.forEach { it.onStopwatchChanged() }
    }

    /**
     * Restarts the loop of any running timer. No time is lost while a loop is stopped, because
     * both timers derive their values from elapsedRealtime.
     */
    fun ensureTickingActive(context: Context) {
        bindContext(context)
        if (countdownState == CountdownState.RUNNING) {
            startCountdownTicking()
        }
        if (stopwatchState == StopwatchState.RUNNING) {
            startStopwatchTicking()
        }
    }
}
