/*
 * Runs the alarm tab: a list of alarms fed by AlarmListViewModel.alarms, a banner with enabled and
 * disabled counts, an add button and a battery-whitelist card whose visibility comes from the
 * ComponentVisibilityPrefs SharedPreferences file. When the view is created, an IO coroutine
 * compares the current payment-derived limited state with a stored flag and runs
 * ActivationRestrictionManager steps for entering, leaving or staying in that state.
 * applyComponentVisibilityFromPrefs does a parallel backup and restore of card visibility and
 * AlarmSettings under its own flag. A receiver registered with the context re-runs that logic on
 * status broadcasts, and a local receiver active between onStart and onStop refreshes ringtone
 * summaries. Between onResume and onPause a main-looper handler re-sorts the list and updates
 * countdowns once a second, and almost every step swallows its exceptions so a failure leaves the
 * previous UI in place.
 */
package com.renvoro.alarm.ui.main

import androidx.fragment.app.Fragment
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvoro.alarm.R
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.common.AddAlarmButtonHelper
import com.renvoro.alarm.ui.common.PermissionGuideDialog
import com.renvoro.alarm.ui.common.UsageComponent
import com.renvoro.alarm.ui.dialog.AlarmRingHistoryDialog
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.OemSettingsHelper
import com.renvoro.alarm.utils.StatusBarInsets
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * 闹钟页面 Fragment
 */
@AndroidEntryPoint(Fragment::class)
class AlarmFragment : Hilt_AlarmFragment() {

    /**
     * Hilt injects this when the fragment attaches, so it is ready in onViewCreated; the
     * restriction coroutine uses it directly and it is also handed to AlarmListAdapter.
     */
    @Inject
    lateinit var alarmRepository: com.renvoro.alarm.data.repository.AlarmRepository

    private val viewModel: MainViewModel by viewModels()
    private val settingsViewModel: com.renvoro.alarm.ui.settings.SettingsViewModel by viewModels()
    /**
     * Source of the alarm list: its alarms flow is collected in onViewCreated, and its current
     * value is read directly through alarms.value by refreshAlarmListOrderIfNeeded and by the
     * target-time broadcast branch.
     */
    private val alarmListViewModel by viewModels<AlarmListViewModel>()

    // 状态广播接收器：监听付费状态变更并刷新UI可见性
    private var statusReceiver: BroadcastReceiver? = null

    private lateinit var alarmRecyclerView: RecyclerView
    /**
     * Stays null until onViewCreated builds it, so several list methods use a null adapter as the
     * sign that view setup did not finish and return early.
     */
    private var alarmListAdapter: AlarmListAdapter? = null
    private lateinit var emptyAlarmsText: TextView

    // 保存最近一次刷新所用的闹钟列表，用于在恢复时更新头部文案
    private var lastBannerAlarms: List<Alarm> = emptyList()

    // 上次检查的日期
    private var lastCheckedDate: String = ""
    
    // companion object 用于存储 Fragment 的静态配置常量
    companion object {
        private const val ADD_BUTTON_PREFS = "AddAlarmButtonPrefs"
        private const val KEY_ADD_BUTTON_X = "add_button_x"
        private const val KEY_ADD_BUTTON_Y = "add_button_y"

        // 标记是否需要在下一次列表更新后滚动到顶部（用于保存闹钟后）
        @JvmStatic
        var shouldScrollToTopNextUpdate = false
    }

