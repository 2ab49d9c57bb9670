/*
 * Runs the tools tab: a work-schedule card and a battery card, a countdown/stopwatch card whose
 * state lives in the shared ToolsTimerSession object, and a date-reminder card inflated lazily
 * from a ViewStub. onViewCreated binds the views, then registers this fragment as a session
 * listener and a receiver for two status broadcasts. Between onResume and onPause,
 * workHeroRunnable redraws the work and battery cards once per second. Button clicks and session
 * callbacks all lead to refreshCountdownUi or refreshStopwatchUi, which derive labels and button
 * states from the session's state alone. The two settings dialogs are built in code and write to
 * the session only when the user confirms.
 */
package com.renvoro.alarm.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.descendants
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.common.AddAlarmButtonHelper
import com.renvoro.alarm.ui.tools.WorkScheduleSettingsActivity
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.StatusBarInsets
import com.renvoro.alarm.utils.ToolsBatteryMonitor
import com.renvoro.alarm.utils.ToolsTimerSession
import com.renvoro.alarm.utils.ToolsWorkSchedule
import com.renvoro.alarm.view.CircularCountdownView
import com.renvoro.alarm.view.CircularStopwatchView
import com.renvoro.alarm.view.DateReminderView
import com.renvoro.alarm.view.MusicView

class ToolsFragment : Fragment(), ToolsTimerSession.Listener, MusicView.AudioPermissionHandler {

    /**
     * Resolves to the ToolsTimerSession object itself, so the selected tab, the countdown, the
     * stopwatch and the voice settings outlive this fragment's view. The fragment only reads that
     * state and sends it commands.
     */
    private val session get() = ToolsTimerSession

    /**
     * Returns the text unchanged while the fragment is detached; otherwise returns
     * ChineseScriptUtil.convertText's result. Keywords passed to the span helpers go through this
     * as well, so they stay identical to the converted line they are searched in.
     */
    private fun cs(text: String): String {
        val ctx = context ?: return text
        return ChineseScriptUtil.convertText(ctx, text)
    }