    // 倒计时定时器（每秒更新列表项副标题）
    private val countdownHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms on the main looper, so once onResume posts it the loop keeps
     * running until onPause removes it; the update runs inside its own try so one failed tick
     * cannot skip the repost.
     */
    private val countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            try { updateAlarmCountdown() } catch (_: Exception) {}
            // removeCallbacks in onPause drops every pending post of this runnable, which ends the
            // loop even if more than one copy was queued.
            countdownHandler.postDelayed(this, 1000)
        }
    }

    // 添加闹钟按钮辅助类
    private var addAlarmButtonHelper: AddAlarmButtonHelper? = null

    /**
     * Inflates fragment_timer without attaching it; every findViewById in onViewCreated and in the
     * card helpers expects ids from this layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_timer, container, false)
    }
    // 监听付费状态变化以动态刷新组件可见性
    private val paymentStatusListener: () -> Unit = {
        activity?.runOnUiThread {
            // runOnUiThread moves the visibility refresh onto the main thread, whichever thread
            // calls the listener; when the fragment has no activity, the refresh is skipped.
            try { applyComponentVisibilityFromPrefs() } catch (_: Exception) {}
        }
    }
    
    /**
     * Setup order: insets, history button, the IO restriction coroutine, list and add button, flow
     * collection, saved visibility, status receiver, then the banner and hint clicks. The list
     * views must be assigned before the collection starts, because updateAlarmListUI reads them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Hands the header and a dimen padding to StatusBarInsets; onDestroyView calls
        // StatusBarInsets.clear on the same header, so the two calls stay paired.
        view.findViewById<View>(R.id.timer_banner_header)?.let { header ->
            val pad = resources.getDimensionPixelSize(R.dimen.main_tab_hero_status_content_padding)
            StatusBarInsets.applyTopPadding(header, pad)
        }

        // 初始化响铃记录按钮点击监听器
        try {
            // The ring history entry is optional in the layout; when it is missing, no listener is
            // set and nothing else changes.
            val tvAlarmRingHistory = view.findViewById<View>(R.id.tvAlarmRingHistory)
            if (tvAlarmRingHistory != null) {
                // with(DebounceUtils) brings the setOnDebounceClickListener extension into scope
                // for this view.
                with(DebounceUtils) {
                    tvAlarmRingHistory.setOnDebounceClickListener {
                        try {
                            // If building or showing the dialog throws, the click shows a short
                            // toast instead of crashing.
                            AlarmRingHistoryDialog(requireContext()).show()
                        } catch (e: Exception) {
                            Toast.makeText(requireContext(), "无法打开响铃记录", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 初始化失败，忽略异常
        }

        // 按需初始化示例闹钟并应用激活限制
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // All four activation checks run on Dispatchers.IO because this whole block is
                // inside the IO launch.
                val paymentManager = com.renvoro.alarm.utils.PaymentManager.getInstance(requireContext())
                val paymentRequired = AppUpdateChecker.isPaymentRequiredCached(requireContext())
                val isPaid = paymentManager.isPaid()
                val isInFreeTrial = paymentManager.isInFreeTrial()
                val isTemporaryActivated = paymentManager.isTemporaryActivated()
                // Any one of paid, free trial or temporary activation counts as activated.
                val isActivated = isPaid || isInFreeTrial || isTemporaryActivated
                // Limited only when the cached flag requires payment and no activation holds; for
                // example paymentRequired=true, isPaid=false, isInFreeTrial=false,
                // isTemporaryActivated=true gives isActivated=true and isLimitedUser=false.
                val isLimitedUser = paymentRequired && !isActivated
                
                // The same file also holds last_is_limited_timer, which
                // applyComponentVisibilityFromPrefs uses; this coroutine keeps its own
                // last_is_limited_alarm flag, so the two flows record transitions separately.
                val prefs = requireContext().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                // The flag defaults to false, so a new install that starts out limited is handled
                // as a first entry into the limited state.
                val wasLimitedUser = prefs.getBoolean("last_is_limited_alarm", false)
                
                // 场景1：首次进入限制状态 → 备份并应用限制
                if (isLimitedUser && !wasLimitedUser) {
                    // The calls run in a fixed order (ensure, back up, reset, restrict), and the
                    // flag is written only after all four return. If any call throws, the catch at
                    // the end leaves the flag false, and the whole entry path runs again the next
                    // time the view is created.
                    com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "初始化：首次进入限制状态，备份并应用限制")
                    
                    // 确保示例闹钟存在
                    com.renvoro.alarm.utils.ActivationRestrictionManager.ensureSampleAlarmExists(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 备份示例闹钟参数
                    com.renvoro.alarm.utils.ActivationRestrictionManager.backupSampleAlarmIfNeeded(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 重置示例闹钟为默认值
                    com.renvoro.alarm.utils.ActivationRestrictionManager.resetSampleAlarmToDefault(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 应用激活限制
                    com.renvoro.alarm.utils.ActivationRestrictionManager.applyActivationRestrictions(
                        requireContext(),
                        alarmRepository,
                        paymentManager
                    )
                    
                    // 标记：下次进入时直接检查，不再重复执行
                    prefs.edit().putBoolean("last_is_limited_alarm", true).apply()
                    // Returning skips the later scenarios; since the flag was just set, the next
                    // pass while still limited goes to scenario 3 and does not take the backup
                    // again.
                    return@launch
                }
                
                // 场景2：从限制状态退出 → 恢复闹钟状态
                if (!isLimitedUser && wasLimitedUser) {
                    // The restore calls come before the flag is cleared, so if either throws, the
                    // flag stays true and the exit path is tried again on the next view creation.
                    com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "初始化：退出限制状态，恢复闹钟启用状态和示例闹钟参数")
                    // 恢复所有闹钟的启用状态
                    com.renvoro.alarm.utils.ActivationRestrictionManager.restoreAllAlarmsEnabledStates(
                        requireContext(),
                        alarmRepository
                    )
                    // 恢复示例闹钟的参数
                    com.renvoro.alarm.utils.ActivationRestrictionManager.restoreSampleAlarmFromBackup(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 标记：下次进入时直接检查，不再重复执行
                    prefs.edit().putBoolean("last_is_limited_alarm", false).apply()
                    // Returning here keeps an unlocked user from falling through to the
                    // first-install and scenario 5 steps on this pass.
                    return@launch
                }
                
                // 场景3：仍在限制状态（非首次进入）→ 仅更新示例闹钟为默认值并应用限制
                if (isLimitedUser) {
                    // 确保示例闹钟存在
                    com.renvoro.alarm.utils.ActivationRestrictionManager.ensureSampleAlarmExists(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 更新示例闹钟参数为默认值
                    com.renvoro.alarm.utils.ActivationRestrictionManager.resetSampleAlarmToDefault(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 应用激活限制
                    com.renvoro.alarm.utils.ActivationRestrictionManager.applyActivationRestrictions(
                        requireContext(),
                        alarmRepository,
                        paymentManager
                    )
                    // The flag is already true here, and no backup call is made, so the backup
                    // taken on first entry is never overwritten while the user stays limited.
                    return@launch
                }
                
                // 场景4：激活用户首次安装应用 → 创建示例闹钟
                val isFirstInstall = prefs.getBoolean("is_first_install", true)
                // first() takes a single snapshot of the alarm flow instead of collecting it, so
                // this coroutine can finish.
                val allAlarms = alarmRepository.getAllAlarms().first()
                
                // is_first_install defaults to true and stays true until one of these two branches
                // writes false. After that the sample alarm is never created here again, even if
                // every alarm is later deleted. Execution then continues to scenario 5, which
                // applies restrictions for every non-limited pass without a transition.
                if (isFirstInstall && allAlarms.isEmpty()) {
                    com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "初始化：激活用户首次安装，创建示例闹钟")
                    
                    // 创建示例闹钟
                    com.renvoro.alarm.utils.ActivationRestrictionManager.ensureSampleAlarmExists(
                        requireContext(),
                        alarmRepository
                    )
                    
                    // 标记已完成首次安装流程，后续不再执行
                    prefs.edit().putBoolean("is_first_install", false).apply()
                } else if (isFirstInstall) {
                    // 已有闹钟，标记为非首次安装
                    prefs.edit().putBoolean("is_first_install", false).apply()
                }
                
                // 场景5：激活用户 → 应用激活限制
                com.renvoro.alarm.utils.ActivationRestrictionManager.applyActivationRestrictions(
                    requireContext(),
                    alarmRepository,
                    paymentManager
                )
            } catch (_: Exception) {}
        }

        // 初始化视图
        try {
            // If either lookup fails, the catch below skips the rest of list and button setup, so
            // alarmListAdapter stays null and the list methods return early.
            alarmRecyclerView = view.findViewById<RecyclerView>(R.id.rvAlarmList)
            emptyAlarmsText = view.findViewById<TextView>(R.id.empty_alarms_text)

            // The adapter gets the view lifecycle scope, so coroutines it starts in that scope end
            // with the view; row switches come back to handleAlarmToggle, which checks
            // date-specific alarms for expiry before saving.
            alarmListAdapter = AlarmListAdapter(
                context = requireContext(),
                viewLifecycleOwner.lifecycleScope,
                alarmRepository = alarmRepository,
                alarmListViewModel = alarmListViewModel,
                onAlarmToggle = { alarm, isEnabled ->
                    handleAlarmToggle(alarm, isEnabled)
                }
            )
            alarmRecyclerView.layoutManager = LinearLayoutManager(requireContext())
            alarmRecyclerView.adapter = alarmListAdapter

            // 闹钟列表项分割线
            try {
                // The divider drawable is optional; a missing or failing resource just leaves the
                // list without item decoration.
                val divider = androidx.core.content.ContextCompat.getDrawable(requireContext(), R.drawable.alarm_item_divider)
                if (divider != null) {
                    alarmRecyclerView.addItemDecoration(AlarmItemDecoration(divider))
                }
            } catch (_: Exception) {}

            // 初始化添加闹钟按钮
            val container = view.findViewById<FrameLayout>(R.id.addAlarmButtonContainer)
            // The add button is optional; without it no helper is created, and the release call in
            // onDestroyView does nothing.
            val btn = view.findViewById<FloatingActionButton>(R.id.btnAddAlarm)
            if (btn != null) {
                // The helper gets this fragment, the button, its container and a click action that
                // opens AlarmAddActivity; errors when starting the activity are swallowed.
                addAlarmButtonHelper = AddAlarmButtonHelper(
                    this,
                    btn,
                    container,
                    {
                        try {
                            startActivity(Intent(requireContext(), AlarmAddActivity::class.java))
                        } catch (_: Exception) {}
                    }
                )
                // init must follow construction, and release in onDestroyView closes the same
                // helper before the field is cleared.
                addAlarmButtonHelper?.init()
            }
        } catch (_: Exception) {}

        // 监听闹钟列表变化（Flow收集必须在协程中）
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // collect suspends for as long as the view scope lives and re-renders on each
                // emission. The inner try keeps one failed render from ending the collection; the
                // outer one covers the flow itself failing.
                alarmListViewModel.alarms.collect { list ->
                    try { updateAlarmListUI(list) } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }

        // 应用保存过的组件显示/隐藏状态
        applyComponentVisibilityFromPrefs()

        // 状态广播接收器：用于实时刷新UI
        try {
            // The receiver object is made once per fragment instance and reused when the view is
            // recreated; it is registered here on each onViewCreated and unregistered in
            // onDestroyView.
            if (statusReceiver == null) {
                statusReceiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context?, intent: Intent?) {
                        if (intent == null) return
                        try {
                            // A broadcast without an action is ignored; otherwise every one of the
                            // four filtered actions takes the same path below.
                            val act = intent.action ?: return
                            com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "收到广播: $act，刷新UI与服务")
                            // onReceive runs on the main thread, so the service refresh is moved
                            // to IO inside the view lifecycle scope.
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                                try {
                                    // 状态广播即刷新下一响铃时间与通知
                                    com.renvoro.alarm.service.UnifiedAlarmService.refreshNextRingAndNotification(requireContext())
                                } catch (_: Exception) {}
                            }
                            // Every status action re-runs the limited-state backup, restore and
                            // card visibility logic on the main thread.
                            applyComponentVisibilityFromPrefs()
                            // Only the target-time action re-sorts the list and rebuilds the
                            // banner from the view model's current list.
                            if (act == "com.renvoro.alarm.TARGET_TIME_CHANGED") {
                                refreshAlarmListOrderIfNeeded()
                                try {
                                    updateAlarmBanner(alarmListViewModel.alarms.value)
                                } catch (_: Exception) {}
                            }

                            // 收到任一状态广播，就触发一次全量同步
                            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                                try {
                                    // Status monitoring is scheduled as a one-off run both before
                                    // and after the service refresh; the three calls run one after
                                    // another in this IO coroutine.
                                    WorkScheduler.scheduleStatusMonitoringWork(requireContext(), repeating = false)
                                    com.renvoro.alarm.service.UnifiedAlarmService.refreshNextRingAndNotification(requireContext())
                                    // 再次触发状态监控，保证所有环节更新至最新
                                    WorkScheduler.scheduleStatusMonitoringWork(requireContext(), repeating = false)
                                } catch (_: Exception) {}
                            }
                        } catch (_: Exception) {}
                    }
                }
            }

            // The four actions cover payment, user-status sync, user-status change and target-time
            // change; all of them trigger a visibility refresh and the service sync.
            val filter = IntentFilter().apply {
                addAction("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED")
                addAction("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
                addAction("com.renvoro.alarm.ACTION_USER_STATUS_CHANGED")
                addAction("com.renvoro.alarm.TARGET_TIME_CHANGED")
            }
            // From API 33 a receiver registered at runtime must declare whether it is exported.
            // RECEIVER_EXPORTED lets broadcasts from outside the app reach it, and older versions
            // use the two-argument overload, which has no such flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(statusReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                // The lint suppression covers the overload without the export flag, which is
                // reached only below API 33.
                @Suppress("UnspecifiedRegisterReceiverFlag")
                requireContext().registerReceiver(statusReceiver, filter)
            }
        } catch (_: Exception) {}

        // 后台继续运行横幅按钮（点击后将应用整体移至后台，而非关闭Activity）
        try {
            // moveTaskToBack(true) sends the whole task to the background and keeps the activity
            // alive, where finishing it would close it.
            val bgBanner = view.findViewById<View>(R.id.btn_background_run_banner)
            bgBanner?.setOnClickListener {
                try { moveAppToBackground() } catch (_: Exception) {
                    Toast.makeText(requireContext(), "无法移至后台", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (_: Exception) {}

        // 权限提示卡片点击事件
        try {
            // Tapping the hint bar opens the permission dialog; if that fails, a short toast is
            // shown.
            val hintCard = view.findViewById<View>(R.id.alarm_permission_hint_bar)
            hintCard?.setOnClickListener {
                try { showPermissionSettingsDialog() } catch (_: Exception) {
                    Toast.makeText(requireContext(), "无法打开权限设置", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (_: Exception) {}

        // 设置触摸监听器
        setupTouchListeners(view)
    }

    /**
     * 显示/隐藏状态变化时触发：重新适配中文显示并刷新关键文本内容
     */
    fun onDisplaySettingsChanged() {
        // Re-applies script conversion to the whole view tree, then rebuilds the texts that are
        // put together in code through cs(): the battery card message, the banner and the adapter
        // rows.
        view?.let { v ->
            // 应用中文转换与样式（递归应用到整棵视图树）
            ChineseScriptUtil.applyStyleChange(v, requireContext())
            // 更新电池白名单卡片的说明文案
            try { refreshBatteryWhitelistMessage(v) } catch (_: Exception) {}
        }
        // 刷新头部横幅
        try {
            // lastBannerAlarms stays empty until the first banner update, so nothing is redrawn
            // before the list has loaded.
            if (lastBannerAlarms.isNotEmpty()) {
                updateAlarmBanner(lastBannerAlarms)
            }
        } catch (_: Exception) {}
        // 刷新闹钟列表项的文案和样式，以匹配新的显示设置
        try { alarmListAdapter?.notifyDataSetChanged() } catch (_: Exception) {}
    }

    /**
     * 刷新闹钟列表项的铃声主题摘要。
     */
    private fun refreshAlarmListRingtoneSummary() {
        // With no adapter there is nothing to rebind; otherwise every row is rebound so it reads
        // its ringtone summary again.
        if (alarmListAdapter == null) return
        try {
            alarmListAdapter?.notifyDataSetChanged()
        } catch (_: Exception) {}
    }

    /** 铃声主题更新广播：刷新闹钟列表项铃声摘要 */
    private var ringThemeUpdateReceiver: BroadcastReceiver? = null

    /**
     * The receiver object is reused, but it is registered with LocalBroadcastManager on every
     * start and removed in onStop, so it only receives while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (ringThemeUpdateReceiver == null) {
                ringThemeUpdateReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        refreshAlarmListRingtoneSummary()
                    }
                }
            }
            // The block above ensures the field is non-null unless creating the receiver threw,
            // and in that case the catch skips registration.
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(ringThemeUpdateReceiver!!, IntentFilter("com.renvoro.alarm.RING_THEME_UPDATED"))
        } catch (_: Exception) {}
    }

    /**
     * Unregistering before super.onStop pairs each start-time registration with exactly one
     * removal.
     */
    override fun onStop() {
        try {
            ringThemeUpdateReceiver?.let {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
            }
        } catch (_: Exception) {}
        super.onStop()
    }

    /**
     * Each resume re-applies script conversion, refreshes the banner, re-sorts the list, rebinds
     * ringtone summaries and restarts the countdown loop that onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        // 重新设置中文显示
        view?.let {
            // Runs again on resume so a script change made while the fragment was hidden shows up
            // at once.
            ChineseScriptUtil.applyStyleChange(it, requireContext())
        }
        // 重新刷新横幅文案，确保繁体/简体在切换后立即显示一致
        try {
            if (lastBannerAlarms.isNotEmpty()) {
                updateAlarmBanner(lastBannerAlarms)
            }
        } catch (_: Exception) {}
        // The adapter exists only after onViewCreated succeeded; refreshAlarmListOrderIfNeeded
        // submits and scrolls to the top only when the order actually differs.
        if (alarmListAdapter != null) {
            // 恢复时仅在顺序变化时刷新顺序与滚动到顶部
            try {
                refreshAlarmListOrderIfNeeded()
            } catch (_: Exception) {}
            // 同步闹钟列表铃声摘要
            refreshAlarmListRingtoneSummary()
        }
        // 启动倒计时刷新（每秒）
        try {
            // 启动前立即刷新一屏，避免首次显示滞后
            updateAlarmCountdown()
            // The immediate call fills the rows at once; this post starts the loop, which then
            // reposts itself every second until onPause.
            countdownHandler.post(countdownRunnable)
        } catch (_: Exception) {}
    }

    /**
     * Step 1 decides whether the user is limited, step 2 backs up or restores card visibility and
     * AlarmSettings on a state change, and the last step shows or hides the battery card. The
     * later steps read the preference values the earlier steps wrote.
     */
    private fun applyComponentVisibilityFromPrefs() {
        // If the context cannot be obtained (for example when detached), the whole method returns
        // before any step.
        val prefs = try {
            requireContext().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
        } catch (_: Exception) { return }
        
        // ==================== 步骤1：判断用户状态（失败时跳过步骤2） ====================
        val isLimitedUser: Boolean? = try {
            val pm = com.renvoro.alarm.utils.PaymentManager.getInstance(requireContext().applicationContext)
            val paymentRequired = AppUpdateChecker.isPaymentRequiredCached(requireContext().applicationContext)
            // Uses the same activation rule as the onViewCreated coroutine, with the application
            // context. Any exception turns the result into null, which skips step 2 so only the
            // card visibility step runs.
            paymentRequired && !pm.isPaid() && !pm.isInFreeTrial() && !pm.isTemporaryActivated()
        } catch (_: Exception) { null }
        
        // ==================== 步骤2：备份或恢复组件显示状态 ====================
        if (isLimitedUser != null) {
            // last_is_limited_timer is separate from the last_is_limited_alarm flag in
            // onViewCreated; both are stored in ComponentVisibilityPrefs and default to false.
            val wasLimitedUser = try {
                prefs.getBoolean("last_is_limited_timer", false)
            } catch (_: Exception) { false }
            
            // Three outcomes: limited (first or repeated pass), leaving the limited state, and
            // staying unlocked, which writes nothing in this step.
            if (isLimitedUser) {
                // 首次进入限制状态 → 备份当前显示状态
                val shouldBackup = !wasLimitedUser
                // Only the first limited pass backs up; later passes skip it, so the backup keeps
                // the values from before the forced writes below instead of the forced true
                // values.
                if (shouldBackup) {
                    try {
                        // The flag is written before the backup, so a failed backup is not retried
                        // on the next call.
                        prefs.edit().putBoolean("last_is_limited_timer", true).apply()
                        com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "首次检测到限制态，已标记 last_is_limited_timer=true")
                    } catch (_: Exception) {}
                    
                    // 保存原用户态（用于还原）
                    try {
                        // Each value defaults to true, so a card the user never toggled is backed
                        // up as shown.
                        val bcurShowTimer = prefs.getBoolean("show_timer_card", true)
                        val bcurShowBase = prefs.getBoolean("show_base_converter_card", true)
                        val bcurShowVoice = prefs.getBoolean("show_voice_settings_card", true)
                        val bcurShowHw = prefs.getBoolean("show_huawei_battery_card", true)
                        val bcurShowOppo = prefs.getBoolean("show_oppo_battery_card", true)
                        val bcurShowVivo = prefs.getBoolean("show_vivo_battery_card", true)
                        // Backups use the backup_timer_ prefix; the restore branch also reads
                        // unprefixed backup_show_ keys as a fallback.
                        prefs.edit()
                            .putBoolean("backup_timer_show_timer_card", bcurShowTimer)
                            .putBoolean("backup_timer_show_base_converter_card", bcurShowBase)
                            .putBoolean("backup_timer_show_voice_settings_card", bcurShowVoice)
                            .putBoolean("backup_timer_show_huawei_battery_card", bcurShowHw)
                            .putBoolean("backup_timer_show_oppo_battery_card", bcurShowOppo)
                            .putBoolean("backup_timer_show_vivo_battery_card", bcurShowVivo)
                            .apply()
                    } catch (_: Exception) {}
                }
                
                // 应用限制态下的组件显示状态
                try {
                    // Every limited pass forces these three cards to visible, which replaces the
                    // user's choice until the restore branch runs.
                    prefs.edit()
                        .putBoolean("show_timer_card", true)
                        .putBoolean("show_base_converter_card", true)
                        .putBoolean("show_voice_settings_card", true)
                        .apply()
                    
                    // 当前品牌的电池白名单卡片设为显示
                    try {
                        // Only the flag of the brand found on this device is forced to true; flags
                        // for other brands keep their values, and each write is its own apply.
                        if (com.renvoro.alarm.utils.OemSettingsHelper.isHuaweiOrHonorDevice()) {
                            prefs.edit().putBoolean("show_huawei_battery_card", true).apply()
                        }
                        if (com.renvoro.alarm.utils.OemSettingsHelper.isOppoDevice()) {
                            prefs.edit().putBoolean("show_oppo_battery_card", true).apply()
                        }
                        if (com.renvoro.alarm.utils.OemSettingsHelper.isVivoDevice()) {
                            prefs.edit().putBoolean("show_vivo_battery_card", true).apply()
                        }
                    } catch (_: Exception) {}
                } catch (_: Exception) {}
                
                // ==================== 步骤3：备份并重置 AlarmSettings ====================
                try {
                    // The settings work runs on IO in the view lifecycle scope, so it is cancelled
                    // if the view is destroyed before it finishes.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        val ap = com.renvoro.alarm.data.local.AlarmPreferences(requireContext().applicationContext)
                        
                        // 首次进入限制：备份当前用户设置
                        if (shouldBackup) {
                            try {
                                // The backup reads the settings before this coroutine overwrites
                                // them below; both steps run in order in one coroutine, so the
                                // backup sees the user's values.
                                val current = ap.alarmSettings.first()
                                backupAlarmSettings(current)
                                com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "首次进入限制态，已备份当前设置: alarmType=${current.alarmType}, timeFormat=${current.timeFormat}, volume=${current.volume}, customTimes=${current.customTimes}")
                            } catch (_: Exception) {
                                com.renvoro.alarm.utils.LogUtils.e("AlarmFragment", "备份设置失败")
                            }
                        }
                        
                        // 更新 DataStore 为默认设置
                        val sForUi = try { ap.alarmSettings.first() } catch (_: Exception) { com.renvoro.alarm.data.model.AlarmSettings() }
                        // copy keeps every field not named, such as the half-hour and section
                        // flags. is24HourFormat is passed back unchanged, so the user's clock
                        // format survives the reset.
                        val recommendedDefaultVoice = com.renvoro.alarm.util.DefaultVoiceTypeHelper.getRecommendedDefaultVoiceType(requireContext())
                        val currentIs24 = sForUi.is24HourFormat
                        // The type becomes CUSTOM with seven hour strings from "7" to "23",
                        // time-only format, battery announcements on and volume 60, whatever the
                        // user had before.
                        val normalized = sForUi.copy(
                            alarmType = com.renvoro.alarm.data.model.AlarmType.CUSTOM,
                            timeFormat = com.renvoro.alarm.data.model.TimeFormat.TIME_ONLY,
                            is24HourFormat = currentIs24,
                            customTimes = listOf("7", "9", "12", "13", "19", "21", "23"),
                            announceBattery = true,
                            volume = 60,
                            voiceType = recommendedDefaultVoice
                        )
                        try {
                            // A failed write is swallowed, and the UI sender below still gets the
                            // normalized values.
                            ap.updateAlarmSettings(normalized)
                            com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "限制态：已更新DataStore为默认设置")
                        } catch (_: Exception) {}
                        
                        // 立即更新控件显示，然后再次确认
                        withContext(Dispatchers.Main) {
                            // LimitedUiSettingsSender is called on the main thread with the
                            // normalized settings right after the write.
                            LimitedUiSettingsSender(this@AlarmFragment, normalized)()
                        }
                        
                        // 再次确认：延迟后再读取并应用UI
                        delay(500)
                        // After 500 ms the stored settings are read again (null if the read fails)
                        // and passed to LatestSettingsSender on Main, so the last value applied
                        // comes from AlarmPreferences, not from memory.
                        val s2 = try { ap.alarmSettings.first() } catch (_: Exception) { null }
                        withContext(Dispatchers.Main) {
                            LatestSettingsSender(s2, this@AlarmFragment)()
                        }
                    }
                } catch (_: Exception) {}
                
            } else if (!isLimitedUser && wasLimitedUser) {
                // 从限制态退出 → 还原备份的设置
                try {
                    // The flag is cleared before the restore coroutine starts, so if the restore
                    // fails it is not tried again on later calls.
                    prefs.edit().putBoolean("last_is_limited_timer", false).apply()
                    com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "检测到退出限制态，已标记 last_is_limited_timer=false")
                } catch (_: Exception) {}
                
                // 从备份SP还原 AlarmSettings 参数
                try {
                    // The restore runs on IO, where the runBlocking inside restoreAlarmSettings
                    // blocks a background thread, not the main thread.
                    viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                        val ap = com.renvoro.alarm.data.local.AlarmPreferences(requireContext().applicationContext)
                        
                        // 直接从备份SP还原完整设置
                        val restored = restoreAlarmSettings()
                        // restoreAlarmSettings returns null when no backup marker exists, for
                        // example when this install never had a first limited pass that reached
                        // the backup.
                        if (restored != null) {
                            try {
                                ap.updateAlarmSettings(restored)
                                com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "退出限制态，完整恢复备份设置: alarmType=${restored.alarmType}, timeFormat=${restored.timeFormat}, is24Hour=${restored.is24HourFormat}, volume=${restored.volume}, announceBattery=${restored.announceBattery}, customTimes=${restored.customTimes}")
                            } catch (_: Exception) {}
                            
                            // 立即应用还原的完整设置
                            withContext(Dispatchers.Main) {
                                // RestoredSettingsSender is called on the main thread with the
                                // rebuilt settings before they are read back.
                                RestoredSettingsSender(this@AlarmFragment, restored)()
                            }
                            
                            // 延迟再次从DataStore加载并应用
                            delay(500)
                            // Same 500 ms re-read as in the limited branch; a failed read passes
                            // null to LatestSettingsUnitSender.
                            val latestSettings = try { ap.alarmSettings.first() } catch (_: Exception) { null }
                            withContext(Dispatchers.Main) {
                                LatestSettingsUnitSender(latestSettings, this@AlarmFragment)()
                            }
                        } else {
                            com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "退出限制态，但没有找到备份设置")
                        }
                    }
                } catch (_: Exception) {}
                
                // 还原组件显示状态
                try {
                    // Each value prefers the backup_timer_ key, then the unprefixed backup_show_
                    // key, then true; for example, with only backup_show_timer_card=false stored,
                    // restoreTimer is false.
                    val restoreTimer = prefs.getBoolean("backup_timer_show_timer_card", prefs.getBoolean("backup_show_timer_card", true))
                    val restoreBase = prefs.getBoolean("backup_timer_show_base_converter_card", prefs.getBoolean("backup_show_base_converter_card", true))
                    val restoreVoice = prefs.getBoolean("backup_timer_show_voice_settings_card", prefs.getBoolean("backup_show_voice_settings_card", true))
                    val restoreHw = prefs.getBoolean("backup_timer_show_huawei_battery_card", prefs.getBoolean("backup_show_huawei_battery_card", true))
                    val restoreOppo = prefs.getBoolean("backup_timer_show_oppo_battery_card", prefs.getBoolean("backup_show_oppo_battery_card", true))
                    val restoreVivo = prefs.getBoolean("backup_timer_show_vivo_battery_card", prefs.getBoolean("backup_show_vivo_battery_card", true))
                    // All six flags are written in one edit, including those for brands not on
                    // this device.
                    prefs.edit()
                        .putBoolean("show_timer_card", restoreTimer)
                        .putBoolean("show_base_converter_card", restoreBase)
                        .putBoolean("show_voice_settings_card", restoreVoice)
                        .putBoolean("show_huawei_battery_card", restoreHw)
                        .putBoolean("show_oppo_battery_card", restoreOppo)
                        .putBoolean("show_vivo_battery_card", restoreVivo)
                        .apply()
                } catch (_: Exception) {}
            }
        }
        
        // ==================== 步骤3：应用组件显示状态到UI ====================
        try {
            // The reads below see the writes from step 2 at once, because SharedPreferences.apply
            // updates the in-memory values right away and writes to disk later.
            val batteryWhitelistCard = view?.findViewById<com.google.android.material.card.MaterialCardView>(R.id.batteryWhitelistCard)
            if (batteryWhitelistCard != null) {
                val isHuawei = com.renvoro.alarm.utils.OemSettingsHelper.isHuaweiOrHonorDevice()
                val isOppo = com.renvoro.alarm.utils.OemSettingsHelper.isOppoDevice()
                val isVivo = com.renvoro.alarm.utils.OemSettingsHelper.isVivoDevice()
                val isSpecialBrand = isHuawei || isOppo || isVivo
                // The first matching brand check chooses the flag; a device matching none of the
                // three always passes this check.
                val show = if (isHuawei) {
                    prefs.getBoolean("show_huawei_battery_card", true)
                } else if (isOppo) {
                    prefs.getBoolean("show_oppo_battery_card", true)
                } else if (isVivo) {
                    prefs.getBoolean("show_vivo_battery_card", true)
                } else true
                if (!show) {
                    batteryWhitelistCard.visibility = View.GONE
                } else {
                    val isIgnoring = isIgnoringBatteryOptimizations()
                    // 华为/OPPO/vivo 始终显示，其他品牌根据白名单状态显示
                    batteryWhitelistCard.visibility = if (isSpecialBrand || !isIgnoring) View.VISIBLE else View.GONE
                    if (batteryWhitelistCard.visibility == View.VISIBLE) {
                        // Setting up the card checks the same flags again and then fills in the
                        // brand message and the button action.
                        setupBatteryWhitelistCard(requireView())
                    }
                }
            }
        } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        // Stops the once-a-second loop so the list is not updated while the fragment is not in the
        // foreground.
        try { countdownHandler.removeCallbacks(countdownRunnable) } catch (_: Exception) {}
    }
    
    override fun onDestroyView() {
        // The header insets are cleared first, while the fragment's view is still available.
        view?.findViewById<View>(R.id.timer_banner_header)?.let { StatusBarInsets.clear(it) }
        super.onDestroyView()
        // The status receiver is registered in onViewCreated, so it is unregistered with the view.
        try {
            // statusReceiver is not set to null, so the next onViewCreated registers the same
            // object again.
            statusReceiver?.let { requireContext().unregisterReceiver(it) }
        } catch (_: Exception) {}
        saveButtonGradientAnimator?.cancel()
        saveButtonGradientAnimator = null
        // The empty-text animator repeats forever and draws on emptyAlarmsText, so it is cancelled
        // together with the view.
        stopEmptyTextGradient()
        // The helper is released and the field cleared, so a recreated view builds a new one.
        try { addAlarmButtonHelper?.release() } catch (_: Exception) {}
        addAlarmButtonHelper = null
    }
    
    /**
     * 更新所有时间信息的显示
     */
    private fun updateAllTimeInfo() {
    }
    
    /**
     * 设置触摸监听器
     */
    private fun setupTouchListeners(view: View) {
        // 点击屏幕空白处清除焦点
        view.findViewById<androidx.coordinatorlayout.widget.CoordinatorLayout>(R.id.timer_coordinator_layout)?.setOnTouchListener { _, _ ->
            activity?.currentFocus?.clearFocus()
            // Returning false leaves the touch unconsumed, so child views and scrolling still
            // receive it after focus is cleared.
            false
        }
    }
    
    /**
     * 备份闹钟设置到SharedPreferences
     */
    private fun backupAlarmSettings(settings: com.renvoro.alarm.data.model.AlarmSettings) {
        try {
            // Backups go to a separate AlarmSettingsBackupPrefs file, which
            // applyComponentVisibilityFromPrefs writes on first entry to the limited state and
            // restoreAlarmSettings reads on exit.
            val prefs = requireContext().getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
            // customTimes is stored as a string set, so order and duplicates are lost:
            // ["9","7","9"] comes back as two entries in an order the set decides. The
            // personalized battery fields are not backed up.
            prefs.edit()
                .putBoolean("backup_is_enabled", settings.isEnabled)
                .putInt("backup_interval_minutes", settings.intervalMinutes)
                .putString("backup_alarm_type", settings.alarmType.name)
                .putString("backup_notification_type", settings.notificationType.name)
                .putString("backup_time_format", settings.timeFormat.name)
                .putBoolean("backup_is_24_hour", settings.is24HourFormat)
                .putStringSet("backup_custom_times", settings.customTimes.toSet())
                .putBoolean("backup_announce_battery", settings.announceBattery)
                .putInt("backup_volume", settings.volume)
                .putBoolean("backup_dawn_half_hour", settings.dawnHalfHourEnabled)
                .putBoolean("backup_am_half_hour", settings.amHalfHourEnabled)
                .putBoolean("backup_pm_half_hour", settings.pmHalfHourEnabled)
                .putBoolean("backup_night_half_hour", settings.nightHalfHourEnabled)
                .putBoolean("backup_dawn_enabled", settings.dawnEnabled)
                .putBoolean("backup_am_enabled", settings.amEnabled)
                .putBoolean("backup_pm_enabled", settings.pmEnabled)
                .putBoolean("backup_night_enabled", settings.nightEnabled)
                .putString("backup_voice_type", settings.voiceType.name)
                .apply()
        } catch (_: Exception) {}
    }
    
    /**
     * 从SharedPreferences恢复闹钟设置
     */
    private fun restoreAlarmSettings(): com.renvoro.alarm.data.model.AlarmSettings? {
        return try {
            // Returns null if the file cannot be opened, if the marker key is missing, or if
            // building the result throws anywhere.
            val backupPrefs = try { requireContext().getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE) } catch (_: Exception) { return null }
            // backup_alarm_type serves as the marker that a backup was written; without it no
            // partial restore is tried.
            if (!backupPrefs.contains("backup_alarm_type")) return null
            val currentSettings = try {
                // runBlocking blocks the calling thread until the first settings value arrives;
                // the caller shown here runs on Dispatchers.IO. If the read fails, currentSettings
                // is null.
                runBlocking {
                    com.renvoro.alarm.data.local.AlarmPreferences(requireContext().applicationContext).alarmSettings.first()
                }
            } catch (_: Exception) { null }

            // 带安全回退的读取，避免崩溃导致恢复失败
            val isEnabled = backupPrefs.getBoolean("backup_is_enabled", true)
            // Each read falls back to the default given here when its key is missing, for example
            // an interval of 60 minutes.
            val intervalMinutes = backupPrefs.getInt("backup_interval_minutes", 60)
            // A missing or unparseable enum name falls back to the listed constant, so one bad
            // value does not stop the whole restore.
            val alarmType = try { com.renvoro.alarm.data.model.AlarmType.valueOf(backupPrefs.getString("backup_alarm_type", "HALF_HOUR") ?: "HALF_HOUR") } catch (_: Exception) { com.renvoro.alarm.data.model.AlarmType.HALF_HOUR }
            val notificationType = try { com.renvoro.alarm.data.model.NotificationType.valueOf(backupPrefs.getString("backup_notification_type", "RINGTONE") ?: "RINGTONE") } catch (_: Exception) { com.renvoro.alarm.data.model.NotificationType.RINGTONE }
            val timeFormat = try { com.renvoro.alarm.data.model.TimeFormat.valueOf(backupPrefs.getString("backup_time_format", "TIME_ONLY") ?: "TIME_ONLY") } catch (_: Exception) { com.renvoro.alarm.data.model.TimeFormat.TIME_ONLY }
            val is24HourFormat = backupPrefs.getBoolean("backup_is_24_hour", false)
            // The list is built from the stored set, so the order of the custom times can differ
            // from what was backed up.
            val customTimes = backupPrefs.getStringSet("backup_custom_times", setOf())?.toList() ?: listOf()
            // 保持个性化电池提醒设置不变
            val personalizedBatteryReminderEnabled = currentSettings?.personalizedBatteryReminderEnabled ?: false
            // The two personalized battery fields are not in the backup; they come from the
            // current settings, or false and empty when the current read failed.
            val personalizedBatteryPercentages = currentSettings?.personalizedBatteryPercentages ?: listOf()

            val announceBattery = backupPrefs.getBoolean("backup_announce_battery", true)
            val volume = backupPrefs.getInt("backup_volume", 60)
            val dawnHalfHourEnabled = backupPrefs.getBoolean("backup_dawn_half_hour", false)
            val amHalfHourEnabled = backupPrefs.getBoolean("backup_am_half_hour", false)
            val pmHalfHourEnabled = backupPrefs.getBoolean("backup_pm_half_hour", false)
            val nightHalfHourEnabled = backupPrefs.getBoolean("backup_night_half_hour", false)
            // When a key is missing, section flags default to enabled and half-hour flags to
            // disabled.
            val dawnEnabled = backupPrefs.getBoolean("backup_dawn_enabled", true)
            val amEnabled = backupPrefs.getBoolean("backup_am_enabled", true)
            val pmEnabled = backupPrefs.getBoolean("backup_pm_enabled", true)
            val nightEnabled = backupPrefs.getBoolean("backup_night_enabled", true)
            // Uses the static default voice type, not the device-recommended one used in the
            // limited reset.
            val voiceType = try { com.renvoro.alarm.data.model.VoiceType.valueOf(backupPrefs.getString("backup_voice_type", com.renvoro.alarm.util.DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name) ?: com.renvoro.alarm.util.DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name) } catch (_: Exception) { com.renvoro.alarm.util.DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE }

            // Fields of AlarmSettings not named here get constructor defaults, not current values.
            com.renvoro.alarm.data.model.AlarmSettings(
                isEnabled = isEnabled,
                intervalMinutes = intervalMinutes,
                alarmType = alarmType,
                notificationType = notificationType,
                timeFormat = timeFormat,
                is24HourFormat = is24HourFormat,
                customTimes = customTimes,
                personalizedBatteryReminderEnabled = personalizedBatteryReminderEnabled,
                personalizedBatteryPercentages = personalizedBatteryPercentages,
                announceBattery = announceBattery,
                volume = volume,
                dawnHalfHourEnabled = dawnHalfHourEnabled,
                amHalfHourEnabled = amHalfHourEnabled,
                pmHalfHourEnabled = pmHalfHourEnabled,
                nightHalfHourEnabled = nightHalfHourEnabled,
                dawnEnabled = dawnEnabled,
                amEnabled = amEnabled,
                pmEnabled = pmEnabled,
                nightEnabled = nightEnabled,
                voiceType = voiceType
            )
        } catch (_: Exception) {
            null
        }
    }
    
    /**
     * 检查是否已忽略电池优化
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        // PowerManager.isIgnoringBatteryOptimizations reports whether this package is exempt from
        // battery optimization.
        val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)
    }
    
    /**
     * 请求电池优化豁免
     */
    internal fun requestBatteryOptimizationExemption() {
        // The request intent needs a package: URI naming this app. If no activity handles it,
        // startActivity throws and the general optimization list opens instead, with a long toast.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:${requireContext().packageName}")
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // 降级到电池优化设置页
            try {
                // If neither intent can be started, the error is logged and a short toast asks the
                // user to set it manually.
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                Toast.makeText(requireContext(), "请在列表中找到本应用并允许后台运行", Toast.LENGTH_LONG).show()
            } catch (e2: Exception) {
                com.renvoro.alarm.utils.LogUtils.e("AlarmFragment", "无法打开电池优化设置", e2)
                Toast.makeText(requireContext(), "无法打开电池优化设置，请手动设置", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * dp转px工具方法
     */
    private fun Float.dpToPx(): Float {
        return this * resources.displayMetrics.density
    }
    
    /**
     * 设置电池白名单卡片
     */
    private fun setupBatteryWhitelistCard(view: View) {
        // The card, button and message lookups may each be null; only a missing card ends setup,
        // while the message and button are updated with ?. calls.
        val batteryWhitelistCard = view.findViewById<com.google.android.material.card.MaterialCardView>(R.id.batteryWhitelistCard)
        val actionButton = view.findViewById<com.google.android.material.button.MaterialButton>(R.id.batteryWhitelistCardButton)
        val message = view.findViewById<android.widget.TextView>(R.id.batteryWhitelistCardMessage)

        if (batteryWhitelistCard == null) return
        
        try {
            val isHuawei = com.renvoro.alarm.utils.OemSettingsHelper.isHuaweiOrHonorDevice()
            val isOppo = com.renvoro.alarm.utils.OemSettingsHelper.isOppoDevice()
            val isVivo = com.renvoro.alarm.utils.OemSettingsHelper.isVivoDevice()
            val isSpecialBrand = isHuawei || isOppo || isVivo
            val prefs = requireContext().getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
            // Uses the same brand priority and flags as the visibility step in
            // applyComponentVisibilityFromPrefs and as refreshBatteryWhitelistMessage; the three
            // must stay in step.
            val show = if (isHuawei) {
                prefs.getBoolean("show_huawei_battery_card", true)
            } else if (isOppo) {
                prefs.getBoolean("show_oppo_battery_card", true)
            } else if (isVivo) {
                prefs.getBoolean("show_vivo_battery_card", true)
            } else true
            if (!show) {
                batteryWhitelistCard.visibility = View.GONE
                return
            }

            // For example, a device of none of the three brands that is not yet exempt shows the
            // card, and it hides the card once the exemption is granted.
            val isIgnoring = isIgnoringBatteryOptimizations()
            // 华为/OPPO/vivo 始终显示，其他品牌根据白名单状态显示
            batteryWhitelistCard.visibility = if (isSpecialBrand || !isIgnoring) View.VISIBLE else View.GONE

            // The message is chosen by brand in the same order as refreshBatteryWhitelistMessage;
            // buildBatteryMessageWithHintStyle styles the hint in parentheses.
            if (batteryWhitelistCard.visibility == View.VISIBLE) {
                if (isHuawei) {
                    message?.text = buildBatteryMessageWithHintStyle("未允许本应用后台活动权限可能会导致闹钟响铃中断。是否现在进行设置？(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
                } else if (isOppo) {
                    message?.text = buildBatteryMessageWithHintStyle("请在自启动和允许后台运行中放行本应用，否则闹钟进程会中断。是否现在进行设置？(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
                } else if (isVivo) {
                    message?.text = buildBatteryMessageWithHintStyle("请在自启动与后台高耗电管理中放行本应用，否则闹钟进程会中断。是否现在进行设置？(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
                } else {
                    message?.text = buildBatteryMessageWithHintStyle("在省电策略中未对本应用采用无限制或完全信任,闹钟响铃可能会中断。是否现在进行设置？(设置成功后该组件会自动消失)")
                }
                // Each of the three brands gets a guide dialog with its own layout, help text and
                // open action; if the dialog fails, the click falls back to the standard exemption
                // request.
                actionButton?.setOnClickListener {
                    if (isHuawei) {
                        try {
                            val helpText = "请在即将打开的'应用信息'页面中找到'耗电详情'菜单，点击会看到'启动管理'项，关闭'自动管理'，然后打开'允许后台活动'。如果打开的是其他页面，请手动进入'应用启动管理'页，确保应用可以后台运行。（如已设置请忽略）"
                            PermissionGuideDialog.show(
                                context = requireContext(),
                                layoutInflater = layoutInflater,
                                title = "权限设置引导",
                                contentLayoutRes = R.layout.dialog_huawei_battery_hint,
                                onBindContent = AlarmFragmentBatteryBindMessageHuawei(this@AlarmFragment, helpText),
                                onGo = AlarmFragmentBatteryOpenHuawei(this@AlarmFragment)
                            )
                        } catch (_: Exception) {
                            // Falls back to the system exemption request when the guide dialog
                            // cannot be shown.
                            requestBatteryOptimizationExemption()
                        }
                    } else if (isVivo) {
                        try {
                            val helpText = "请在'应用详情'进入'后台高耗电管理'或'自启动管理'，并为'浅夏闹钟'打开相关权限；如有'允许应用后台行为'或类似选项，请一并开启。"
                            PermissionGuideDialog.show(
                                context = requireContext(),
                                layoutInflater = layoutInflater,
                                title = "权限设置引导",
                                contentLayoutRes = R.layout.dialog_vivo_battery_hint,
                                onBindContent = AlarmFragmentBatteryBindMessageVivo(this@AlarmFragment, helpText),
                                onGo = AlarmFragmentBatteryOpenVivo(this@AlarmFragment)
                            )
                        } catch (_: Exception) {
                            requestBatteryOptimizationExemption()
                        }
                    } else if (isOppo) {
                        try {
                            val helpText = "请在即将打开的'应用详情'页面中找到'耗电管理'菜单，然后打开'允许应用后台行为'开关，确保应用可以后台运行。（如已设置请忽略）"
                            PermissionGuideDialog.show(
                                context = requireContext(),
                                layoutInflater = layoutInflater,
                                title = "OPPO 权限设置引导",
                                contentLayoutRes = R.layout.dialog_oppo_battery_hint,
                                onBindContent = AlarmFragmentBatteryBindMessageOppo(this@AlarmFragment, helpText),
                                onGo = AlarmFragmentBatteryOpenOppo(this@AlarmFragment)
                            )
                        } catch (_: Exception) {
                            requestBatteryOptimizationExemption()
                        }
                    } else {
                        // Devices of none of the three brands go straight to the system exemption
                        // request.
                        requestBatteryOptimizationExemption()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
    
    // =============== 闹钟列表辅助 ===============
    private fun sortAlarmsForDisplay(alarms: List<Alarm>): List<Alarm> {
        // Enabled alarms come first, then ascending id in each group; for example [id1 off, id4
        // on, id2 on] becomes [2, 4, 1].
        return alarms.sortedWith(compareByDescending<Alarm> { it.isEnabled }.thenBy { it.id })
    }

    private fun refreshAlarmListOrderIfNeeded() {
        // Without an adapter or with an empty list there is nothing to reorder, so neither a
        // submit nor a scroll happens.
        val adapter = alarmListAdapter ?: return
        val list = alarmListViewModel.alarms.value
        if (list.isEmpty()) return
        val sorted = sortAlarmsForDisplay(list)
        val oldList = adapter.currentList
        // Compares ids position by position; the size check comes first so the index loop never
        // runs past the shorter list.
        val orderChanged = oldList.size != sorted.size || oldList.indices.any { i -> oldList[i].id != sorted[i].id }
        if (orderChanged) {
            // The callback runs after the list diff has been applied, so the scroll sees the new
            // order.
            adapter.submitList(sorted) {
                alarmRecyclerView.scrollToPosition(0) // 确保滚动到顶部
            }
        }
    }

    /**
     * Also updates the banner, and switches between the list and the animated empty text;
     * scrolling depends on the shared scroll flag and on whether the order changed.
     */
    internal fun updateAlarmListUI(alarms: List<Alarm>) {
        val adapter = alarmListAdapter ?: return
        // 首屏顶部横幅统计同步
        try { updateAlarmBanner(alarms) } catch (_: Exception) {}

        // A non-empty list shows the RecyclerView and stops the empty-text animation before
        // submitting.
        if (alarms.isNotEmpty()) {
            alarmRecyclerView.visibility = View.VISIBLE
            emptyAlarmsText.visibility = View.GONE
            stopEmptyTextGradient()

            val sortedAlarms = sortAlarmsForDisplay(alarms)
            // The old list is captured before submitList so the callback can compare it with the
            // new order.
            val oldList = adapter.currentList
            // When the callback runs, the forced scroll requested through the companion flag takes
            // priority over the order check.
            adapter.submitList(sortedAlarms) {
                // 检查是否需要强制滚动（保存操作后）
                if (shouldScrollToTopNextUpdate) {
                    // The flag is cleared only here, on a non-empty update, so an empty update
                    // leaves it set for the next one.
                    alarmRecyclerView.scrollToPosition(0)
                    shouldScrollToTopNextUpdate = false // 用完必须重置
                }
                // 普通刷新情况
                else if (oldList.isNotEmpty() && sortedAlarms.isNotEmpty()) {
                    // 只有当列表数量未变（排除删除/新增情况）但顺序变了，才强制滚到顶部
                    if (oldList.size == sortedAlarms.size) {
                        // Same-size lists are compared by id at each index; a change in size (an
                        // add or a delete) never scrolls here.
                        val orderChanged = (oldList.indices).any { i -> oldList[i].id != sortedAlarms[i].id }
                        if (orderChanged) {
                            alarmRecyclerView.scrollToPosition(0)
                        }
                    }
                }
            }
        } else {
            // An empty list hides the RecyclerView, shows the empty text with its animated
            // gradient and clears the adapter.
            alarmRecyclerView.visibility = View.GONE
            emptyAlarmsText.visibility = View.VISIBLE
            startEmptyTextGradient()
            adapter.submitList(emptyList())
        }
    }

    /**
     * 更新后台执行横幅统计信息：
     * 第一行：总共N个闹钟（N为粉色）；
     * 第二行：M个已开启，K个未开启（M/K为粉色）。
     */
    private fun updateAlarmBanner(alarms: List<Alarm>) {
        // Stored before the view check, so onResume and onDisplaySettingsChanged can replay the
        // banner even when this call returns early.
        lastBannerAlarms = alarms
        val v = view ?: return
        val tvTitle = v.findViewById<TextView>(R.id.tv_alarm_banner_title) ?: return
        val tvSubtitle = v.findViewById<TextView>(R.id.tv_alarm_banner_subtitle) ?: return
        val tvNext = v.findViewById<TextView>(R.id.tv_next_alarm_time) ?: return

        // Example: five alarms with three enabled give enabledCount=3, disabledCount=2 and
        // total=5.
        val enabledCount = alarms.count { it.isEnabled }
        val disabledCount = alarms.size - enabledCount
        val total = alarms.size

        // 第一行：总共X个闹钟（X使用粉色）
        run {
            // Only the count digits are colored; cs converts the Chinese characters but leaves the
            // digits, so the keyword search still finds them.
            val text = cs("总共${total} 个闹钟")
            val spannable = spanBannerPinkKeywords(text, total.toString())
            tvTitle.text = spannable
        }

        // 第二行：M/K为粉色；单值时仅显示一个数字
        run {
            // Example: 3 enabled and 0 disabled gives only the enabled count; 0 and 0 (an empty
            // list) matches the first case and shows 0 not enabled.
            val content = when {
                // 全部为未开启：仅显示未开启的数量
                enabledCount == 0 -> "${disabledCount}个未开启"
                // 全部为已开启：仅显示已开启的数量
                disabledCount == 0 -> "$enabledCount 个已开启"
                // 两者均存在：保持原格式
                else -> "$enabledCount 个已开启、${disabledCount}个未开启"
            }
            val text = cs(content)
            // 仅为实际存在的数字着色粉色
            val highlights: List<String> = when {
                // 全部为未开启：仅高亮未开启数值
                enabledCount == 0 -> listOf(disabledCount.toString())
                // 全部为已开启：仅高亮已开启数值
                disabledCount == 0 -> listOf(enabledCount.toString())
                // 两者均存在：高亮两个数值
                else -> listOf(enabledCount.toString(), disabledCount.toString())
            }
            // Each number is colored wherever it appears: with 2 and 2 the keyword "2" is found at
            // both positions on each of two passes. In these strings the only digits are the
            // counts.
            val spannable = spanBannerPinkKeywords(text, *highlights.toTypedArray())
            tvSubtitle.text = spannable
        }

        // 最近响铃：后台计算（避免主线程做Flow/协程）
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The next-ring text is computed on IO by updateAlarmBannerTask, which gets the
            // TextView and this fragment.
            try { updateAlarmBannerTask(alarms, tvNext, this@AlarmFragment) } catch (_: Exception) {}
        }
    }

    /**
     * 将 text 中所有 pinkKeywords 出现的位置着色为粉色（R.color.fruit_pink）。
     */
    private fun spanBannerPinkKeywords(text: String, vararg pinkKeywords: String): android.text.SpannableString {
        // Returns a new spannable, so the input string is never changed; the color is looked up
        // once per call.
        val sp = android.text.SpannableString(text)
        val pink = androidx.core.content.ContextCompat.getColor(requireContext(), R.color.fruit_pink)
        for (kw in pinkKeywords) {
            // Skipping an empty keyword keeps the loop from repeating forever, since indexOf("")
            // returns idx and idx would never advance.
            if (kw.isEmpty()) continue
            var idx = 0
            while (idx < text.length) {
                val i = text.indexOf(kw, idx)
                if (i < 0) break
                sp.setSpan(
                    android.text.style.ForegroundColorSpan(pink),
                    i,
                    i + kw.length,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The scan resumes after each match, so matches never overlap: "11" in "111"
                // matches only at position 0.
                idx = i + kw.length
            }
        }
        return sp
    }

    /** 每秒調用：局部刷新所有列表項副標題倒計時 */
    private fun updateAlarmCountdown() {
        // 倒计时刷新的同时，顺带确保顺序正确
        refreshAlarmListOrderIfNeeded()
        // 再刷新倒计时文案
        alarmListAdapter?.updateCountdowns()
    }

    private fun handleAlarmToggle(alarm: Alarm, enabled: Boolean) {
        // 开启指定日期闹钟前检查是否过期
        if (enabled && alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE) {
            // For a date-specific alarm, a null next time means the date has passed, so enabling
            // is refused and nothing is saved.
            val nextTime = com.renvoro.alarm.receiver.AlarmScheduler.getNextAlarmTime(alarm)
            if (nextTime == null) {
                Toast.makeText(requireContext(), "该指定日期闹钟已过期，无法启用", Toast.LENGTH_SHORT).show()
                return
            }
        }

        // copy changes only the enabled flag; the view model update and the schedule call both use
        // this copy.
        val updated = alarm.copy(isEnabled = enabled)
        viewLifecycleOwner.lifecycleScope.launch {
            // Saving comes first; if it fails, the coroutine ends without scheduling or
            // cancelling, so the system timer is never changed for an unsaved switch.
            try { alarmListViewModel.updateAlarm(updated) } catch (_: Exception) { return@launch }
            // 调度或取消本地定时
            try {
                if (enabled) {
                    // Enabling schedules the updated alarm; disabling cancels by id, so the id
                    // must match the one used when it was scheduled.
                    com.renvoro.alarm.receiver.AlarmScheduler.scheduleAlarm(requireContext(), updated)
                } else {
                    com.renvoro.alarm.receiver.AlarmScheduler.cancelAlarm(requireContext(), alarm.id)
                }
                // 通知常驻服务刷新“下一响铃”信息
                val intent = Intent(requireContext(), UnifiedAlarmService::class.java)
                intent.action = "ACTION_REFRESH_NEXT_RING"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a service started with startForegroundService must call
                    // startForeground shortly after, as the platform requires; earlier versions
                    // use a plain start.
                    requireContext().startForegroundService(intent)
                } else {
                    requireContext().startService(intent)
                }
            } catch (_: Exception) {}
        }
    }
    
    // =============== 权限/辅助 ===============
    private fun showPermissionSettingsDialog() {
        try {
            UsageComponent.showPermissionSettingsDialog(requireActivity() as android.app.Activity)
        } catch (_: Exception) {
            Toast.makeText(requireContext(), "打开权限设置失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun moveAppToBackground() {
        // Failure to move the task is reported with a toast; the banner click handler has a toast
        // of its own as well.
        try { requireActivity().moveTaskToBack(true) } catch (_: Exception) {
            Toast.makeText(requireContext(), "无法移至后台", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun startEmptyTextGradient() {
        // Guards against a call before onViewCreated assigned the text view.
        if (!this::emptyAlarmsText.isInitialized) return
        // Posted so the text view has been measured; a width of 0 or less means it is not laid out
        // yet, and no gradient is created.
        emptyAlarmsText.post {
            try {
                val w = emptyAlarmsText.width
                if (w <= 0) return@post
                // Seven stops whose order mirrors around the middle, so the first and last colors
                // match and the moving gradient has no visible seam.
                val colors = intArrayOf(
                    Color.parseColor("#FF5252"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#000000"),
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#9C27B0"),
                    Color.parseColor("#FF5252")
                )
                // The gradient spans the view width, and MIRROR tiling repeats it reflected beyond
                // that width as the matrix shifts it.
                emptyTextGradient = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.MIRROR)
                emptyTextGradientMatrix = Matrix()
                emptyAlarmsText.paint.shader = emptyTextGradient
                // Any earlier animator is cancelled first, so repeated empty-list updates do not
                // stack animations.
                emptyTextGradientAnimator?.cancel()
                // Shifts the gradient from 0 to the width over 5000 ms, linearly, restarting
                // forever; each frame moves the local matrix and redraws.
                emptyTextGradientAnimator = ValueAnimator.ofFloat(0f, w.toFloat()).apply {
                    duration = 5000
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = android.view.animation.LinearInterpolator()
                    repeatMode = ValueAnimator.RESTART
                    addUpdateListener { a ->
                        val dx = a.animatedValue as Float
                        emptyTextGradientMatrix?.setTranslate(dx, 0f)
                        emptyTextGradient?.setLocalMatrix(emptyTextGradientMatrix)
                        emptyAlarmsText.invalidate()
                    }
                    start()
                }
            } catch (_: Exception) {}
        }
    }
    
    /**
     * The gradient, its animator and its matrix are created together in startEmptyTextGradient and
     * cleared together in stopEmptyTextGradient.
     */
    private var emptyTextGradient: LinearGradient? = null
    private var emptyTextGradientAnimator: ValueAnimator? = null
    private var emptyTextGradientMatrix: Matrix? = null
    private var saveButtonGradientAnimator: ValueAnimator? = null

    // =============== 后台电池白名单卡片文本刷新（用于显示状态切换时即时适配） ===============
    private fun refreshBatteryWhitelistMessage(root: View) {
        val card = root.findViewById<com.google.android.material.card.MaterialCardView>(R.id.batteryWhitelistCard) ?: return
        // A hidden card keeps its old text; only a visible card gets a message rebuilt in the
        // current script.
        if (card.visibility != View.VISIBLE) return
        val message = root.findViewById<android.widget.TextView>(R.id.batteryWhitelistCardMessage) ?: return
        val isHuawei = com.renvoro.alarm.utils.OemSettingsHelper.isHuaweiOrHonorDevice()
        val isOppo = com.renvoro.alarm.utils.OemSettingsHelper.isOppoDevice()
        val isVivo = com.renvoro.alarm.utils.OemSettingsHelper.isVivoDevice()
        if (isHuawei) {
            message.text = buildBatteryMessageWithHintStyle("未允许本应用后台活动权限可能会导致闹钟响铃中断。是否现在进行设置？(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
        } else if (isOppo) {
            message.text = buildBatteryMessageWithHintStyle("请在自启动和允许后台运行中放行本应用，否则闹钟进程会中断。是否现在进行设置？(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
        } else if (isVivo) {
            message.text = buildBatteryMessageWithHintStyle("请在自启动与后台高耗电管理中放行本应用，否则闹钟进程会中断。是否现在进行设置？(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
        } else {
            message.text = buildBatteryMessageWithHintStyle("在省电策略中未对本应用采用无限制或完全信任,闹钟响铃可能会中断。是否现在进行设置？(设置成功后该组件会自动消失)")
        }
    }

    // 将括号中的提示词静默成较小的蓝色字体
    private fun buildBatteryMessageWithHintStyle(full: String): CharSequence {
        // The full text and both hints go through cs, so the search compares strings in the same
        // script.
        val text = cs(full)
        val hint1 = cs("(若已设置完毕，可在'组件显示管理'中对当前卡片进行隐藏)")
        val hint2 = cs("(设置成功后该组件会自动消失)")
        // 选择存在的提示片段进行着色
        val hints = listOf(hint1, hint2)
        for (hint in hints) {
            // Only the first hint found is styled and returned; if neither occurs, the converted
            // text comes back unstyled.
            val start = text.indexOf(hint)
            if (start >= 0) {
                val end = start + hint.length
                val sp = SpannableStringBuilder(text)
                // 提示文字：改为蓝色并显著变小
                sp.setSpan(ForegroundColorSpan(Color.BLUE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The hint is drawn at 0.8 times the size of the surrounding text, in blue.
                sp.setSpan(RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                return sp
            }
        }
        return text
    }
    
    /**
     * Clears the shader as well as the animator; otherwise the text keeps the last gradient frame.
     */
    private fun stopEmptyTextGradient() {
        try {
            emptyTextGradientAnimator?.cancel()
            emptyTextGradientAnimator = null
            emptyTextGradientMatrix = null
            emptyTextGradient = null
            // The view reset is skipped when the text view was never assigned, so this method can
            // be called before setup.
            if (this::emptyAlarmsText.isInitialized) {
                emptyAlarmsText.paint.shader = null
                emptyAlarmsText.invalidate()
            }
        } catch (_: Exception) {}
    }

    // 统一的中文文案切换方法，供子组件调用
    internal fun cs(text: String): String {
        // When the fragment is detached, context is null and the text comes back unconverted.
        return context?.let { ChineseScriptUtil.convertText(it, text) } ?: text
    }
    
    /**
     * 发送设置到服务
     */
    internal fun sendSettingsToService(settings: AlarmSettings) {
        try {
            // Sends the full settings as extras with the ACTION_UPDATE_SETTINGS action, and enum
            // values as their toString form.
            val intent = Intent(requireContext(), UnifiedAlarmService::class.java).apply {
                action = "ACTION_UPDATE_SETTINGS"
                
                // 传递完整的闹钟设置
                putExtra("alarmType", settings.alarmType.toString())
                // customTimes is added only for CUSTOM with a non-empty list; otherwise the intent
                // carries no customTimes extra.
                if (settings.alarmType == AlarmType.CUSTOM && settings.customTimes.isNotEmpty()) {
                    putExtra("customTimes", settings.customTimes.toTypedArray())
                }
                
                // 传递信息播报格式与24小时设置
                putExtra("timeFormat", settings.timeFormat.toString())
                // The four half-hour flags and the other values are sent, but the section flags
                // and interval are not.
                putExtra("is24HourFormat", settings.is24HourFormat)
                
                // 传递电池播报开关
                putExtra("announceBattery", settings.announceBattery)
                
                // 传递音量设置
                putExtra("volume", settings.volume)

                // 传递语音类型
                putExtra("expectedVoiceType", settings.voiceType.toString())
                
                // 传递半点播报设置
                putExtra("dawnHalfHourEnabled", settings.dawnHalfHourEnabled)
                putExtra("amHalfHourEnabled", settings.amHalfHourEnabled)
                putExtra("pmHalfHourEnabled", settings.pmHalfHourEnabled)
                putExtra("nightHalfHourEnabled", settings.nightHalfHourEnabled)
            }
            
            // Android 8.0 及以上以前台服务方式启动
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Uses the same Android O split as handleAlarmToggle; from O the service must call
                // startForeground after this start.
                requireContext().startForegroundService(intent)
            } else {
                requireContext().startService(intent)
            }
            
            // Any failure while building or starting the intent is logged with the exception and
            // not rethrown.
            com.renvoro.alarm.utils.LogUtils.d("AlarmFragment", "sendSettingsToService: 已发送完整设置 - alarmType=${settings.alarmType}, customTimes=${settings.customTimes.joinToString(",")}")
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e("AlarmFragment", "sendSettingsToService: 发送设置失败", e)
        }
    }
}