    /**
     * Stays null until the stub is inflated, whether by inflateVisibleCards or by setting the stub
     * visible. It is cleared in onDestroyView, so every use is null-safe.
     */
    private var dateReminderView: DateReminderView? = null
    /**
     * Holds the callback for the newest permission request only. The launcher result is delivered
     * to it once.
     */
    private var pendingAudioPermissionCallback: MusicView.PermissionResultCallback? = null
    /** The music card asks where it lacks READ_MEDIA_AUDIO (API 33 and up) or, below, READ_EXTERNAL_STORAGE. */
    private val audioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            pendingAudioPermissionCallback?.onPermissionResult(granted)
            // Cleared after delivery so that a later result never reaches a callback from an
            // earlier request.
            pendingAudioPermissionCallback = null
        }

    /**
     * The callback must be stored before launch() because the result arrives later, in the
     * launcher lambda, not as a return value.
     */
    override fun requestAudioPermission(callback: MusicView.PermissionResultCallback) {
        pendingAudioPermissionCallback = callback
        audioPermissionLauncher.launch(if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    /**
     * Set to null once the card has inflated. A ViewStub can inflate only once, and null here
     * means the card exists or the view is gone.
     */
    private var stubDateReminderCard: ViewStub? = null

    private var addAlarmButtonHelper: AddAlarmButtonHelper? = null

    /**
     * Kept so that onDestroyView can unregister the same instance that was registered.
     */
    private var statusReceiver: BroadcastReceiver? = null

    /**
     * Re-entrancy guard for inflateVisibleCards. Inflating the stub fires its inflate listener and
     * loadReminders, and both run while this flag is true.
     */
    private var isInflatingVisibleCards = false

    private lateinit var panelCountdown: View
    private lateinit var panelStopwatch: View
    private lateinit var tvTimerSubtitle: TextView
    private lateinit var tabCountdown: TextView
    private lateinit var tabStopwatch: TextView
    private lateinit var circularCountdown: CircularCountdownView
    private lateinit var btnPrimary: MaterialButton
    private lateinit var btnSecondary: MaterialButton
    private lateinit var btnCountdownVoiceHint: MaterialButton

    private lateinit var circularStopwatch: CircularStopwatchView
    private lateinit var btnStopwatchPrimary: MaterialButton
    private lateinit var btnStopwatchReset: MaterialButton
    private lateinit var btnStopwatchVoiceSetting: MaterialButton
    /**
     * Starts at 0 and is read from resources in onViewCreated, just before applyStatusBarPadding
     * passes it to StatusBarInsets.applyTopPadding. Reordering those two calls would pass 0.
     */
    private var workHeroContentPaddingTopPx = 0

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tools, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must be read before applyStatusBarPadding below uses the field.
        workHeroContentPaddingTopPx = resources.getDimensionPixelSize(R.dimen.main_tab_hero_status_content_padding)
        applyStatusBarPadding(view)
        setupWorkHero(view)
        setupBatteryCard(view)
        (view as ViewGroup).descendants.filterIsInstance<MusicView>().forEach { it.setAudioPermissionHandler(this) }
        ChineseScriptUtil.setStyledText(view.findViewById(R.id.tvTimerCardTitle), requireContext(), "时间工具")

        panelCountdown = view.findViewById(R.id.panelCountdown)
        panelStopwatch = view.findViewById(R.id.panelStopwatch)
        tvTimerSubtitle = view.findViewById(R.id.tvTimerSubtitle)
        tabCountdown = view.findViewById(R.id.tabCountdown)
        tabStopwatch = view.findViewById(R.id.tabStopwatch)
        circularCountdown = view.findViewById(R.id.circularCountdown)
        btnPrimary = view.findViewById(R.id.btnCountdownPrimary)
        btnSecondary = view.findViewById(R.id.btnCountdownSecondary)
        btnCountdownVoiceHint = view.findViewById(R.id.btnCountdownVoiceHint)
        btnCountdownVoiceHint.setOnClickListener { showCountdownSettingsDialog() }
        // The session gets its context and ticking before setupTimerTabs and setupStopwatch below
        // read its state.
        session.bindContext(requireContext())
        session.ensureTickingActive(requireContext())

        // Tapping the countdown ring opens the same settings dialog as the voice-hint button,
        // including the duration pickers.
        circularCountdown.setOnClickListener { onCountdownDurationPickRequest() }
        btnPrimary.setOnClickListener { onPrimaryClick() }
        btnSecondary.setOnClickListener { onSecondaryClick() }

        // The add-alarm button is optional in the layout, so the helper exists only when it is
        // found.
        view.findViewById<FloatingActionButton>(R.id.btnAddAlarm)?.let { fab ->
            addAlarmButtonHelper = AddAlarmButtonHelper(this, fab) {
                // If the add-alarm screen cannot be launched, the error is swallowed and nothing
                // happens.
                try {
                    startActivity(Intent(requireContext(), AlarmAddActivity::class.java))
                } catch (e: Exception) {
                    // 忽略启动异常
                }
            }
            addAlarmButtonHelper?.init()
        }

        // The tab is restored from the session, so the panel chosen before the view was recreated
        // is shown again.
        setupTimerTabs()
        // This must run before refreshVoiceSettingLabels, which skips the stopwatch label while
        // btnStopwatchVoiceSetting is not yet initialized.
        setupStopwatch(view)

        refreshVoiceSettingLabels()

        stubDateReminderCard = view.findViewById(R.id.stubDateReminderCard)
        // The listener catches inflation from every path, including
        // ViewStub.setVisibility(VISIBLE), which inflates a stub. It records the card and drops
        // the stub reference.
        stubDateReminderCard?.setOnInflateListener { _, inflated ->
            dateReminderView = inflated as? DateReminderView
            stubDateReminderCard = null
        }
        // The listener above must already be set, because making the stub VISIBLE here inflates
        // it. When temporary activation is on, the stub is set GONE instead and
        // inflateVisibleCards skips it.
        updateTempActivationComponentVisibility(view)
        // Posted to the main queue, so the card inflation and reminder load run after
        // onViewCreated returns.
        view.post { inflateVisibleCards() }
        // The listener is added only after every lateinit view is bound, so session callbacks can
        // safely redraw.
        session.addListener(this)
        registerStatusReceiver()
    }

    /**
     * Both broadcast actions get the same handling: card visibility is reapplied, the stub is
     * inflated if needed, and the reminders are reloaded. Each step has its own try, so one
     * failure does not skip the next.
     */
    private fun registerStatusReceiver() {
        try {
            statusReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    try {
                        view?.let { updateTempActivationComponentVisibility(it) }
                    } catch (e: Exception) {
                        // 忽略
                    }
                    try {
                        inflateVisibleCards()
                    } catch (e: Exception) {
                        // 忽略
                    }
                    try {
                        dateReminderView?.loadReminders()
                    } catch (e: Exception) {
                        // 忽略
                    }
                }
            }
            // One filter covers both the payment-status and the user-status actions.
            val filter = IntentFilter("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED").apply {
                addAction("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
            }
            // The Context.RECEIVER_* flags exist from API 33 (TIRAMISU) on; older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                requireContext().registerReceiver(statusReceiver, filter)
            }
        } catch (e: Exception) {
            // 忽略注册异常
        }
    }

    /**
     * The schedule is reloaded here so that edits made in WorkScheduleSettingsActivity show once
     * the user returns.
     */
    override fun onResume() {
        super.onResume()
        workSchedule = ToolsWorkSchedule.load(requireContext())
        ToolsBatteryMonitor.applyMonitoringState()
        // Removing before posting leaves exactly one pending runnable, so the cards never update
        // twice per second.
        workHeroHandler.removeCallbacks(workHeroRunnable)
        updateWorkHero()
        updateBatteryCard()
        view?.let { updateTempActivationComponentVisibility(it) }
        inflateVisibleCards()
        dateReminderView?.loadReminders()
        workHeroHandler.post(workHeroRunnable)
    }

    /**
     * Stops the one-second loop, so the cards do not update while the fragment is not resumed.
     */
    override fun onPause() {
        workHeroHandler.removeCallbacks(workHeroRunnable)
        super.onPause()
    }

    /**
     * The listener is removed first, so no session callback can redraw views that are being torn
     * down.
     */
    override fun onDestroyView() {
        session.removeListener(this)
        statusReceiver?.let {
            try {
                requireContext().unregisterReceiver(it)
            } catch (e: Exception) {
                // 忽略注销异常
            }
        }
        statusReceiver = null
        // Only the nullable references can be released; the lateinit views stay set until the next
        // onViewCreated rebinds them. Null-safe calls in the update methods turn any late update
        // into a no-op.
        tvWorkHeroTitle = null
        tvWorkDaysLine = null
        tvWorkScheduleSummary = null
        tvWorkStatusLine = null
        tvWorkWorked = null
        tvWorkUntilOff = null
        tvBatteryLevelLine = null
        tvBatteryStatusLine = null
        tvBatteryThresholdLine = null
        try {
            addAlarmButtonHelper?.release()
        } catch (e: Exception) {
            // 忽略释放异常
        }
        addAlarmButtonHelper = null
        dateReminderView = null
        stubDateReminderCard = null
        // Reset so that the next view is not blocked if an inflation was cut off.
        isInflatingVisibleCards = false
        // The loop is stopped again here, in case the view is destroyed without passing through
        // onPause.
        workHeroHandler.removeCallbacks(workHeroRunnable)
        view?.findViewById<View>(R.id.tools_page_header)?.let(StatusBarInsets::clear)
        super.onDestroyView()
    }

    /**
     * All the work and battery text views are nullable. They are set in setupWorkHero and
     * setupBatteryCard and cleared in onDestroyView.
     */
    private var tvWorkHeroTitle: TextView? = null
    private var tvWorkDaysLine: TextView? = null
    private var tvWorkScheduleSummary: TextView? = null

    private var tvWorkStatusLine: TextView? = null

    private var tvWorkWorked: TextView? = null

    private var tvWorkUntilOff: TextView? = null

    private var tvBatteryLevelLine: TextView? = null
    private var tvBatteryStatusLine: TextView? = null
    private var tvBatteryThresholdLine: TextView? = null

    /**
     * Holds the default schedule until setupWorkHero loads the saved one. onResume reloads it on
     * each return.
     */
    private var workSchedule: ToolsWorkSchedule.Schedule = ToolsWorkSchedule.defaultSchedule()
    /**
     * Uses the main looper, so the runnable can touch views directly.
     */
    private val workHeroHandler = Handler(Looper.getMainLooper())
    /**
     * Redraws both cards, then reposts itself 1000 ms later. The repost sits outside the try, so a
     * failed update does not end the loop; only removeCallbacks in onPause or onDestroyView ends
     * it.
     */
    private val workHeroRunnable = object : Runnable {
        override fun run() {
            try {
                updateWorkHero()
                updateBatteryCard()
            } catch (e: Exception) {
                // 忽略
            }
            workHeroHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Binds the work-card texts, loads the schedule, makes the header open the settings screen,
     * and draws the card once before the timer loop starts.
     */
    private fun setupWorkHero(view: View) {
        tvWorkHeroTitle = view.findViewById(R.id.tvWorkHeroTitle)
        tvWorkDaysLine = view.findViewById(R.id.tvWorkDaysLine)
        tvWorkScheduleSummary = view.findViewById(R.id.tvWorkScheduleSummary)
        tvWorkStatusLine = view.findViewById(R.id.tvWorkStatusLine)
        tvWorkWorked = view.findViewById(R.id.tvWorkWorked)
        tvWorkUntilOff = view.findViewById(R.id.tvWorkUntilOff)
        workSchedule = ToolsWorkSchedule.load(requireContext())
        ChineseScriptUtil.setStyledText(view.findViewById(R.id.tvWorkHeroAction), requireContext(), "点击设置")
        ChineseScriptUtil.setStyledText(view.findViewById(R.id.tvWorkHeroTitle), requireContext(), "工作计时")
        view.findViewById<View>(R.id.tools_page_header)?.setOnClickListener { openToolsSettings() }
        updateWorkHero()
    }

    /**
     * The header and the battery card both open this one schedule/tools settings screen.
     */
    private fun openToolsSettings() {
        val intent = Intent(requireContext(), WorkScheduleSettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Binds the battery texts and draws them once, so the card is filled before onResume starts
     * the loop.
     */
    private fun setupBatteryCard(view: View) {
        view.findViewById<View>(R.id.toolsBatteryCard)?.setOnClickListener { openToolsSettings() }
        tvBatteryLevelLine = view.findViewById(R.id.tvBatteryLevelLine)
        tvBatteryStatusLine = view.findViewById(R.id.tvBatteryStatusLine)
        tvBatteryThresholdLine = view.findViewById(R.id.tvBatteryThresholdLine)
        ChineseScriptUtil.setStyledText(view.findViewById(R.id.tvBatteryCardTitle), requireContext(), "电量监控")
        updateBatteryCard()
    }

    /**
     * Returns when the fragment is detached. A negative level means the level is unknown: it shows
     * "--" and drops the charging suffix.
     */
    private fun updateBatteryCard() {
        val ctx = context ?: return
        val snapshot = ToolsBatteryMonitor.computeSnapshot(ctx)
        val levelText = if (snapshot.currentLevel >= 0) "${snapshot.currentLevel}%" else "--"
        val chargingText = when {
            snapshot.currentLevel < 0 -> ""
            snapshot.isCharging -> " · 充电中"
            else -> " · 未充电"
        }
        // Example: at level 80, not charging, the line is "当前电量 80% · 未充电", and only "80%"
        // (characters 5 to 8) is pink. When charging, the level is pink and "充电中" is green.
        val levelLine = cs("当前电量 $levelText$chargingText")
        tvBatteryLevelLine?.text = if (snapshot.isCharging) {
            val span = SpannableString(levelLine)
            // If the context goes away in between, the line is shown without colour.
            context?.let { appContext ->
                applyKeywordColorSpans(
                    span, levelLine, ContextCompat.getColor(appContext, R.color.fruit_pink),
                    levelText,
                )
                applyKeywordColorSpans(
                    span, levelLine, ContextCompat.getColor(appContext, R.color.fruit_green),
                    cs("充电中"),
                )
            }
            span
        } else {
            spanWorkPinkKeywords(levelLine, levelText)
        }
        // When charging, every occurrence of the converted "充电" in the status text is green;
        // otherwise the status is plain.
        val statusLine = cs(snapshot.statusText)
        tvBatteryStatusLine?.text = if (snapshot.isCharging) {
            spanWorkGreenKeywords(statusLine, cs("充电"))
        } else {
            statusLine
        }
        // With monitoring disabled, the prompt's keyword is pink. With it enabled, the thresholds
        // text is pink, and an empty thresholds text adds no span, because empty keywords are
        // skipped.
        tvBatteryThresholdLine?.text = if (!snapshot.enabled) {
            spanWorkPinkKeywords(cs("请添加一个监控电量吧~"), cs("监控电量"))
        } else {
            spanWorkPinkKeywords(cs("监控阈值 ${snapshot.thresholdsText}"), snapshot.thresholdsText)
        }
    }

    /**
     * Called every second from workHeroRunnable. It recomputes a snapshot from workSchedule and
     * picks texts by phase: BEFORE shows planned hours and the time until start; REST shows
     * no-work texts; AFTER shows today's worked time; every other phase counts as working, with
     * time worked and time until off.
     */
    private fun updateWorkHero() {
        val snapshot = ToolsWorkSchedule.computeSnapshot(workSchedule)
        val worked = ToolsWorkSchedule.formatDurationSeconds(snapshot.workedSeconds)
        val untilWork = ToolsWorkSchedule.formatDurationSeconds(snapshot.untilStartWorkSeconds)
        val untilOff = ToolsWorkSchedule.formatDurationSeconds(snapshot.untilOffWorkSeconds)
        val untilNextWorkStart = ToolsWorkSchedule.formatDurationSecondsWithDays(snapshot.untilNextWorkStartSeconds)
        val plannedDuration = snapshot.plannedWorkDurationText
        val workDaysLabel = ToolsWorkSchedule.formatWorkDaysText(workSchedule.workDays)

        // The whole days line is pink-coloured at each occurrence of the work-days label.
        tvWorkDaysLine?.text = spanWorkPinkKeywords(cs(ToolsWorkSchedule.buildWorkDaysLineText(workSchedule.workDays)), workDaysLabel)
        // The start, end and lunch time texts are all pink inside the summary line.
        tvWorkScheduleSummary?.text = spanWorkPinkKeywords(
            cs(snapshot.scheduleSummaryText),
            snapshot.startTimeText,
            snapshot.endTimeText,
            snapshot.lunchTimeText,
        )
        // The status line turns fully green only when it equals one of WORK_HERO_GREEN_TEXTS.
        tvWorkStatusLine?.text = spanWorkGreenIfPositive(cs(snapshot.statusText))

        tvWorkWorked?.text = when (snapshot.phase) {
            ToolsWorkSchedule.Phase.BEFORE -> spanWorkPinkKeywords(cs("今日计划工时 $plannedDuration"), cs(plannedDuration))
            ToolsWorkSchedule.Phase.REST -> spanWorkGreenIfPositive(cs("无上班安排"))
            ToolsWorkSchedule.Phase.AFTER -> spanWorkPinkKeywords(cs("今日已工作 $worked"), cs(worked))
            else -> spanWorkPinkKeywords(cs("已上班 $worked"), cs(worked))
        }
        tvWorkUntilOff?.text = when (snapshot.phase) {
            // Before work starts, the second line counts down to today's start.
            ToolsWorkSchedule.Phase.BEFORE ->
                spanWorkPinkKeywords(cs("离上班还有 $untilWork"), cs(untilWork))
            // After work or on rest days, the next start is shown only when the schedule has work
            // days and the remaining seconds are above 0. Otherwise the green "暂无下次上班" text is
            // shown.
            ToolsWorkSchedule.Phase.REST, ToolsWorkSchedule.Phase.AFTER ->
                if (ToolsWorkSchedule.hasWorkDays(workSchedule) && snapshot.untilNextWorkStartSeconds > 0L) {
                    spanWorkPinkKeywords(cs("离下次上班还有 $untilNextWorkStart"), cs(untilNextWorkStart))
                } else {
                    spanWorkGreenIfPositive(cs("暂无下次上班"))
                }
            else -> spanWorkPinkKeywords(cs("离下班还有 $untilOff"), cs(untilOff))
        }
    }

    /**
     * Returns an uncoloured SpannableString when detached, so callers can always assign the
     * result.
     */
    private fun spanWorkPinkKeywords(text: String, vararg keywords: String): CharSequence {
        val span = SpannableString(text)
        val ctx = context ?: return span
        val pink = ContextCompat.getColor(ctx, R.color.fruit_pink)
        applyKeywordColorSpans(span, text, pink, *keywords)
        return span
    }

    /**
     * Same as spanWorkPinkKeywords, but uses the green colour.
     */
    private fun spanWorkGreenKeywords(text: String, vararg keywords: String): CharSequence {
        val span = SpannableString(text)
        val ctx = context ?: return span
        val green = ContextCompat.getColor(ctx, R.color.fruit_green)
        applyKeywordColorSpans(span, text, green, *keywords)
        return span
    }

    /**
     * Colours every occurrence of each keyword in text, which must match the content of span. The
     * search resumes at the end of each match. Example: "当前电量 80% · 未充电" with "80%" finds start 5,
     * spans [5,8), then resumes at 8 and stops.
     */
    private fun applyKeywordColorSpans(
        span: SpannableString,
        text: String,
        color: Int,
        vararg keywords: String,
    ) {
        for (keyword in keywords) {
            // Empty keywords are skipped because indexOf("") returns the search index itself. The
            // index would then never advance, and the loop would never end.
            if (keyword.isEmpty()) continue
            var index = 0
            while (index < text.length) {
                val start = text.indexOf(keyword, index)
                if (start < 0) break
                span.setSpan(
                    ForegroundColorSpan(color),
                    start,
                    start + keyword.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                index = start + keyword.length
            }
        }
    }

    companion object {
        private val ANNOUNCE_INTERVAL_OPTIONS_SEC = intArrayOf(5, 10, 20, 30, 60, 120, 300)
        /**
         * These are the exact pre-conversion lines that spanWorkGreenIfPositive colours green. A
         * line must equal one of them after cs, so rewording the texts in updateWorkHero or in the
         * snapshot status requires updating this set.
         */
        private val WORK_HERO_GREEN_TEXTS = setOf(
            "今日已下班",
            "今日无排班",
            "无上班安排",
            "暂无下次上班",
        )
    }

    /**
     * The set is converted on each call, so the comparison uses the current script. Non-matching
     * text comes back as a plain String. Example: "暂无下次上班" gets one green span over all 6
     * characters.
     */
    private fun spanWorkGreenIfPositive(text: String): CharSequence {
        if (text !in WORK_HERO_GREEN_TEXTS.map { cs(it) }) return text
        val span = SpannableString(text)
        val ctx = context ?: return span
        val green = ContextCompat.getColor(ctx, R.color.fruit_green)
        span.setSpan(ForegroundColorSpan(green), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    /**
     * The isInitialized guard makes the callback a no-op until onViewCreated has bound the ring.
     * After onDestroyView the listener has been removed.
     */
    override fun onCountdownChanged() {
        if (!::circularCountdown.isInitialized) return
        refreshCountdownUi()
    }

    override fun onStopwatchChanged() {
        if (!::circularStopwatch.isInitialized) return
        refreshStopwatchUi()
    }

    /**
     * A finished countdown is drawn by the same refresh; the FINISHED branch there supplies the
     * "时间到！" hint and the restart label.
     */
    override fun onCountdownFinished() {
        if (!::circularCountdown.isInitialized) return
        refreshCountdownUi()
    }

    /**
     * Tab labels pass through setStyledText. The click handlers and the initial selection all go
     * through selectTimerTab, so the session and the views stay in step.
     */
    private fun setupTimerTabs() {
        ChineseScriptUtil.setStyledText(tabCountdown, requireContext(), "倒计时")
        ChineseScriptUtil.setStyledText(tabStopwatch, requireContext(), "正计时")
        tabCountdown.setOnClickListener { selectTimerTab(ToolsTimerSession.TimerToolTab.COUNTDOWN) }
        tabStopwatch.setOnClickListener { selectTimerTab(ToolsTimerSession.TimerToolTab.STOPWATCH) }
        selectTimerTab(session.currentTimerTab)
    }

    /**
     * The session is updated first, so that session.currentTimerTab restores this tab after the
     * view is recreated or the display settings change.
     */
    private fun selectTimerTab(tab: ToolsTimerSession.TimerToolTab) {
        session.selectTimerTab(tab)
        tabCountdown.isSelected = tab == ToolsTimerSession.TimerToolTab.COUNTDOWN
        tabStopwatch.isSelected = tab == ToolsTimerSession.TimerToolTab.STOPWATCH
        showTimerTab(tab)
    }

    /**
     * Exactly one panel is visible. The subtitle `when` is an expression, so it must cover every
     * TimerToolTab value; a new tab value needs a branch here.
     */
    private fun showTimerTab(tab: ToolsTimerSession.TimerToolTab) {
        panelCountdown.visibility = if (tab == ToolsTimerSession.TimerToolTab.COUNTDOWN) View.VISIBLE else View.GONE
        panelStopwatch.visibility = if (tab == ToolsTimerSession.TimerToolTab.STOPWATCH) View.VISIBLE else View.GONE
        val subtitleText = when (tab) {
            ToolsTimerSession.TimerToolTab.COUNTDOWN -> "渐变光环随剩余时间收缩，中心数字实时跳动"
            ToolsTimerSession.TimerToolTab.STOPWATCH -> "正计时·秒针光环叠圈，记录每一圈精彩时刻"
        }
        ChineseScriptUtil.setStyledText(tvTimerSubtitle, requireContext(), subtitleText)
    }

    /**
     * Both the ring and the voice button open the stopwatch settings dialog. The first refresh at
     * the end draws the session's current elapsed time and state.
     */
    private fun setupStopwatch(view: View) {
        circularStopwatch = view.findViewById(R.id.circularStopwatch)
        btnStopwatchPrimary = view.findViewById(R.id.btnStopwatchPrimary)
        btnStopwatchReset = view.findViewById(R.id.btnStopwatchReset)
        btnStopwatchVoiceSetting = view.findViewById(R.id.btnStopwatchVoiceSetting)
        btnStopwatchVoiceSetting.setOnClickListener { showStopwatchSettingsDialog() }
        circularStopwatch.setOnClickListener { showStopwatchSettingsDialog() }
        btnStopwatchPrimary.setOnClickListener { onStopwatchPrimaryClick() }
        btnStopwatchReset.setOnClickListener { onStopwatchResetClick() }
        ChineseScriptUtil.setStyledText(btnStopwatchReset, requireContext(), "重置")
        refreshStopwatchUi()
    }

    /**
     * Reached from onViewCreated's post, onResume, the status broadcast and
     * onDisplaySettingsChanged. While temporary activation is on, the card is left uninflated;
     * otherwise a stub that is not GONE is inflated once, and the reminders are reloaded on every
     * call.
     */
    private fun inflateVisibleCards() {
        if (isInflatingVisibleCards) return
        isInflatingVisibleCards = true

        try {
            val context = requireContext()
            val isTempActivated = try {
                PaymentManager.getInstance(context).isTemporaryActivated()
            } catch (e: Exception) {
                false
            }

            if (isTempActivated) {
                // The early return skips the reset at the end, so the flag is cleared here.
                isInflatingVisibleCards = false
                return
            }

            // Once the stub reference is null, the comparison null != GONE is true, but inflate()
            // on null yields null, so an already-inflated card is never inflated twice.
            if (stubDateReminderCard?.visibility != View.GONE && dateReminderView == null) {
                // Inflation also fires the listener set in onViewCreated, which writes the same
                // two fields, so both paths agree.
                val inflated = stubDateReminderCard?.inflate()
                dateReminderView = inflated as? DateReminderView
                stubDateReminderCard = null
            }

            dateReminderView?.loadReminders()
        } catch (e: Exception) {
            // 忽略
        }

        // Placed after the try, so the flag is cleared even when an exception was swallowed.
        isInflatingVisibleCards = false
    }

    /**
     * When temporary activation is on, the date card is hidden; otherwise it is shown. The timer
     * card and the base converter card follow their stored switches, and both default to shown.
     */
    private fun updateTempActivationComponentVisibility(view: View) {
        try {
            val context = requireContext()
            val isTempActivated = try {
                PaymentManager.getInstance(context).isTemporaryActivated()
            } catch (e: Exception) {
                false
            }

            // The inflated card is preferred because an inflated stub has been removed from the
            // hierarchy. Before inflation, the stub itself is the target.
            val dateReminderCard: View? = dateReminderView ?: view.findViewById(R.id.stubDateReminderCard)
            // Setting VISIBLE on a ViewStub that has not inflated yet inflates it, so this line
            // can create the date card before inflateVisibleCards runs.
            dateReminderCard?.visibility = if (isTempActivated) View.GONE else View.VISIBLE

            // The card switches kept in ComponentVisibilityPrefs (limited mode forces them on).
            val cardPrefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            view.findViewById<View>(R.id.toolsTimerCard)?.visibility =
                if (cardPrefs.getBoolean("show_timer_card", true)) View.VISIBLE else View.GONE
            // The converter card is found by tag rather than by id. It is simply left alone when
            // it is absent from the layout.
            view.findViewWithTag<View>("base_converter_card")?.visibility =
                if (cardPrefs.getBoolean("show_base_converter_card", true)) View.VISIBLE else View.GONE
        } catch (e: Exception) {
            // 忽略
        }
    }

    /**
     * Public entry point that returns when there is no view. It re-runs every text setter and
     * refresh so that all visible strings pick up the current display style, then reloads the
     * reminders.
     */
    fun onDisplaySettingsChanged() {
        val root = view ?: return
        updateTempActivationComponentVisibility(root)
        inflateVisibleCards()
        ChineseScriptUtil.setStyledText(root.findViewById(R.id.tvTimerCardTitle), requireContext(), "时间工具")
        ChineseScriptUtil.setStyledText(root.findViewById(R.id.tvWorkHeroAction), requireContext(), "点击设置")
        ChineseScriptUtil.setStyledText(root.findViewById(R.id.tvWorkHeroTitle), requireContext(), "工作计时")
        updateWorkHero()
        if (::tabCountdown.isInitialized) {
            ChineseScriptUtil.setStyledText(tabCountdown, requireContext(), "倒计时")
            ChineseScriptUtil.setStyledText(tabStopwatch, requireContext(), "正计时")
        }
        // Reselecting the current tab also rewrites the subtitle in the current style.
        selectTimerTab(session.currentTimerTab)
        refreshCountdownUi()
        if (::circularStopwatch.isInitialized) {
            refreshStopwatchUi()
        }
        try {
            // Failures in the style pass are ignored, so the label refresh and the reminder reload
            // below still run.
            ChineseScriptUtil.applyStyleChange(view, requireContext())
        } catch (e: Exception) {}
        refreshVoiceSettingLabels()
        dateReminderView?.loadReminders()
    }

    /**
     * Returns quietly when the layout has no header. The same header is cleared again with
     * StatusBarInsets.clear in onDestroyView.
     */
    private fun applyStatusBarPadding(view: View) {
        val header = view.findViewById<View>(R.id.tools_page_header) ?: return
        StatusBarInsets.applyTopPadding(header, workHeroContentPaddingTopPx)
    }

    /**
     * Everything is derived from the session: the ring gets the total, the remaining time, the
     * texts and the running and finished flags. In IDLE the reset button is disabled and dimmed to
     * 0.45 alpha; in every other state it is enabled.
     */
    private fun refreshCountdownUi() {
        if (!::circularCountdown.isInitialized) return
        val state = session.countdownState
        val remaining = session.remainingMillis
        val total = session.totalMillis
        val running = state == ToolsTimerSession.CountdownState.RUNNING
        circularCountdown.setTotalDuration(total)
        circularCountdown.setRemaining(remaining, running)
        circularCountdown.setTimeText(formatTimeText(remaining))
        circularCountdown.setCentiText(formatCountdownCenti(remaining))
        circularCountdown.setRunning(running)
        circularCountdown.setFinished(state == ToolsTimerSession.CountdownState.FINISHED)

        when (state) {
            ToolsTimerSession.CountdownState.IDLE -> {
                circularCountdown.setHint(cs("点击进行设置"))
                ChineseScriptUtil.setStyledText(btnPrimary, requireContext(), "开始")
                ChineseScriptUtil.setStyledText(btnSecondary, requireContext(), "重置")
                btnSecondary.isEnabled = false
                btnSecondary.alpha = 0.45f
            }
            ToolsTimerSession.CountdownState.RUNNING -> {
                circularCountdown.setHint(cs("倒计时进行中"))
                ChineseScriptUtil.setStyledText(btnPrimary, requireContext(), "暂停")
                ChineseScriptUtil.setStyledText(btnSecondary, requireContext(), "重置")
                btnSecondary.isEnabled = true
                btnSecondary.alpha = 1f
            }
            ToolsTimerSession.CountdownState.PAUSED -> {
                circularCountdown.setHint(cs("已暂停"))
                ChineseScriptUtil.setStyledText(btnPrimary, requireContext(), "继续")
                ChineseScriptUtil.setStyledText(btnSecondary, requireContext(), "重置")
                btnSecondary.isEnabled = true
                btnSecondary.alpha = 1f
            }
            ToolsTimerSession.CountdownState.FINISHED -> {
                circularCountdown.setHint(cs("时间到！"))
                ChineseScriptUtil.setStyledText(btnPrimary, requireContext(), "重新开始")
                ChineseScriptUtil.setStyledText(btnSecondary, requireContext(), "重置")
                btnSecondary.isEnabled = true
                btnSecondary.alpha = 1f
            }
        }
    }

    /**
     * A true result means ButtonClickChecker stopped the action; every caller then returns without
     * touching the session.
     */
    private fun interceptIfRestricted(buttonType: ButtonClickChecker.ButtonType): Boolean {
        return ButtonClickChecker.checkAndShowPaymentDialog(requireContext(), buttonType)
    }

    /**
     * Starting or restarting is checked against restrictions and refused while the stopwatch is
     * running or paused. Pausing is never checked; resuming is.
     */
    private fun onPrimaryClick() {
        when (session.countdownState) {
            ToolsTimerSession.CountdownState.IDLE,
            ToolsTimerSession.CountdownState.FINISHED -> {
                if (interceptIfRestricted(ButtonClickChecker.ButtonType.TIMER_START)) return
                if (session.stopwatchState == ToolsTimerSession.StopwatchState.RUNNING || session.stopwatchState == ToolsTimerSession.StopwatchState.PAUSED) {
                    Toast.makeText(requireContext(), cs("正计时已在进行中,请先关闭才能开始"), Toast.LENGTH_SHORT).show()
                    return
                }
                // The ring's finished look is cleared and the ring refilled before the session
                // starts, so the redraw after the start begins from a full ring.
                circularCountdown.setFinished(false)
                circularCountdown.resetToFullImmediately()
                session.startCountdown(requireContext())
            }
            ToolsTimerSession.CountdownState.RUNNING -> session.pauseCountdown()
            ToolsTimerSession.CountdownState.PAUSED -> {
                if (interceptIfRestricted(ButtonClickChecker.ButtonType.TIMER_START)) return
                session.resumeCountdown(requireContext())
            }
        }
    }

    /**
     * Not checked against restrictions. refreshCountdownUi keeps this button disabled in IDLE.
     */
    private fun onSecondaryClick() {
        circularCountdown.setFinished(false)
        circularCountdown.resetToFullImmediately()
        session.resetCountdown()
    }

    private fun onCountdownDurationPickRequest() {
        showCountdownSettingsDialog()
    }

    /**
     * Rounds up to whole seconds, so 1 ms still shows "00:01". Examples: 1500 ms gives 2499/1000 =
     * 2, shown as "00:02"; 3,661,000 ms gives 3661 s, shown as "01:01:01"; 0 ms shows "00:00".
     */
    private fun formatTimeText(millis: Long): String {
        val totalSeconds = (millis + 999) / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Hundredths within the current second, e.g. 1500 ms gives 500/10 = 50, shown as "50". It is
     * not rounded, unlike formatTimeText.
     */
    private fun formatCountdownCenti(millis: Long): String {
        val centi = (millis % 1000) / 10
        return String.format("%02d", centi)
    }

    /**
     * Examples: 30 gives "30秒", 120 gives "2分钟", 90 gives "1分30秒".
     */
    private fun announceIntervalLabel(sec: Int): String {
        return if (sec < 60) "${sec}秒"
        else { val m = sec / 60; val s = sec % 60; if (s == 0) "${m}分钟" else "${m}分${s}秒" }
    }

    /**
     * Builds each button's label in two parts: the voice status and the interval. Each part is
     * green when on and pink when off, and each span starts at the builder length taken before the
     * append, e.g. "语音提醒：" has length 5, so the first span starts at 5.
     */
    private fun refreshVoiceSettingLabels() {
        val ctx = context ?: return
        val offText = "已关闭"
        val onText = "已开启"
        fun vStr(on: Boolean) = if (on) onText else offText
        // 倒计时
        if (::btnCountdownVoiceHint.isInitialized) {
            val green = ContextCompat.getColor(ctx, R.color.fruit_green)
            val pink = ContextCompat.getColor(ctx, R.color.fruit_pink)
            val cFinal = session.isCountdownFinalVoiceEnabled()
            val cInterval = session.isCountdownIntervalAnnounceEnabled()
            val sb = SpannableStringBuilder()
            sb.append("语音提醒：")
            val s1 = sb.length; sb.append(vStr(cFinal))
            sb.setSpan(ForegroundColorSpan(if (cFinal) green else pink), s1, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append(" · 提醒间隔：")
            // With the interval on, the part reads "每" plus the interval label, e.g. 60 gives
            // "每1分钟".
            val s2 = sb.length; sb.append(if (cInterval) "每${announceIntervalLabel(session.getCountdownAnnounceIntervalSec())}" else "已关闭")
            sb.setSpan(ForegroundColorSpan(if (cInterval) green else pink), s2, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ChineseScriptUtil.setStyledText(btnCountdownVoiceHint, ctx, sb)
        }
        // 正计时
        if (::btnStopwatchVoiceSetting.isInitialized) {
            val green = ContextCompat.getColor(ctx, R.color.fruit_green)
            val pink = ContextCompat.getColor(ctx, R.color.fruit_pink)
            val wOn = session.isStopwatchAnnounceEnabled()
            val wIntOn = session.isStopwatchIntervalAnnounceEnabled()
            val wv = SpannableStringBuilder()
            wv.append("语音提醒：")
            val w1 = wv.length; wv.append(vStr(wOn))
            wv.setSpan(ForegroundColorSpan(if (wOn) green else pink), w1, wv.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            wv.append(" · 提醒间隔：")
            val w2 = wv.length; wv.append(if (wIntOn) "每${announceIntervalLabel(session.getStopwatchAnnounceIntervalSec())}" else offText)
            wv.setSpan(ForegroundColorSpan(if (wIntOn) green else pink), w2, wv.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ChineseScriptUtil.setStyledText(btnStopwatchVoiceSetting, ctx, wv)
        }
    }

    /**
     * Builds a bottom-anchored dialog with a title bar, two switches and a slider. Values reach
     * the session only through the confirm button; cancel, back or an outside tap discard them.
     * Any exception leaves the dialog unshown.
     */
    private fun showStopwatchSettingsDialog() {
        try {
            val pickerDialogBgColor = ContextCompat.getColor(requireContext(), R.color.picker_dialog_bg)
            val textDarkColor = ContextCompat.getColor(requireContext(), R.color.text_dark)
            val dp16 = (16 * resources.displayMetrics.density).toInt()
            val dp8 = (8 * resources.displayMetrics.density).toInt()

            val dialogContainer = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp16, 0, dp16)
                setBackgroundResource(R.drawable.bg_time_picker_top_corners)
            }
            val contentContainer = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp16, 0, dp16, 0)
            }
            // 标题栏
            val titleBar = RelativeLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * resources.displayMetrics.density).toInt())
                setPadding(0, 0, 0, dp8)
                setBackgroundColor(pickerDialogBgColor)
            }
            // The ids are generated up front so that the title's END_OF and START_OF rules can
            // refer to the two buttons.
            val btnCancelId = View.generateViewId()
            val btnConfirmId = View.generateViewId()
            // The dialog is created before the buttons, so their click lambdas can capture it.
            val dialog = AlertDialog.Builder(requireContext(), R.style.DialogTheme).setView(dialogContainer).setCancelable(true).create()
            val btnCancel = createPickerHeaderIconButton(R.drawable.ic_close_circle, cs("取消")).apply {
                // The cast holds because createPickerHeaderIconButton always sets
                // RelativeLayout.LayoutParams.
                id = btnCancelId; (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_START)
                setOnClickListener { dialog.dismiss() }
            }
            val btnConfirm = createPickerHeaderIconButton(R.drawable.ic_check_circle, cs("确定")).apply {
                id = btnConfirmId; (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            val titleText = TextView(requireContext()).apply {
                text = cs("正计时设置"); textSize = 18f; setTypeface(null, Typeface.BOLD); setTextColor(textDarkColor); gravity = Gravity.CENTER
                layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT); addRule(RelativeLayout.END_OF, btnCancelId); addRule(RelativeLayout.START_OF, btnConfirmId)
                }
            }
            titleBar.addView(btnCancel); titleBar.addView(btnConfirm); titleBar.addView(titleText); contentContainer.addView(titleBar)

            // 语音提醒开关
            val volumeRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(pickerDialogBgColor); setPadding(0, dp8, 0, dp8)
            }
            val volumeLabel = TextView(requireContext()).apply { text = cs("语音提醒"); textSize = 15f; setTextColor(textDarkColor); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val volumeSwitch = Switch(requireContext()).apply { isChecked = session.isStopwatchAnnounceEnabled(); contentDescription = volumeLabel.text }
            volumeRow.addView(volumeLabel); volumeRow.addView(volumeSwitch); contentContainer.addView(volumeRow)

            // 提醒间隔开关
            val intervalRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(pickerDialogBgColor); setPadding(0, dp8, 0, dp8)
            }
            val intervalLabel = TextView(requireContext()).apply { text = cs("提醒间隔"); textSize = 15f; setTextColor(textDarkColor); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val intervalSwitch = Switch(requireContext()).apply { isChecked = session.isStopwatchIntervalAnnounceEnabled(); contentDescription = intervalLabel.text }
            intervalRow.addView(intervalLabel); intervalRow.addView(intervalSwitch); contentContainer.addView(intervalRow)

            // 间隔选择滑块
            val intervalSliderRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(pickerDialogBgColor); setPadding(0, dp8, 0, dp8)
            }
            // Eleven steps, 0 to 10. Step 0 maps to 5 seconds and step n to n*30 seconds, so 30 to
            // 300.
            val intervalSeekBar = SeekBar(requireContext()).apply { max = 10; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val intervalHintText = TextView(requireContext()).apply { textSize = 14f; setTextColor(textDarkColor) }
            intervalSliderRow.addView(intervalSeekBar); intervalSliderRow.addView(intervalHintText); contentContainer.addView(intervalSliderRow)

            intervalSeekBar.progress = stopwatchIntervalToProgress(session.getStopwatchAnnounceIntervalSec())
            intervalHintText.text = cs(announceIntervalLabel(stopwatchProgressToInterval(intervalSeekBar.progress)))
            intervalSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { intervalHintText.text = cs(announceIntervalLabel(stopwatchProgressToInterval(progress))) }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })

            // The slider row is shown only while the interval switch is on. It is called once
            // directly to set the state at open.
            fun syncIntervalUi() {
                val intervalOn = intervalSwitch.isChecked; intervalSliderRow.visibility = if (intervalOn) View.VISIBLE else View.GONE
            }
            intervalSwitch.setOnCheckedChangeListener { _, _ -> syncIntervalUi() }; syncIntervalUi(); dialogContainer.addView(contentContainer)
            // The slider's interval is saved even when the interval switch is off, so it is
            // remembered for next time. The button labels are refreshed before dismiss.
            btnConfirm.setOnClickListener {
                session.setStopwatchAnnounceEnabled(volumeSwitch.isChecked)
                session.setStopwatchIntervalAnnounceEnabled(intervalSwitch.isChecked)
                session.setStopwatchAnnounceIntervalSec(stopwatchProgressToInterval(intervalSeekBar.progress))
                refreshVoiceSettingLabels(); dialog.dismiss()
            }
            // The content views are installed in the window during show(), so the style pass and
            // the window sizing come after it.
            dialog.show()
            try {
                ChineseScriptUtil.applySavedStyleToVisibleText(dialogContainer, requireContext())
                ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, requireContext())
            } catch (e: Exception) {}
            // Full screen width and anchored to the bottom. The window background is transparent
            // and the decor padding is removed, so only dialogContainer's rounded background is
            // drawn.
            dialog.window?.let { window ->
                window.setGravity(Gravity.BOTTOM); val dm = resources.displayMetrics
                val lp = WindowManager.LayoutParams().apply {
                    copyFrom(window.attributes); width = dm.widthPixels; height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                window.attributes = lp; window.setLayout(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
                window.setWindowAnimations(R.style.picker_view_slide_anim)
                window.decorView.setPadding(0, 0, 0, 0); window.setBackgroundDrawableResource(android.R.color.transparent)
            }
        } catch (e: Exception) {}// 忽略对话框异常
    }

    /**
     * Rounds to the nearest step, with half rounding up, then clamps. Examples: 20 s gives 0; 30
     * gives 45/30 = 1; 45 gives 60/30 = 2 (so 60 s); 600 gives 20, clamped to 10 (so 300 s).
     */
    private fun stopwatchIntervalToProgress(sec: Int): Int = if (sec < 30) 0 else ((sec + 15) / 30).coerceIn(1, 10)
    /**
     * The inverse of the mapping above: 0 or below gives 5 s, otherwise progress × 30, e.g. 4
     * gives 120 s.
     */
    private fun stopwatchProgressToInterval(progress: Int): Int = if (progress <= 0) 5 else progress * 30

    /**
     * Same layout as the stopwatch dialog, plus hour, minute and second pickers. If the countdown
     * was running when the dialog opened, the pickers are disabled and dimmed, and confirm leaves
     * the duration unchanged.
     */
    private fun showCountdownSettingsDialog() {
        try {
            val pickerDialogBgColor = ContextCompat.getColor(requireContext(), R.color.picker_dialog_bg)
            val textDarkColor = ContextCompat.getColor(requireContext(), R.color.text_dark)
            val dp16 = (16 * resources.displayMetrics.density).toInt()
            val dp12 = (12 * resources.displayMetrics.density).toInt()
            val dp8 = (8 * resources.displayMetrics.density).toInt()
            val pickerHeight = (150 * resources.displayMetrics.density).toInt()
            val dialogContainer = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp16, 0, dp16)
                setBackgroundResource(R.drawable.bg_time_picker_top_corners)
            }
            val contentContainer = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp16, 0, dp16, 0)
            }
            val titleBar = RelativeLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * resources.displayMetrics.density).toInt())
                setPadding(0, 0, 0, dp8)
                setBackgroundColor(pickerDialogBgColor)
            }
            val btnCancelId = View.generateViewId()
            val btnConfirmId = View.generateViewId()
            val dialog = AlertDialog.Builder(requireContext(), R.style.DialogTheme).setView(dialogContainer).setCancelable(true).create()
            val btnCancel = createPickerHeaderIconButton(R.drawable.ic_close_circle, cs("取消")).apply {
                id = btnCancelId; (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_START)
                setOnClickListener { dialog.dismiss() }
            }
            val btnConfirm = createPickerHeaderIconButton(R.drawable.ic_check_circle, cs("确定")).apply {
                id = btnConfirmId; (layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_END)
            }
            val titleText = TextView(requireContext()).apply {
                text = cs("倒计时设置"); textSize = 18f; setTypeface(null, Typeface.BOLD); setTextColor(textDarkColor); gravity = Gravity.CENTER
                layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT); addRule(RelativeLayout.END_OF, btnCancelId); addRule(RelativeLayout.START_OF, btnConfirmId)
                }
            }
            titleBar.addView(btnCancel); titleBar.addView(btnConfirm); titleBar.addView(titleText); contentContainer.addView(titleBar)

            // Captured once when the dialog opens. The picker state and the confirm handler both
            // use this snapshot, not the state at confirm time.
            val running = session.countdownState == ToolsTimerSession.CountdownState.RUNNING
            val pickerContainer = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setBackgroundColor(pickerDialogBgColor); minimumHeight = pickerHeight
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp12; bottomMargin = dp12 }
            }
            // Each picker shows "N" plus the converted suffix for 0..maxVal. The starting value is
            // clamped into range, e.g. a stored minute of 75 shows 59.
            fun buildPicker(maxVal: Int, value: Int, suffix: String): NumberPicker = NumberPicker(requireContext()).apply {
                minValue = 0; maxValue = maxVal; setDisplayedValues(Array(maxVal + 1) { "$it${cs(suffix)}" }); setValue(value.coerceIn(0, maxVal))
                isEnabled = !running; alpha = if (running) 0.45f else 1f; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            // Hours run from 0 to 23, and minutes and seconds from 0 to 59.
            val hourPicker = buildPicker(23, session.selectedHour, "时")
            val minPicker = buildPicker(59, session.selectedMinute, "分")
            val secPicker = buildPicker(59, session.selectedSecond, "秒")
            pickerContainer.addView(hourPicker); pickerContainer.addView(minPicker); pickerContainer.addView(secPicker); contentContainer.addView(pickerContainer)

            // 语音提醒开关
            val voiceRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(pickerDialogBgColor); setPadding(0, dp8, 0, dp8)
            }
            val voiceLabel = TextView(requireContext()).apply { text = cs("语音提醒"); textSize = 15f; setTextColor(textDarkColor); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val voiceSwitch = Switch(requireContext()).apply { isChecked = session.isCountdownFinalVoiceEnabled(); contentDescription = voiceLabel.text }
            voiceRow.addView(voiceLabel); voiceRow.addView(voiceSwitch); contentContainer.addView(voiceRow)

            // 提醒间隔开关
            val intervalRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(pickerDialogBgColor); setPadding(0, dp8, 0, dp8)
            }
            val intervalLabel = TextView(requireContext()).apply { text = cs("提醒间隔"); textSize = 15f; setTextColor(textDarkColor); layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val intervalSwitch = Switch(requireContext()).apply { isChecked = session.isCountdownIntervalAnnounceEnabled(); contentDescription = intervalLabel.text }
            intervalRow.addView(intervalLabel); intervalRow.addView(intervalSwitch); contentContainer.addView(intervalRow)

            // 间隔选择滑块
            val intervalSliderRow = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(pickerDialogBgColor); setPadding(0, dp8, 0, dp8)
            }
            val intervalSeekBar = SeekBar(requireContext()).apply { max = 10; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) }
            val intervalHintText = TextView(requireContext()).apply { textSize = 14f; setTextColor(textDarkColor) }
            intervalSliderRow.addView(intervalSeekBar); intervalSliderRow.addView(intervalHintText); contentContainer.addView(intervalSliderRow)

            intervalSeekBar.progress = countdownIntervalToProgress(session.getCountdownAnnounceIntervalSec())
            intervalHintText.text = cs(announceIntervalLabel(countdownProgressToInterval(intervalSeekBar.progress)))
            intervalSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { intervalHintText.text = cs(announceIntervalLabel(countdownProgressToInterval(progress))) }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}; override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })

            fun syncIntervalUi() {
                val intervalOn = intervalSwitch.isChecked; intervalSliderRow.visibility = if (intervalOn) View.VISIBLE else View.GONE
            }
            intervalSwitch.setOnCheckedChangeListener { _, _ -> syncIntervalUi() }; syncIntervalUi(); dialogContainer.addView(contentContainer)
            btnConfirm.setOnClickListener {
                // The duration is written only when the countdown was not running when the dialog
                // opened. The voice and interval settings are always written.
                if (!running) session.updateDurationSelection(hourPicker.value, minPicker.value, secPicker.value)
                session.setCountdownFinalVoiceEnabled(voiceSwitch.isChecked)
                session.setCountdownIntervalAnnounceEnabled(intervalSwitch.isChecked)
                session.setCountdownAnnounceIntervalSec(countdownProgressToInterval(intervalSeekBar.progress))
                refreshVoiceSettingLabels(); dialog.dismiss()
            }
            dialog.show()
            try {
                ChineseScriptUtil.applySavedStyleToVisibleText(dialogContainer, requireContext())
                ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, requireContext())
            } catch (e: Exception) {}
            dialog.window?.let { window ->
                window.setGravity(Gravity.BOTTOM); val dm = resources.displayMetrics
                val lp = WindowManager.LayoutParams().apply { copyFrom(window.attributes); width = dm.widthPixels; height = ViewGroup.LayoutParams.WRAP_CONTENT }
                window.attributes = lp; window.setLayout(dm.widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT); window.setWindowAnimations(R.style.picker_view_slide_anim)
                window.decorView.setPadding(0, 0, 0, 0); window.setBackgroundDrawableResource(android.R.color.transparent)
            }
            // Posted, so that the divider styling runs after each picker is attached to the shown
            // window.
            listOf(hourPicker, minPicker, secPicker).forEach { picker -> picker.post { applyNumberPickerDividerStyle(picker) } }
        } catch (e: Exception) {}
    }

    /**
     * Same mapping as the stopwatch converters, e.g. 300 s gives 315/30 = 10 and back to 300 s.
     */
    private fun countdownIntervalToProgress(sec: Int): Int = if (sec < 30) 0 else ((sec + 15) / 30).coerceIn(1, 10)
    private fun countdownProgressToInterval(progress: Int): Int = if (progress <= 0) 5 else progress * 30

    /**
     * The ring is drawn from the session's elapsed time and state. In IDLE, reset is enabled only
     * when elapsed is above 0, e.g. a cleared stopwatch at 0 ms is dimmed to 0.45.
     */
    private fun refreshStopwatchUi() {
        if (!::circularStopwatch.isInitialized) return
        val elapsed = session.stopwatchElapsed
        val state = session.stopwatchState
        circularStopwatch.setElapsed(elapsed)
        circularStopwatch.setRunning(state == ToolsTimerSession.StopwatchState.RUNNING)
        circularStopwatch.setTimeDisplay(formatStopwatchMain(elapsed), formatStopwatchCenti(elapsed))

        when (state) {
            ToolsTimerSession.StopwatchState.IDLE -> {
                circularStopwatch.setHint(cs("点击进行设置"))
                ChineseScriptUtil.setStyledText(btnStopwatchPrimary, requireContext(), "开始")
                btnStopwatchReset.isEnabled = elapsed > 0L
                btnStopwatchReset.alpha = if (btnStopwatchReset.isEnabled) 1f else 0.45f
            }
            ToolsTimerSession.StopwatchState.RUNNING -> {
                circularStopwatch.setHint(cs("计时进行中"))
                ChineseScriptUtil.setStyledText(btnStopwatchPrimary, requireContext(), "暂停")
                btnStopwatchReset.isEnabled = true
                btnStopwatchReset.alpha = 1f
            }
            ToolsTimerSession.StopwatchState.PAUSED -> {
                circularStopwatch.setHint(cs("已暂停"))
                ChineseScriptUtil.setStyledText(btnStopwatchPrimary, requireContext(), "继续")
                btnStopwatchReset.isEnabled = true
                btnStopwatchReset.alpha = 1f
            }
        }
    }

    /**
     * IDLE and PAUSED both go through startStopwatch, after the restriction check and a refusal
     * while a countdown is running or paused. Pausing is never checked.
     */
    private fun onStopwatchPrimaryClick() {
        when (session.stopwatchState) {
            ToolsTimerSession.StopwatchState.IDLE,
            ToolsTimerSession.StopwatchState.PAUSED -> {
                if (interceptIfRestricted(ButtonClickChecker.ButtonType.TIMER_START)) return
                if (session.countdownState == ToolsTimerSession.CountdownState.RUNNING || session.countdownState == ToolsTimerSession.CountdownState.PAUSED) {
                    Toast.makeText(requireContext(), cs("倒计时已在进行中,请先关闭才能开始"), Toast.LENGTH_SHORT).show()
                    return
                }
                session.startStopwatch(requireContext())
            }
            ToolsTimerSession.StopwatchState.RUNNING -> session.pauseStopwatch()
        }
    }

    /**
     * refreshStopwatchUi disables this button in IDLE at 0 ms.
     */
    private fun onStopwatchResetClick() {
        session.resetStopwatch(requireContext())
    }

    /**
     * Truncates, unlike the countdown, which rounds up: 1999 ms shows "00:01", and 3,600,000 ms
     * shows "01:00:00".
     */
    private fun formatStopwatchMain(millis: Long): String {
        val totalSeconds = millis / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Example: 1999 ms gives 999/10 = 99, shown as "99".
     */
    private fun formatStopwatchCenti(millis: Long): String {
        val centi = (millis % 1000) / 10
        return String.format("%02d", centi)
    }

    /**
     * Joins the two parts, e.g. 61,230 ms gives "01:01.23".
     */
    private fun formatStopwatchFull(millis: Long): String {
        return formatStopwatchMain(millis) + "." + formatStopwatchCenti(millis)
    }

    // 通过反射设置 NumberPicker 分割线颜色与高度
    private fun applyNumberPickerDividerStyle(picker: NumberPicker) {
        // The height is 2 dp, at least 1 px, e.g. density 1.5 gives 3 px and density 0.25 gives 0,
        // raised to 1.
        val dc = ContextCompat.getColor(requireContext(), R.color.pickerview_wheelview_textcolor_divider)
        val dh = (2 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        // Each field has its own try, so if a field is missing, only that setting is skipped and
        // the picker keeps its default.
        try { NumberPicker::class.java.getDeclaredField("mSelectionDivider").apply { isAccessible = true }.set(picker, ColorDrawable(dc)) } catch (e: Exception) {}
        try { NumberPicker::class.java.getDeclaredField("mSelectionDividerHeight").apply { isAccessible = true }.setInt(picker, dh) } catch (e: Exception) {}
        picker.invalidate()
    }

    /**
     * Returns a 40 dp square button with 8 dp padding. It uses the theme's borderless ripple when
     * the attribute resolves and has no background otherwise. The params are
     * RelativeLayout.LayoutParams, vertically centred, so callers can cast them and add alignment
     * rules.
     */
    private fun createPickerHeaderIconButton(iconRes: Int, contentDesc: CharSequence): ImageButton {
        val sizePx = (40 * resources.displayMetrics.density).toInt()
        val paddingPx = (8 * resources.displayMetrics.density).toInt()
        val attrs = TypedValue()
        val ava = requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, attrs, true)
        val rippleRes = if (ava) ContextCompat.getDrawable(requireContext(), attrs.resourceId) else null
        return ImageButton(requireContext()).apply {
            setImageResource(iconRes); contentDescription = contentDesc; background = rippleRes; scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            layoutParams = RelativeLayout.LayoutParams(sizePx, sizePx).apply { addRule(RelativeLayout.CENTER_VERTICAL) }
        }
    }
}
