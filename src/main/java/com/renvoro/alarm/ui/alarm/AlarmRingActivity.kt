/*
 * Shows the full-screen alarm ring screen in two modes: a real ring, opened by startAlarmRing with
 * only an alarm ID, and a preview, opened by startPreview or startRingThemePreview with the
 * display values in extras. onCreate and onNewIntent resolve the ring theme, then either load the
 * Alarm record through alarmRepository or read the extras. Both paths fill the cached fields and
 * call refreshRingPresentation, which redraws the theme overlay, date lines, background, feature
 * text and auto-hide timer. In a real ring the buttons send actions to UnifiedAlarmService and
 * finish, while only a preview plays and releases its own sound, speech and vibration.
 */
package com.renvoro.alarm.ui.alarm

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AlarmRingAudioHelper
import com.renvoro.alarm.utils.AlarmTtsHelper
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.DateReminderManager
import com.renvoro.alarm.utils.PhoneVibrationHelper
import com.renvoro.alarm.utils.RingThemeOverlayBinder
import com.renvoro.alarm.utils.RingThemePreferences
import com.renvoro.alarm.utils.RingThemeWindowInsets

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.io.IOException
import java.util.Calendar

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps every per-screen value in fields that the load methods fill and refreshRingPresentation
 * reads. The main-looper handler runs the clock tick, the auto-hide timer, the preview fade-in and
 * results posted from the background decode thread. isPreviewMode is read once in onCreate and
 * then selects which branch of most methods runs.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class AlarmRingActivity : Hilt_AlarmRingActivity() {
    
    /**
     * Nullable because it is looked up by ID; hideAlarmInfo skips nulls, and applyRingThemeOverlay
     * sets its background per default theme.
     */
    private var buttonLayout: android.widget.LinearLayout? = null
    // 沉浸式背景放大倍数，放大后留出平移空间
    private val BG_SCALE = 1.15f
    // 沉浸式背景单程平移时长
    private val BG_PAN_DURATION = 15000L
    /**
     * All lateinit views are assigned in initViews, which onCreate calls right after
     * setContentView; any method that touches them before that throws.
     */
    private lateinit var defaultFeatureTextView: TextView
    private lateinit var ganzhiDateTextView: TextView
    private lateinit var holidayCountdownTextView: TextView
    private lateinit var birthdayCountdownTextView: TextView
    private lateinit var lunarDateTextView: TextView
    private lateinit var timeTextView: TextView
    /**
     * The note area is only ever hidden in the shown code, through hideAlarmNoteLayout, which also
     * clears its gradient shader.
     */
    private lateinit var alarmNoteLayout: LinearLayout
    private lateinit var alarmNoteTextView: TextView
    private lateinit var dateTextView: TextView
    private lateinit var ringImageView: ImageView
    /**
     * Nullable so loadImmersiveBackground can return early when the layout lacks the view instead
     * of throwing.
     */
    private var immersiveBgImageView: ImageView? = null
    private var immersiveBgScrim: View? = null
    private lateinit var alarmGifImageView: ImageView
    private lateinit var snoozeButton: Button
    private lateinit var dismissButton: Button

    /**
     * Painted black together with the decor view while no theme is resolved, so nothing light
     * shows through the edge-to-edge bars.
     */
    private var alarmRingContentRoot: FrameLayout? = null
    /**
     * Holds the default-theme views; shown for default styles, and left in place behind the
     * overlay for other themes.
     */
    private var defaultRingRoot: View? = null

    /** 是否处于预览模式；true时按钮直接关闭界面 */
    private var isPreviewMode = false
    // 缓存从Intent/DB加载后的闹钟参数
    private var hour: Int = 7
    /**
     * Defaults used when a preview intent carries no extras; the values are handed to the overlay
     * binder, while the big clock shows the current time instead.
     */
    private var minute: Int = 0
    private var title: String = "示例闹钟"
    private var snoozeDuration: Int = 5
    /**
     * Always at least 1 once loaded; startPreviewVibrationIfNeeded multiplies it by 60, so the
     * default 5 gives 300 seconds of vibration.
     */
    private var ringDuration: Int = 5 // 预览时响铃时长（分钟），用于震动时长等
    /**
     * Set from the alarm's ringtoneEnabled or the preview extra; only startPreviewRingEffects
     * reads it, to decide whether playAlarmSound runs.
     */
    private var previewRingtoneEnabled: Boolean = true // 预览时是否播放闹钟铃声
    private var ttsText: String = ""
    /**
     * Falls back to DEFAULT_TWO whenever resolveRingTheme gets a null, empty or unknown key.
     */
    private var activeRingTheme: RingTheme = RingTheme.DEFAULT_TWO
    /**
     * While false, refreshRingPresentation only paints the screen black and returns; it is set
     * true once a key or an alarm record fixes the theme.
     */
    private var themeResolved = false
    private var volumeFadeEnabled: Boolean = false
    /**
     * Only the preview path reads this; vibration during a real ring is left to the service.
     */
    private var vibration: Boolean = false
    /** 预览与闹钟实际响铃一致：传给闹铃音频兜底的铃声类型/名称/路径/Uri */
    private var ringtoneTypeValue: Int = 0
    private var ringtoneName: String? = null
    /**
     * Blank means playAlarmSound falls back to its built-in asset path.
     */
    private var ringtonePath: String = ""
    /**
     * When non-blank after trimming, this wins over ringtonePath as the data source in
     * playAlarmSound.
     */
    private var ringtoneUri: String? = null
    /**
     * Null or blank lets a default-style theme use the background stored in its theme preferences.
     */
    private var backgroundImagePath: String? = null
    
    // 自动关闭广播接收器
    private var autoDismissReceiver: BroadcastReceiver? = null

    // 主题更新广播接收器：当前主题样式变更时同步刷新当前响铃界面
    private var ringThemeUpdatedReceiver: BroadcastReceiver? = null
    
    // 当前响铃的闹钟ID
    var alarmId: Long = 0L
    
    /**
     * Either the image path or "default"; together with a running animator it stops the same
     * background from being decoded again and restarting the pan.
     */
    private var currentImmersiveBgKey: String? = null
    /**
     * Pixel size of the last decoded background; startBgDrift compares its aspect ratio with the
     * view's to choose the pan axis.
     */
    private var immersiveBgW: Int = 0
    private var immersiveBgH: Int = 0
    /**
     * Cancelled by stopBgDrift and replaced on each startBgDrift, so at most one pan runs at a
     * time.
     */
    private var bgDriftAnimator: android.animation.AnimatorSet? = null
    /**
     * Kept so onDestroy and the next playAlarmSound can remove the pending fade step from the
     * handler.
     */
    private var previewFadeInRunnable: Runnable? = null
    // 注入闹钟仓库，在Activity进程直接读取数据库实体
    @Inject
    lateinit var alarmRepository: AlarmRepository

    // 音频相关
    var mediaPlayer: MediaPlayer? = null

    private var originalVolume = 0
    /**
     * Set in playAlarmSound and used again in onDestroy to give back audio focus; stays null if no
     * preview sound ever played.
     */
    private var audioManager: AudioManager? = null
    /**
     * The focus request from API 26 on; the same object must be passed to
     * abandonAudioFocusRequest.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    // 无操作自动隐藏信息（仅默认主题生效）：延时 AUTO_HIDE_DELAY 后隐藏；
    // 手指抬起时唤醒文字并重新计时
    private val hiddenInfoViews = mutableListOf<View>()
    /**
     * Milliseconds without a finger lift before the default-theme info is hidden.
     */
    private val AUTO_HIDE_DELAY = 2000L
    /**
     * Bound to the main looper, so every runnable posted here may touch views, including those
     * posted from the decode thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    // 按当前简繁设置转换文字
    private fun cs(text: String): String = ChineseScriptUtil.convertText(this, text)


    /**
     * The extra keys below are shared by the three starters and by the readers in onCreate,
     * onNewIntent and loadPreviewDataFromIntent, so a key change must be made on both sides.
     */
    companion object {
        // 日志标签
        private const val TAG = "AlarmRingActivity"
        
        // The auto-dismiss broadcast carries its alarm ID under the same literal string.
        private const val EXTRA_ALARM_ID = "ALARM_ID"
        private const val EXTRA_TITLE = "TITLE"

        private const val EXTRA_HOUR = "HOUR"
        private const val EXTRA_MINUTE = "MINUTE"
        private const val EXTRA_SNOOZE_DURATION = "SNOOZE_DURATION"
        private const val EXTRA_VOLUME_FADE = "VOLUME_FADE"
        private const val EXTRA_VIBRATION = "VIBRATION"

        private const val EXTRA_RING_DURATION = "RING_DURATION"
        // Readers default this to false, so any intent without it is treated as a real ring.
        private const val EXTRA_IS_PREVIEW = "IS_PREVIEW"
        private const val EXTRA_PREVIEW_RINGTONE_ENABLED = "PREVIEW_RINGTONE_ENABLED"
        private const val EXTRA_RINGTONE_TYPE = "RINGTONE_TYPE"
        private const val EXTRA_RINGTONE_PATH = "RINGTONE_PATH"
        private const val EXTRA_RINGTONE_URI = "RINGTONE_URI"
        private const val EXTRA_TTS_TEXT = "TTS_TEXT"
        private const val EXTRA_BACKGROUND_IMAGE_PATH = "BACKGROUND_IMAGE_PATH"
        /** 从主题编辑页启动预览时，启动时不清空 RingThemePreviewDraft */
        private const val EXTRA_FROM_THEME_EDIT_PREVIEW = "FROM_THEME_EDIT_PREVIEW"
        /** 主题存储 key，用于预览/响铃界面按主题渲染 */
        const val EXTRA_RING_THEME_KEY = "RING_THEME_KEY"

        /** 真实响铃统一入口 */
        fun startAlarmRing(context: Context, alarmId: Long, ringThemeKey: String? = null) {
            // Skips starting a screen for a ring the service has already closed; onCreate repeats
            // the check because the activity may be created later.
            if (UnifiedAlarmService.isRingHandled(alarmId)) {
                com.renvoro.alarm.utils.LogUtils.d(TAG, "[实际响铃] 本次响铃已结束，忽略响铃界面补拉")
                return
            }
            // With CLEAR_TOP and SINGLE_TOP, a ring screen already running receives the new intent
            // in onNewIntent instead of a second one being stacked; NEW_TASK lets a non-activity
            // context start it.
            val intent = Intent(context, AlarmRingActivity::class.java).apply {
                putExtra(EXTRA_ALARM_ID, alarmId)
                putExtra(EXTRA_IS_PREVIEW, false)
                if (!ringThemeKey.isNullOrEmpty()) putExtra(EXTRA_RING_THEME_KEY, ringThemeKey)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            context.startActivity(intent)
        }

        /**
         * 启动预览（尽可能复用内部预览分支）
         */
        fun startPreview(
            context: Context,
            hour: Int,
            minute: Int,
            title: String,
            snoozeDuration: Int,
            ringtonePath: String?,
            ringtoneUri: String?,
            vibration: Boolean,
            backgroundImagePath: String? = null,
            /** 进入响铃界面时，用于按主题渲染（与实际闹钟响铃一致） */
            ringThemeKey: String? = null,
            // 预览时是否播放闹钟铃声（默认开启）
            previewRingtoneEnabled: Boolean = true,
            volumeFadeEnabled: Boolean = false,
            // 响铃时长（分钟），预览震动等时长控制
            ringDuration: Int = 5,
            ttsText: String? = null,
            ringtoneType: Int = 0,
            fromThemeEditPreview: Boolean = false
        ) {
            // No alarm ID is put here, so the receiver takes the extras branch; null path or Uri
            // and empty speech text, background or theme key are left out so the readers' defaults
            // apply.
            val intent = Intent(context, AlarmRingActivity::class.java).apply {
                putExtra(EXTRA_IS_PREVIEW, true)
                putExtra(EXTRA_HOUR, hour)
                putExtra(EXTRA_MINUTE, minute)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_SNOOZE_DURATION, snoozeDuration)
                putExtra(EXTRA_RING_DURATION, ringDuration)
                putExtra(EXTRA_VOLUME_FADE, volumeFadeEnabled)
                putExtra(EXTRA_VIBRATION, vibration)
                putExtra(EXTRA_PREVIEW_RINGTONE_ENABLED, previewRingtoneEnabled)
                putExtra(EXTRA_RINGTONE_TYPE, ringtoneType)
                putExtra(EXTRA_FROM_THEME_EDIT_PREVIEW, fromThemeEditPreview)
                if (ringtonePath != null) putExtra(EXTRA_RINGTONE_PATH, ringtonePath)
                if (ringtoneUri != null) putExtra(EXTRA_RINGTONE_URI, ringtoneUri)
                if (!ttsText.isNullOrEmpty()) putExtra(EXTRA_TTS_TEXT, ttsText)
                if (!backgroundImagePath.isNullOrEmpty()) {
                    putExtra(EXTRA_BACKGROUND_IMAGE_PATH, backgroundImagePath)
                }
                if (!ringThemeKey.isNullOrEmpty()) {
                    putExtra(EXTRA_RING_THEME_KEY, ringThemeKey)
                }
            }
            context.startActivity(intent)
        }

        /**
         * 主题编辑页预览：铃声类型与播报文本取自预览草稿（类型 2 为语音播报）。
         */
        fun startRingThemePreview(context: Context, theme: RingTheme) {
            // The draft may be missing, in which case isTtsMode is false and no speech text is
            // passed.
            val draft = com.renvoro.alarm.utils.RingThemePreviewDraft.snapshotFor(theme)
            val isTtsMode = draft?.ringtoneType == RingThemePreferences.RINGTONE_TYPE_TTS
            // In speech mode the trimmed draft text is passed even when empty;
            // loadPreviewDataFromIntent then resolves the final text through the theme
            // preferences.
            val ttsText = if (isTtsMode) {
                draft?.ttsText?.trim().orEmpty()
            } else {
                null
            }
            // Fixed sample values; fromThemeEditPreview keeps onCreate from clearing the draft
            // this preview was built from.
            startPreview(
                context = context,
                hour = 7,
                minute = 0,
                title = "预览响铃界面",
                snoozeDuration = 5,
                ringtonePath = null,
                ringtoneUri = null,
                vibration = false,
                backgroundImagePath = null,
                ringThemeKey = theme.storageKey,
                previewRingtoneEnabled = true,
                ttsText = ttsText,
                ringtoneType = if (isTtsMode) 2 else 0,
                fromThemeEditPreview = true
            )
        }
    }
    
    /**
     * Order matters here: window flags before setContentView, views before the late-launch check
     * and before any refresh, theme resolution before the first refresh, and data loading before
     * the receivers and clock start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        com.renvoro.alarm.utils.LogUtils.d(TAG, "========== AlarmRingActivity onCreate 开始 ==========")
        // 记录是否为预览模式
        isPreviewMode = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false)
        // Any launch that is not a theme-editor preview drops a leftover draft, so a stale draft
        // cannot color a real ring or a normal preview.
        if (!intent.getBooleanExtra(EXTRA_FROM_THEME_EDIT_PREVIEW, false)) {
            com.renvoro.alarm.utils.RingThemePreviewDraft.clear()
        }
        if (isPreviewMode) {
            com.renvoro.alarm.utils.LogUtils.d(TAG, "[预览模式] 启动预览界面")
        } else {
            // Tells the service the ring UI exists, before any early finish below.
            UnifiedAlarmService.markRingUiCreated()
            com.renvoro.alarm.utils.LogUtils.d(TAG, "[实际响铃] Activity 已创建，准备设置锁屏显示")
            
            // 实际响铃模式：设置锁屏显示等标志（由 UnifiedAlarmService 统一管理后台逻辑）
            // 设置锁屏显示（Android 8.1+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // From API 27 these replace the window flags in the else branch;
                // requestDismissKeyguard asks the system to dismiss the lock screen, with no
                // callback.
                setShowWhenLocked(true)
                setTurnScreenOn(true)
                // 请求解除键盘锁
                val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                keyguardManager.requestDismissKeyguard(this, null)
            } else {
                // Android 8.1 以下使用 Window Flags
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            
            // 保持屏幕常亮，并接收窗口外的触摸事件
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
            )
            // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, and
            // WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for them.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
            
            // 注意：不在这里启动服务和唤醒屏幕，由 UnifiedAlarmService 统一管理
        }
        
        // Both modes share one layout; themes are drawn into its overlay host.
        setContentView(R.layout.activity_alarm_preview)
        
        // 初始化视图
        initViews()

        // Runs after initViews so finish can happen on a fully built screen; returning here also
        // skips receiver registration, so the unregister calls in onDestroy find null and do
        // nothing.
        if (!isPreviewMode) {
            val incomingAlarmId = intent.getLongExtra(EXTRA_ALARM_ID, 0L)
            if (UnifiedAlarmService.isRingHandled(incomingAlarmId)) {
                com.renvoro.alarm.utils.LogUtils.d(TAG, "[实际响铃] 本次响铃已结束，忽略迟到的响铃界面拉起")
                finish()
                return
            }
        }

        // With a key the theme is fixed before the first frame; without one themeResolved stays
        // false and the screen stays black until a load sets the theme.
        val ringThemeKey = intent.getStringExtra(EXTRA_RING_THEME_KEY)
        if (!ringThemeKey.isNullOrEmpty()) {
            activeRingTheme = resolveRingTheme(ringThemeKey)
            themeResolved = true
        }
        // First redraw, with whichever theme is known at this point.
        refreshRingPresentation()

        if (isPreviewMode) {
            // 支持预览单条记录：如果传入了ALARM_ID，则直接从数据库读取并预览
            alarmId = intent.getLongExtra(EXTRA_ALARM_ID, 0L)
            // A positive ID loads the record asynchronously and starts the preview effects after
            // binding; otherwise extras are read and effects start at once.
            if (alarmId > 0L) {
                loadPreviewFromAlarmRecord() // 内部已绑定展示参数
            } else {
                loadPreviewDataFromIntent()
                startPreviewRingEffects()
            }
        } else {
            // An ID of 0 makes loadAlarmData log and finish; the two receivers and the clock are
            // then still set up until finish takes effect.
            alarmId = intent.getLongExtra(EXTRA_ALARM_ID, 0L)
            // 从数据库加载闹钟数据并绑定展示参数
            loadAlarmData()
            
            // 注册自动关闭广播接收器
            registerAutoDismissReceiver()

            // 注册主题更新广播接收器，样式改完即时刷新当前响铃界面
            registerRingThemeUpdatedReceiver()
        }
        // 全屏，隐藏状态栏与导航栏，并适配刘海屏
        applyImmersiveWindow()
        // 设置监听器
        setupListeners()
        
        // 启动实时时间更新
        startRealTimeClock()
    }

    /**
     * Reapplies script style and dynamic text each time the screen returns, so a script change
     * made elsewhere shows up; a failure in the style pass is ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            ChineseScriptUtil.applyStyleChange(window.decorView, this)
        } catch (e: Exception) {
            // 样式刷新失败时忽略
        }
        refreshLocalizedDynamicText()
    }

    /**
     * The snooze label is set on every call; the full refresh only runs once a theme is resolved.
     */
    private fun refreshLocalizedDynamicText() {
        // 重新应用动态文字，保证简繁正确
        ChineseScriptUtil.setStyledText(snoozeButton, this, "稍后提醒")
        if (themeResolved) {
            refreshRingPresentation()
        }
    }

    /**
     * Bars shown by a swipe stay visible, so regaining focus hides them again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveWindow()
        }
    }

    /**
     * A finger lift while info is hidden shows it and starts a fresh 2000 ms timer; when info is
     * visible, lifts do not restart the timer. The event is still dispatched normally either way.
     */
    override fun dispatchTouchEvent(ev: android.view.MotionEvent): Boolean {
        // 手指抬起时唤醒文字并重新计时
        if (infoHidden && ev.action == android.view.MotionEvent.ACTION_UP) {
            showAlarmInfo()
            handler.removeCallbacks(autoHideRunnable)
            handler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Called from onCreate, on focus gain and from applyRingThemeOverlay; the default argument
     * uses the current theme.
     */
    private fun applyImmersiveWindow(theme: RingTheme = activeRingTheme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            // SHORT_EDGES lets the window draw into the display cutout on short edges from API 28.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        // decorFitsSystemWindows=false：内容延伸到系统栏区域
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false)
        // 透明状态栏，导航栏颜色按主题设置
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // The navigation bar color comes from the theme, while the status bar stays transparent
        // over the content.
        window.navigationBarColor = RingThemeWindowInsets.navigationBarColor(theme)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // The same flag drives both status and navigation icon appearance.
        val lightBars = RingThemeWindowInsets.usesLightStatusBarIcons(theme)
        // 统一隐藏状态栏+导航栏，滑动时临时显示，并设置图标颜色
        val controller = androidx.core.view.WindowInsetsControllerCompat(window, window.decorView)
        // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE brings the bars back only briefly on a swipe.
        controller.hide(
            androidx.core.view.WindowInsetsCompat.Type.statusBars() or
                androidx.core.view.WindowInsetsCompat.Type.navigationBars()
        )
        controller.systemBarsBehavior =
            androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.isAppearanceLightStatusBars = lightBars
        controller.isAppearanceLightNavigationBars = lightBars
        // Android 11以下仍需旧式FLAG
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below API 30 the legacy visibility flags are still applied; only the light status
            // bar flag follows lightBars here.
            @Suppress("DEPRECATION")
            var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            if (lightBars) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = flags
        }
    }

    /**
     * Looks up all views, fills the auto-hide list, configures the card image and GIF, and aligns
     * the buttons; isPreviewMode must already be read, since it decides whether the default root
     * starts invisible.
     */
    private fun initViews() {
        timeTextView = findViewById(R.id.timeTextView)
        dateTextView = findViewById(R.id.dateTextView)
        lunarDateTextView = findViewById(R.id.lunarDateTextView)
        defaultFeatureTextView = findViewById(R.id.defaultFeatureTextView)
        ganzhiDateTextView = findViewById(R.id.ganzhiDateTextView)
        holidayCountdownTextView = findViewById(R.id.holidayCountdownTextView)
        birthdayCountdownTextView = findViewById(R.id.birthdayCountdownTextView)
        alarmNoteLayout = findViewById(R.id.alarmNoteLayout)
        alarmNoteTextView = findViewById(R.id.alarmNoteTextView)
        ringImageView = findViewById(R.id.ringImageView)
        immersiveBgImageView = findViewById(R.id.immersiveBgImageView)
        immersiveBgScrim = findViewById(R.id.immersiveBgScrim)
        alarmGifImageView = findViewById(R.id.alarmGifImageView)
        snoozeButton = findViewById(R.id.snoozeButton)
        dismissButton = findViewById(R.id.dismissButton)

        alarmRingContentRoot = findViewById(R.id.alarm_ring_content_root)
        defaultRingRoot = findViewById(R.id.default_ring_root)
        buttonLayout = findViewById(R.id.buttonLayout)

        // Assigned here although declared further down; applyRingThemeOverlay returns at once
        // while it is null.
        ringThemeOverlay = findViewById(R.id.ring_theme_overlay)

        // 定义无操作自动隐藏范围（仅默认主题生效）：最上面的时间/日期/GIF + 中间信息 + 底部按钮；
        // 不含主题覆盖层与页面背景
        infoHideViews = listOf(
            timeTextView, alarmGifImageView, dateTextView,
            lunarDateTextView, ganzhiDateTextView, holidayCountdownTextView,
            birthdayCountdownTextView, alarmNoteLayout, defaultFeatureTextView,
            buttonLayout
        )

        // 设置响铃界面图片自适应 - 宽度铺满屏幕
        setupRingImageView()
        
        // 设置alarm.gif动态图
        setupAlarmGif()
        
        // Kept hidden until applyDefaultRingFeatureText fills it for a default theme.
        defaultFeatureTextView.visibility = View.GONE
        // 预览模式：默认背景元素先设为 INVISIBLE（保留占位），待主题确定后再显示
        if (isPreviewMode) defaultRingRoot?.visibility = View.INVISIBLE
        // 对齐默认铃声页两个按钮的高度和宽度
        alignDefaultRingActionButtons()
    }

    /** 强制默认铃声页两个按钮高度对齐、宽度一致 */
    private fun alignDefaultRingActionButtons() {
        // Runs only for default styles; it is called from initViews with the field's initial theme
        // and again on every refresh.
        if (!activeRingTheme.isDefaultStyle) return
        // 统一内边距，上下内边距相同 -> 高度一致
        val pad = resources.getDimensionPixelSize(R.dimen.alarm_default_ring_button_padding)
        // Equal padding on all sides with zero Material insets gives both buttons the same height.
        arrayOf(snoozeButton, dismissButton).forEach { b ->
            b.isSingleLine = true
            b.maxLines = 1
            b.setPadding(pad, pad, pad, pad)
            if (b is com.google.android.material.button.MaterialButton) {
                b.insetTop = 0
                b.insetBottom = 0
            }
        }
        // 关闭按钮宽度与“稍后提醒”按钮保持一致
        snoozeButton.post {
            // Posted so layout has run; if the snooze button still has no width it is measured
            // unconstrained, and the larger of measured and laid-out width is copied to the
            // dismiss button, e.g. width 0 and measured 240 gives 240. Both zero leaves the
            // dismiss width alone.
            if (snoozeButton.width <= 0) {
                val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                snoozeButton.measure(spec, spec)
            }
            val targetWidth = snoozeButton.measuredWidth.coerceAtLeast(snoozeButton.width)
            if (targetWidth <= 0) return@post
            val lp = dismissButton.layoutParams
            lp.width = targetWidth
            dismissButton.layoutParams = lp
        }
    }

    /**
     * Receives later launches of the running screen; the intent is stored first so every later
     * read of intent sees the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent 会收到新的 intent，更新一下
        setIntent(intent)
        // A real ring that reaches a preview instance gets a screen of its own. The ring's sound,
        // speech and vibration have started by now, so the preview stops only its own player and
        // closes as a ring screen would, which leaves them alone.
        if (isPreviewMode && !intent.getBooleanExtra(EXTRA_IS_PREVIEW, false)) {
            // Releases only this preview's player; speech and vibration started by the preview are
            // not stopped here.
            mediaPlayer?.release()
            mediaPlayer = null
            isPreviewMode = false
            finish()
            startActivity(intent)
            return
        }
        // Otherwise isPreviewMode keeps the value read in onCreate.
        if (!isPreviewMode) {
            // Reported again because the service treats this intent as a new showing of the ring
            // UI.
            UnifiedAlarmService.markRingUiCreated()
        }
        com.renvoro.alarm.utils.LogUtils.d(TAG, "[响铃] onNewIntent 被调用，可能是新的闹钟触发")
        
        // 检查是否是新的闹钟ID（避免重复更新）
        val newAlarmId = intent.getLongExtra(EXTRA_ALARM_ID, 0L)
        // A missing ID reads as 0, which counts as neither a new alarm nor a loadable preview
        // record.
        val incomingThemeKey = intent.getStringExtra(EXTRA_RING_THEME_KEY)
        // When the new intent has no theme key and a load below will set the theme again (in ring
        // mode only for a different positive alarm ID), themeResolved is cleared and the screen
        // goes black until then. The same ring keeps the theme it shows.
        if (!incomingThemeKey.isNullOrEmpty()) {
            activeRingTheme = resolveRingTheme(incomingThemeKey)
            themeResolved = true
        } else if (isPreviewMode || (newAlarmId > 0L && newAlarmId != alarmId)) {
            themeResolved = false
        }
        // When themeResolved was just cleared, this redraw blacks the screen until the load below
        // rebinds.
        refreshRingPresentation()
        // A preview reloads and restarts its effects for every new intent; playAlarmSound releases
        // the previous player before making a new one.
        if (isPreviewMode) {
            alarmId = newAlarmId
            if (newAlarmId > 0L) {
                loadPreviewFromAlarmRecord()
            } else {
                loadPreviewDataFromIntent()
                startPreviewRingEffects()
            }
        } else if (newAlarmId > 0L && newAlarmId != alarmId) {
            // The same or a zero ID in a real ring keeps the current data and display untouched.
            com.renvoro.alarm.utils.LogUtils.d(TAG, "[响铃] 检测到新的闹钟ID: $newAlarmId (当前: $alarmId)，更新界面")
            alarmId = newAlarmId
            loadAlarmData()
        }
    }
    
    /**
     * 设置响铃界面图片自适应 - 宽度铺满屏幕，高度自适应，居中裁剪
     */
    private fun setupRingImageView() {
        // The card image is forced to full screen width with height from the image, e.g. on a 1080
        // px wide display the view is 1080 px wide.
        val screenWidth = resources.displayMetrics.widthPixels
        
        // 宽度铺满，高度自适应
        ringImageView.layoutParams = ringImageView.layoutParams.apply {
            width = screenWidth
            height = ViewGroup.LayoutParams.WRAP_CONTENT // 高度自适应
        }
        
        // 设置ImageView为调整边界模式
        ringImageView.adjustViewBounds = true
        // CENTER_CROP with adjustViewBounds fills that width and crops any overflow evenly.
        ringImageView.scaleType = ImageView.ScaleType.CENTER_CROP
    }
    
    /**
     * 设置alarm.gif动态图
     * 使用 Glide 加载 GIF 并播放动画
     */
    private fun setupAlarmGif() {
        // Any exception from starting the GIF load is logged, and the view keeps whatever it
        // showed.
        try {
            // 使用 Glide 加载 GIF 并播放动画，不进行变换以保持原始尺寸
            com.bumptech.glide.Glide.with(this)
                .asGif()
                .load(R.drawable.alarm)
                .dontTransform() // 不进行变换，保持原始尺寸
                .into(alarmGifImageView)
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "加载alarm.gif失败", e)
        }
    }
    
    /**
     * 解析实际生效背景路径：默认样式闹钟未设自定义背景时用主题页设置，避免空路径退回默认图
     */
    private fun resolveBackgroundImagePathForLoad(): String? {
        // Example: a path of "  " trims to empty and becomes null, so a default style uses its
        // stored background; non-default themes return the alarm path unchanged.
        val alarmPath = backgroundImagePath?.trim()?.takeIf { it.isNotEmpty() }
        if (!activeRingTheme.isDefaultStyle) return alarmPath
        val stylePath = RingThemePreferences.getDefaultStyleBackgroundUri(this, activeRingTheme)
        return alarmPath ?: stylePath
    }

    /**
     * 加载图片（背景图）
     * 默认铃声样式：有自定义图片则显示自定义，没有则使用默认背景素材
     * 加载失败时使用默认背景图片
     */
    private fun loadBackgroundImage() {
        // Non-default themes hide both backgrounds; DEFAULT_TWO uses the full-screen panning
        // background, and other default styles use the card image.
        if (!activeRingTheme.isDefaultStyle) {
            stopBgDrift()
            hideImmersiveBg()
            return
        }
        val customPath = resolveBackgroundImagePathForLoad()
        if (activeRingTheme == RingTheme.DEFAULT_TWO) {
            ringImageView.visibility = View.GONE
            loadImmersiveBackground(customPath)
        } else {
            stopBgDrift()
            hideImmersiveBg()
            ringImageView.visibility = View.VISIBLE
            loadCardBackground(customPath)
        }
    }

    /** 默认铃声1：卡片背景 */
    private fun loadCardBackground(path: String?) {
        // A blank path or any exception thrown while starting the load falls back to the bundled
        // card background.
        try {
            if (!path.isNullOrEmpty()) {
                val imageUri = Uri.parse(path)
                Glide.with(this).load(imageUri).centerCrop().into(ringImageView)
                com.renvoro.alarm.utils.LogUtils.d(TAG, "已加载响铃背景: $path")
            } else {
                ringImageView.setImageResource(R.drawable.bg_6)
                com.renvoro.alarm.utils.LogUtils.d(TAG, "使用默认背景图片")
            }
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "加载背景图片失败", e)
            ringImageView.setImageResource(R.drawable.bg_6)
        }
    }

    /** 默认铃声2：沉浸式整屏背景，大图采样解码，放大后缓慢平移 */
    private fun loadImmersiveBackground(path: String?) {
        // 避免重复加载同一资源以免打断运动
        val key = if (!path.isNullOrEmpty()) path else "default"
        // Skips only when the same key is already panning; after stopBgDrift the animator is null,
        // so the same image is decoded and started again.
        if (key == currentImmersiveBgKey && bgDriftAnimator?.isRunning == true) return
        currentImmersiveBgKey = key
        // The key is recorded before this check, so a missing view still marks the key as current.
        val iv = immersiveBgImageView ?: return
        iv.visibility = View.VISIBLE
        immersiveBgScrim?.visibility = View.VISIBLE

        // Decoding runs on a plain thread to keep the main thread free; the bitmap, its size and
        // the pan start are handed back through the main-looper handler.
        Thread {
            try {
                val bmp: Bitmap? = if (!path.isNullOrEmpty()) {
                    decodeSampledBitmapFromFile(path)
                } else {
                    decodeSampledBitmapFromResource(R.drawable.alarm_bg2)
                }
                if (bmp != null) {
                    handler.post {
                        iv.setImageBitmap(bmp)
                        // The size must be stored before startBgDrift, which returns early while
                        // either value is 0.
                        immersiveBgW = bmp.width
                        immersiveBgH = bmp.height
                        startBgDrift(iv)
                    }
                } else {
                    handler.post { com.renvoro.alarm.utils.LogUtils.e(TAG, "解码沉浸式背景为空") }
                }
            } catch (e: Exception) {
                com.renvoro.alarm.utils.LogUtils.e(TAG, "加载沉浸式背景失败", e)
            }
        }.start()
    }

    /** 从文件/URI 按尺寸采样解码，避免大图导致 OOM */
    private fun decodeSampledBitmapFromFile(rawPath: String): Bitmap? {
        // A Uri with no scheme or the file scheme is read as a file; any other scheme goes through
        // the content resolver. Each source is opened twice, once for bounds only and once for the
        // sampled decode.
        val uri = Uri.parse(rawPath)
        val scheme = uri.scheme
        val file = if (scheme == null || scheme.equals("file", true)) {
            File(uri.path ?: rawPath)
        } else null

        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        if (file != null) BitmapFactory.decodeFile(file.absolutePath, opts)
        else contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }

        val sample = computeBackgroundSampleSize(opts.outWidth, opts.outHeight)
        val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return if (file != null) BitmapFactory.decodeFile(file.absolutePath, realOpts)
        else contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, realOpts) }
    }

    /** 从资源文件按尺寸采样解码 */
    private fun decodeSampledBitmapFromResource(resId: Int): Bitmap? {
        // Same two-pass scheme as the file version, reading the resource stream twice.
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        resources.openRawResource(resId).use { BitmapFactory.decodeStream(it, null, opts) }
        val sample = computeBackgroundSampleSize(opts.outWidth, opts.outHeight)
        val realOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        return resources.openRawResource(resId).use { BitmapFactory.decodeStream(it, null, realOpts) }
    }

    /** 计算采样率：宽高各除以 1920 取较大值，至少为 1，防止 OOM */
    private fun computeBackgroundSampleSize(w: Int, h: Int): Int {
        // Integer division per side, larger result, at least 1: 4000x3000 gives max(2, 1) = 2, and
        // 1920x1080 gives max(1, 0) = 1. BitmapFactory rounds inSampleSize down to a power of two,
        // so 3 decodes like 2.
        val target = 1920
        val raw = (w / target).coerceAtLeast(h / target)
        return if (raw > 1) raw else 1
    }

    /**
     * Hides the image and its scrim together so no dimming layer is left over other backgrounds.
     */
    private fun hideImmersiveBg() {
        immersiveBgImageView?.visibility = View.GONE
        immersiveBgScrim?.visibility = View.GONE
    }

    /** 启动整屏放大+来回平移，线性匀速；图片比屏幕更宽时左右移动，否则上下移动 */
    private fun startBgDrift(iv: ImageView) {
        // Needs a laid-out view and a decoded size; if either is zero it returns without starting,
        // leaving the image unscaled.
        val w = iv.width.toFloat()
        val h = iv.height.toFloat()
        if (w <= 0f || h <= 0f || immersiveBgW <= 0 || immersiveBgH <= 0) return

        // 重置初始状态
        iv.scaleX = 1f
        // Starting from identity keeps an old scale or offset from adding to the new one.
        iv.scaleY = 1f
        iv.translationX = 0f
        iv.translationY = 0f

        // 判断使用左右还是上下移动：图片宽高比 与 屏幕宽高比比较，宽更宽则左右移动
        val imgAspect = immersiveBgW.toFloat() / immersiveBgH.toFloat()
        val screenAspect = w / h
        // Example: a 4000x3000 image has aspect 1.33, a 1080x2340 view has 0.46, so the image is
        // wider and panning is horizontal.
        val panX = imgAspect > screenAspect

        // Cancels a running pan before scaling so two animators never drive the same view.
        bgDriftAnimator?.cancel()
        iv.scaleX = BG_SCALE
        iv.scaleY = BG_SCALE

        // Scaling by 1.15 adds 0.15 of the size, half on each side, and 0.9 keeps a margin: for w
        // = 1080 the overflow per side is 81 px and the pan range is 72.9 px, so the view edge is
        // never exposed.
        val panRange = if (panX) (BG_SCALE - 1f) * w / 2f * 0.9f
                       else (BG_SCALE - 1f) * h / 2f * 0.9f

        // 匀速来回，单程 BG_PAN_DURATION
        val anim = if (panX) {
            android.animation.ObjectAnimator.ofFloat(iv, "translationX", -panRange, panRange)
        } else {
            android.animation.ObjectAnimator.ofFloat(iv, "translationY", -panRange, panRange)
        }
        // One pass from -panRange to +panRange takes 15 s; REVERSE plays it back, so a full round
        // trip is 30 s.
        anim.duration = BG_PAN_DURATION
        anim.repeatCount = android.animation.ValueAnimator.INFINITE
        anim.repeatMode = android.animation.ValueAnimator.REVERSE
        anim.interpolator = android.view.animation.LinearInterpolator()

        // The single animator is wrapped in a set and kept in bgDriftAnimator, which the running
        // check and cancel use.
        val animatorSet = android.animation.AnimatorSet()
        animatorSet.play(anim)
        animatorSet.start()
        bgDriftAnimator = animatorSet
    }

    /**
     * Leaves scale and offset as they are; the next startBgDrift resets them before scaling.
     */
    private fun stopBgDrift() {
        try { bgDriftAnimator?.cancel() } catch (_: Exception) { }
        bgDriftAnimator = null
    }
    
    /**
     * In preview both buttons just close; the overlay's callbacks go through dismissAlarm, which
     * also only finishes in preview.
     */
    private fun setupListeners() {
        if (isPreviewMode) {
            // 预览模式：按钮直接关闭界面
            snoozeButton.setOnClickListener { finish() }
            dismissButton.setOnClickListener { finish() }
        } else {
            snoozeButton.setOnClickListener {
                snoozeAlarm()
            }
            
            dismissButton.setOnClickListener {
                dismissAlarm()
            }
        }
    }
    
    /**
     * 预览模式：优先根据传入的ALARM_ID加载数据库中的闹钟进行预览
     */
    private fun loadPreviewFromAlarmRecord() {
        // lifecycleScope cancels this when the activity is destroyed; a missing record or any
        // other failure falls back to the intent extras.
        lifecycleScope.launch {
            try {
                val alarm = withContext(Dispatchers.IO) {
                    alarmRepository.getAlarmById(alarmId)
                }
                if (alarm != null) {
                    bindAlarmPresentation(alarm)
                    startPreviewRingEffects()
                } else {
                    // 兜底：如果数据库没找到，则用Intent参数
                    loadPreviewDataFromIntent()
                    startPreviewRingEffects()
                }
            } catch (e: CancellationException) {
                // 界面已销毁：不再启动预览铃声与震动
                throw e
            } catch (e: Exception) {
                // Rethrowing cancellation above keeps this catch from starting sound and vibration
                // after the screen is gone.
                com.renvoro.alarm.utils.LogUtils.e(TAG, "预览加载闹钟失败", e)
                loadPreviewDataFromIntent()
                startPreviewRingEffects()
            }
        }
    }

    /**
     * 从Intent加载预览数据
     */
    private fun loadPreviewDataFromIntent() {
        // The theme comes from the intent even without a key, falling back to DEFAULT_TWO, and is
        // marked resolved so the redraw below draws fully.
        activeRingTheme = resolveRingTheme(intent.getStringExtra(EXTRA_RING_THEME_KEY))
        themeResolved = true
        // With no extras all fields keep their previous or default values, and only the label and
        // redraw run.
        val extras = intent.extras
        if (extras != null) {
            hour = extras.getInt(EXTRA_HOUR, 7)
            minute = extras.getInt(EXTRA_MINUTE, 0)
            title = extras.getString(EXTRA_TITLE, "示例闹钟") ?: "示例闹钟"
            snoozeDuration = extras.getInt(EXTRA_SNOOZE_DURATION, 5)
            volumeFadeEnabled = extras.getBoolean(EXTRA_VOLUME_FADE, false)
            vibration = extras.getBoolean(EXTRA_VIBRATION, false)
            // Zero or negative minutes become 1, which later gives 60 seconds of vibration.
            ringDuration = extras.getInt(EXTRA_RING_DURATION, 5).coerceAtLeast(1)
            backgroundImagePath = extras.getString(EXTRA_BACKGROUND_IMAGE_PATH)
            previewRingtoneEnabled = extras.getBoolean(EXTRA_PREVIEW_RINGTONE_ENABLED, true)
            // The final ringtone type depends only on the resolved text: blank text gives type 0
            // even when the extra asked for type 2.
            val resolvedTts = RingThemePreferences.resolveTtsTextForTheme(
                this,
                activeRingTheme,
                extras.getInt(EXTRA_RINGTONE_TYPE, 0),
                extras.getString(EXTRA_TTS_TEXT, "") ?: ""
            )
            // 有播报文本时按语音播报（类型 2）处理
            ringtoneTypeValue = if (resolvedTts.isNotBlank()) 2 else 0
            ttsText = resolvedTts
            val intentRingtonePath = extras.getString(EXTRA_RINGTONE_PATH, "") ?: ""
            val intentRingtoneUri = extras.getString(EXTRA_RINGTONE_URI)
            // The theme preferences choose the preview's playback source from the intent path and
            // Uri, and applyRingtoneFields splits it into the two fields.
            applyRingtoneFields(
                RingThemePreferences.resolveIntentPreviewPlayback(
                    this, activeRingTheme, intentRingtonePath, intentRingtoneUri,
                    previewRingtoneEnabled
                )
            )
        }
        snoozeButton.text = cs("稍后提醒")

        // The note area is always hidden in preview, which also stops its gradient.
        hideAlarmNoteLayout()

        refreshRingPresentation()
    }

    /**
     * The overlay step runs first and alone while no theme is resolved, which leaves the black
     * screen; the other steps need the resolved theme.
     */
    private fun refreshRingPresentation() {
        applyRingThemeOverlay()
        if (!themeResolved) return
        updateTimeAndDateInfo()
        loadBackgroundImage()
        applyDefaultRingFeatureText()
        alignDefaultRingActionButtons()
        applyAutoHideState()
    }

    /**
     * Posted by applyAutoHideState and dispatchTouchEvent, and removed by showAlarmInfo and
     * onDestroy.
     */
    private val autoHideRunnable = Runnable { hideAlarmInfo() }
    /**
     * True only between hideAlarmInfo and showAlarmInfo; it makes both idempotent.
     */
    private var infoHidden = false
    /**
     * Filled in initViews with the time, GIF, date lines, note area, feature text and buttons, but
     * not the overlay or background.
     */
    private lateinit var infoHideViews: List<View?>

    /**
     * Any key that RingTheme does not recognise becomes DEFAULT_TWO.
     */
    private fun resolveRingTheme(key: String?): RingTheme = RingTheme.fromStorageKeyOrNull(key) ?: RingTheme.DEFAULT_TWO

    /**
     * 应用无操作自动隐藏策略（仅默认主题2）：开启则延时隐藏，否则显示信息
     */
    private fun applyAutoHideState() {
        // Clears any pending timer first so a refresh never stacks two; enabled and already hidden
        // posts nothing, and disabled shows the info again.
        handler.removeCallbacks(autoHideRunnable)
        val enabled = activeRingTheme == RingTheme.DEFAULT_TWO &&
            RingThemePreferences.getDefaultAutoHideAlarmInfo(this, activeRingTheme)
        if (enabled) {
            if (!infoHidden) {
                handler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY)
            }
        } else {
            showAlarmInfo()
        }
    }

    /** 隐藏默认主题下当前可见的闹钟信息 */
    private fun hideAlarmInfo() {
        // Records only the views that were visible, so showAlarmInfo brings back exactly those and
        // date lines that were already GONE stay GONE.
        if (infoHidden) return
        hiddenInfoViews.clear()
        infoHideViews.forEach {
            if (it != null && it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
                hiddenInfoViews.add(it)
            }
        }
        infoHidden = true
    }

    /** 显示闹钟信息并取消计时 */
    private fun showAlarmInfo() {
        // Removes the timer even when nothing is hidden, which cancels a pending hide.
        handler.removeCallbacks(autoHideRunnable)
        if (!infoHidden) return
        hiddenInfoViews.forEach { it.visibility = View.VISIBLE }
        hiddenInfoViews.clear()
        infoHidden = false
    }

    /**
     * The preferences helper turns the possibly null playback pair into path and Uri values for
     * playAlarmSound.
     */
    private fun applyRingtoneFields(playback: Pair<Int, String>?) {
        val (path, uri) = RingThemePreferences.applyPlaybackToRingFields(playback)
        ringtonePath = path
        ringtoneUri = uri
    }

    /** 隐藏备注区域并停止渐变动画 */
    private fun hideAlarmNoteLayout() {
        // Hiding and stopping the gradient together leave no shader running on an invisible view.
        alarmNoteLayout.visibility = View.GONE
        stopNoteTextGradientAnimation()
    }

    
    
    /**
     * 从数据库加载闹钟数据
     */
    private fun loadAlarmData() {
        // Runs on the main dispatcher and does the query on IO; an ID of 0, a missing record or
        // any exception finishes the screen.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (alarmId > 0L) {
                    val alarm = withContext(Dispatchers.IO) {
                        alarmRepository.getAlarmById(alarmId)
                    }
                    if (alarm != null) {
                        updateUIWithAlarmData(alarm)
                    } else {
                        com.renvoro.alarm.utils.LogUtils.e(TAG, "未找到ID=${alarmId} 的闹钟")
                        finish()
                    }
                } else {
                    com.renvoro.alarm.utils.LogUtils.e(TAG, "无效的闹钟ID: $alarmId")
                    finish()
                }
            } catch (e: Exception) {
                com.renvoro.alarm.utils.LogUtils.e(TAG, "加载闹钟数据失败", e)
                finish()
            }
        }
    }
    
    /**
     * 把Alarm记录绑定到Activity内部的展示参数（主题/铃声/背景/文字）
     */
    private fun bindAlarmPresentation(alarm: Alarm) {
        // Shared by the real ring and the record-based preview; the theme comes from the record
        // and overrides any theme read from the intent.
        hour = alarm.hour
        minute = alarm.minute
        title = alarm.title

        snoozeDuration = alarm.snoozeDuration
        volumeFadeEnabled = alarm.volumeFadeEnabled
        vibration = alarm.vibration
        // Same floor as the intent path: 0 minutes becomes 1.
        ringDuration = alarm.ringDuration.coerceAtLeast(1)
        previewRingtoneEnabled = alarm.ringtoneEnabled
        activeRingTheme = resolveRingTheme(alarm.ringThemeKey)
        val resolvedTts = RingThemePreferences.resolveTtsTextForTheme(this, activeRingTheme, alarm.ringtoneType, alarm.ttsText)
        // 有播报文本时按语音播报（类型 2）处理
        ringtoneTypeValue = if (resolvedTts.isNotBlank()) 2 else 0
        ttsText = resolvedTts
        // Set before the redraw below so it draws fully rather than staying black.
        themeResolved = true
        applyRingtoneFields(RingThemePreferences.resolveAlarmRingPlayback(this, alarm))
        ringtoneName = alarm.ringtoneName
        // An empty record path becomes null, letting the theme's stored background apply.
        backgroundImagePath = alarm.backgroundImagePath.takeIf { it.isNotEmpty() }
        snoozeButton.text = cs("稍后提醒")

        hideAlarmNoteLayout()

        refreshRingPresentation()
    }

    /**
     * 更新UI显示闹钟数据（真实响铃）
     */
    private fun updateUIWithAlarmData(alarm: Alarm) {
        // Only binds data; the real ring starts no sound or vibration here.
        bindAlarmPresentation(alarm)
    }
    /**
     * Non-default themes hide the line; default themes show whatever text the preferences return,
     * after converting its script.
     */
    private fun applyDefaultRingFeatureText() {
        val isDefaultStyle = activeRingTheme.isDefaultStyle
        if (!isDefaultStyle) {
            defaultFeatureTextView.visibility = View.GONE
            return
        }
        val remark = RingThemePreferences.resolveDefaultFeatureText(this, activeRingTheme)
        defaultFeatureTextView.visibility = View.GONE
        ChineseScriptUtil.setStyledText(defaultFeatureTextView, this, remark)
        defaultFeatureTextView.visibility = View.VISIBLE
    }

    /**
     * Host view for non-default themes; the binder fills it, and default or unresolved states
     * empty it.
     */
    private var ringThemeOverlay: FrameLayout? = null
    /**
     * At most one pulse runs, because startAvatarPulse stops the previous one first.
     */
    private var avatarPulse: ObjectAnimator? = null

    /**
     * 加载非默认铃声样式的覆盖层；默认样式恢复原背景层
     */
    private fun applyRingThemeOverlay() {
        // Three states: unresolved paints black and hides both layers; default styles show the
        // default root; any other theme is built by the overlay binder.
        val host = ringThemeOverlay ?: return
        val defaultRoot = defaultRingRoot ?: return
        if (!themeResolved) {
            stopAvatarPulse()
            host.removeAllViews()
            host.visibility = View.GONE
            defaultRoot.visibility = View.INVISIBLE
            // Black decor and content backgrounds keep edge-to-edge bar areas from showing a light
            // window background while the screen waits for data.
            window.decorView.setBackgroundResource(android.R.color.black)
            alarmRingContentRoot?.setBackgroundResource(android.R.color.black)
            return
        }
        val theme = activeRingTheme
        if (theme.isDefaultStyle) {
            stopAvatarPulse()
            host.removeAllViews()
            host.visibility = View.GONE
            defaultRoot.visibility = View.VISIBLE
            applyImmersiveWindow(theme)
            syncThemePageBackground(theme, overlayVisible = false)
            // DEFAULT_TWO leaves the root transparent so the panning background behind it shows;
            // other default styles draw on black.
            defaultRoot.setBackgroundResource(
                if (theme == RingTheme.DEFAULT_TWO) {
                    android.R.color.transparent
                } else {
                    android.R.color.black
                }
            )
            // 铃声2 按钮栏透明，其它默认样式用半透明黑底
            buttonLayout?.setBackgroundColor(
                if (theme == RingTheme.DEFAULT_TWO) 0x00000000.toInt() else 0xDD000000.toInt()
            )
            // Applies window insets to the default root so its content clears the system bars.
            RingThemeWindowInsets.applyToDefaultRoot(defaultRoot)
            return
        }

        // Receives the current hour and minute; all four action callbacks passed here call
        // dismissAlarm, and the last two start and stop the pulse on a view the binder picks.
        RingThemeOverlayBinder.bind(
            this,
            theme,
            RingThemeOverlayBinder.Host(
                layoutInflater,
                host,
                defaultRoot,
                hour,
                minute,
                { dismissAlarm() },
                { dismissAlarm() },
                { dismissAlarm() },
                { dismissAlarm() },
                { v -> startAvatarPulse(v) },
                { stopAvatarPulse() }
            )
        )
        // Reapplied after binding so bar colors and icon appearance match the new theme.
        applyImmersiveWindow(theme)
        syncThemePageBackground(theme, overlayVisible = true)
    }

    /**
     * 与 decor 根背景对齐，消除 contentRoot 透出白边（含 edge-to-edge 透明系统栏区域）
     */
    private fun syncThemePageBackground(theme: RingTheme, overlayVisible: Boolean) {
        // Delegates the decor, content, overlay and default-root backgrounds to one helper so they
        // match in both the overlay and default states.
        RingThemeWindowInsets.syncPageBackground(
            window.decorView,
            alarmRingContentRoot,
            ringThemeOverlay,
            defaultRingRoot,
            theme,
            overlayVisible
        )
    }

    /**
     * Scales the target 1 to 1.06 and back over 1600 ms, repeating without end.
     */
    private fun startAvatarPulse(target: View) {
        stopAvatarPulse()
        avatarPulse = ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f, 1f)
        ).apply {
            duration = 1600L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Cancel errors are swallowed and the reference is always cleared.
     */
    private fun stopAvatarPulse() {
        try {
            avatarPulse?.cancel()
        } catch (_: Exception) {
        }
        avatarPulse = null
    }
    /**
     * Preferences are read before the try block, then every line is hidden and only enabled lines
     * with valid text are shown again.
     */
    private fun updateTimeAndDateInfo() {
        if (!activeRingTheme.isDefaultStyle) {
            hideDefaultThemeDateViews()
            return
        }
        val showGregorianWeekday = RingThemePreferences.getDefaultShowGregorianWeekday(this, activeRingTheme)
        val showLunarGanzhi = RingThemePreferences.getDefaultShowLunarGanzhi(this, activeRingTheme)
        val showHolidayReminder = RingThemePreferences.getDefaultShowHolidayReminder(this, activeRingTheme)

        hideDefaultThemeDateViews()
        try {
            val weekday = ChineseDateUtils.getCurrentWeekday()
            val gregorianDate = ChineseDateUtils.getCurrentGregorianDate()
            val lunarDate = ChineseDateUtils.getCurrentLunarDate()
            val ganzhiDate = ChineseDateUtils.getCurrentGanZhiDateWithAnimal()
            val (holidayText, daysToFestival) = ChineseDateUtils.getNextHolidayCountdownForMain()
            // A countdown is shown only with non-empty text and a day count from 0 up to one below
            // Int.MAX_VALUE.
            val shouldShowFestiveCountdown = holidayText.isNotEmpty() && daysToFestival >= 0 && daysToFestival < Int.MAX_VALUE

            if (showGregorianWeekday) {
                // Removes the "公历" prefix, turns "日" into "号", and writes a weekday such as "周三"
                // as "星期三".
                val formattedDate = gregorianDate.replace("公历", "").replace("日", "号")
                val formattedWeekday = if (weekday.startsWith("星期")) weekday else "星期" + weekday.removePrefix("周")
                ChineseScriptUtil.setStyledText(dateTextView, this, "今天是$formattedDate $formattedWeekday")
                dateTextView.visibility = View.VISIBLE
            }

            if (showLunarGanzhi) {
                // Both failure texts returned by the date helper are filtered out, so an error
                // message is never shown as a date.
                if (lunarDate.isNotEmpty() && lunarDate != "农历信息获取失败") {
                    ChineseScriptUtil.setStyledText(lunarDateTextView, this, lunarDate)
                    lunarDateTextView.visibility = View.VISIBLE
                } else {
                    lunarDateTextView.visibility = View.GONE
                }
                if (ganzhiDate.isNotEmpty() && !ganzhiDate.contains("失败")) {
                    ChineseScriptUtil.setStyledText(ganzhiDateTextView, this, ganzhiDate)
                    ganzhiDateTextView.visibility = View.VISIBLE
                } else {
                    ganzhiDateTextView.visibility = View.GONE
                }
            }

            if (showHolidayReminder) {
                if (shouldShowFestiveCountdown) {
                    ChineseScriptUtil.setStyledText(holidayCountdownTextView, this, holidayText)
                    holidayCountdownTextView.visibility = View.VISIBLE
                    
                    // 同时获取纪念日倒计时
                    val reminderCountdown = getNextReminderCountdown()
                    // With a holiday shown, the next reminder takes the second line.
                    if (reminderCountdown != null) {
                        ChineseScriptUtil.setStyledText(birthdayCountdownTextView, this, reminderCountdown)
                        birthdayCountdownTextView.visibility = View.VISIBLE
                    } else {
                        birthdayCountdownTextView.visibility = View.GONE
                    }
                } else {
                    // 没有节日倒计时时，纪念日倒计时显示在节日区域
                    val reminderCountdown = getNextReminderCountdown()
                    // Without a holiday, the reminder moves up into the holiday line and the
                    // second line stays hidden.
                    if (reminderCountdown != null) {
                        ChineseScriptUtil.setStyledText(holidayCountdownTextView, this, reminderCountdown)
                        holidayCountdownTextView.visibility = View.VISIBLE
                        birthdayCountdownTextView.visibility = View.GONE
                    } else {
                        holidayCountdownTextView.visibility = View.GONE
                        birthdayCountdownTextView.visibility = View.GONE
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure while building the lines hides all five, so no half-filled date block is
            // shown.
            com.renvoro.alarm.utils.LogUtils.e(TAG, "获取日期信息失败", e)
            dateTextView.visibility = View.GONE
            lunarDateTextView.visibility = View.GONE
            ganzhiDateTextView.visibility = View.GONE
            holidayCountdownTextView.visibility = View.GONE
            birthdayCountdownTextView.visibility = View.GONE
        }
    }

    /**
     * Used both to clear before a redraw and to hide all date lines for non-default themes.
     */
    private fun hideDefaultThemeDateViews() {
        dateTextView.visibility = View.GONE
        lunarDateTextView.visibility = View.GONE
        ganzhiDateTextView.visibility = View.GONE
        holidayCountdownTextView.visibility = View.GONE
        birthdayCountdownTextView.visibility = View.GONE
    }
    
    /**
     * 贪睡闹钟
     */
    private fun snoozeAlarm() {
        // In preview it only closes; in a real ring it records the interaction, sends the snooze
        // action and closes even when sending failed.
        if (isPreviewMode) {
            stopAlarmAndFinish()
            return
        }
        // 通过服务执行贪睡：发送统一服务动作（显式Intent）
        try {
            // Only a positive ID is reported; the action intent itself carries no ID.
            if (alarmId > 0) UnifiedAlarmService.markAlarmInteraction(alarmId)
            val serviceIntent = Intent(this, UnifiedAlarmService::class.java)
            serviceIntent.action = "ACTION_ALARM_SNOOZE"
            // From API 26 a service must be started this way when it may have to run in the
            // foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "发送贪睡指令失败", e)
        }
        stopAlarmAndFinish()
    }
    
    /**
     * 关闭闹钟
     */
    private fun dismissAlarm() {
        // Same flow as snoozeAlarm with the dismiss action; the overlay callbacks also land here.
        if (isPreviewMode) {
            stopAlarmAndFinish()
            return
        }
        // 通过服务执行关闭（发送统一服务动作）
        try {
            if (alarmId > 0) UnifiedAlarmService.markAlarmInteraction(alarmId)
            val serviceIntent = Intent(this, UnifiedAlarmService::class.java)
            serviceIntent.action = "ACTION_ALARM_DISMISS"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "发送关闭指令失败", e)
        }
        stopAlarmAndFinish()
    }
    
    /**
     * 停止闹钟并关闭Activity
     * 注意：实际的停止操作由 UnifiedAlarmService 统一管理
     */
    private fun stopAlarmAndFinish() {
        // Only finishes; stopping ring sound is left to UnifiedAlarmService, and preview playback
        // is released in onDestroy.
        finish()
    }
    
    /**
     * Every mode stops its timers, animations and receivers; only a preview also drops the draft
     * and releases its vibration, fade, player, speech and audio focus.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopRealTimeClock()
        stopNoteTextGradientAnimation()
        stopAvatarPulse()
        stopBgDrift()
        handler.removeCallbacks(autoHideRunnable)
        unregisterAutoDismissReceiver()
        unregisterRingThemeUpdatedReceiver()

        if (isPreviewMode) {
            com.renvoro.alarm.utils.RingThemePreviewDraft.clear()
            stopPreviewVibration()
            previewFadeInRunnable?.let { handler.removeCallbacks(it) }
            previewFadeInRunnable = null
            // Stops first if playing, then releases, and nulls the field so later calls find
            // nothing.
            mediaPlayer?.run {
                if (isPlaying) { stop() }
                release()
            }
            mediaPlayer = null
            AlarmTtsHelper.stop()
            // 释放音频焦点
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and up abandons with the same request object; older versions abandon with
                // a null listener.
                audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.abandonAudioFocus(null)
            }
            audioFocusRequest = null
            AlarmTtsHelper.release()
        }
        // 实际响铃模式由 UnifiedAlarmService 管理自身生命周期，这里不需要处理
    }

    /**
     * Reposts itself every 1000 ms until stopRealTimeClock removes it.
     */
    private val clockUpdateRunnable = object : Runnable {
        override fun run() {
            updateRealTimeClock()
            // 每1秒更新一次
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The direct call fills the text at once; the post then updates again and starts the repeating
     * tick.
     */
    private fun startRealTimeClock() {
        updateRealTimeClock() // 立即执行一次
        handler.post(clockUpdateRunnable)
    }

    /**
     * Removes the pending tick, so no further update runs after onDestroy.
     */
    private fun stopRealTimeClock() {
        handler.removeCallbacks(clockUpdateRunnable)
    }


    /**
     * The null check makes a second call a no-op; LocalBroadcastManager only delivers broadcasts
     * sent inside this app process.
     */
    private fun registerAutoDismissReceiver() {
        try {
            if (autoDismissReceiver != null) {
                return // 已经注册过了
            }
            
            autoDismissReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == "ACTION_ALARM_AUTO_DISMISS") {
                        // A missing ID reads as 0, and 0 matches any screen, so an untagged
                        // broadcast closes whichever ring screen is open; ID 42 closes only a
                        // screen whose alarmId is 42.
                        val receivedAlarmId = intent.getLongExtra("ALARM_ID", 0L)
                        // 检查是否是当前闹钟的自动关闭信号
                        if (receivedAlarmId == alarmId || receivedAlarmId == 0L) {
                            com.renvoro.alarm.utils.LogUtils.d(TAG, "收到自动关闭信号，关闭响铃界面")
                            stopAlarmAndFinish()
                        }
                    }
                }
            }
            
            val filter = IntentFilter("ACTION_ALARM_AUTO_DISMISS")
            LocalBroadcastManager.getInstance(this).registerReceiver(autoDismissReceiver!!, filter)
            com.renvoro.alarm.utils.LogUtils.d(TAG, "已注册自动关闭接收器")
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "注册自动关闭接收器失败", e)
        }
    }

    /**
     * Registered only for real rings; a broadcast refreshes this screen only when its theme key
     * equals the current theme's storage key.
     */
    private fun registerRingThemeUpdatedReceiver() {
        try {
            if (ringThemeUpdatedReceiver != null) return
            ringThemeUpdatedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == "com.renvoro.alarm.RING_THEME_UPDATED") {
                        // 仅当更新的是当前响铃主题时即时刷新
                        val updatedKey = intent.getStringExtra("EXTRA_RING_THEME_KEY")
                        // Read when the broadcast arrives, so a theme changed by onNewIntent is
                        // compared correctly.
                        val currentKey = activeRingTheme.storageKey
                        com.renvoro.alarm.utils.LogUtils.d(TAG, "收到主题更新广播 updatedKey=$updatedKey currentKey=$currentKey")
                        if (updatedKey == currentKey) {
                            com.renvoro.alarm.utils.LogUtils.d(TAG, "主题与当前响铃匹配，立即刷新主题样式（来电名称/头像/副标题/背景等）")
                            refreshRingPresentation()
                        } else {
                            com.renvoro.alarm.utils.LogUtils.d(TAG, "主题更新广播与当前响铃主题(${currentKey})不匹配，跳过刷新")
                        }
                    }
                }
            }
            val filter = IntentFilter("com.renvoro.alarm.RING_THEME_UPDATED")
            LocalBroadcastManager.getInstance(this).registerReceiver(ringThemeUpdatedReceiver!!, filter)
            com.renvoro.alarm.utils.LogUtils.d(TAG, "已注册主题更新接收器")
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "注册主题更新接收器失败", e)
        }
    }

    /**
     * The field is cleared after unregistering, so calling this twice is harmless.
     */
    private fun unregisterRingThemeUpdatedReceiver() {
        try {
            ringThemeUpdatedReceiver?.let {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
                ringThemeUpdatedReceiver = null
                com.renvoro.alarm.utils.LogUtils.d(TAG, "已注销主题更新接收器")
            }
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "注销主题更新接收器失败", e)
        }
    }

    /**
     * Same pattern as the theme receiver; onDestroy calls both.
     */
    private fun unregisterAutoDismissReceiver() {
        try {
            autoDismissReceiver?.let {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
                autoDismissReceiver = null
                com.renvoro.alarm.utils.LogUtils.d(TAG, "已注销自动关闭接收器")
            }
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "注销自动关闭接收器失败", e)
        }
    }
    
    /**
     * Shows the current wall-clock time, not the alarm's hour and minute, padding each part to two
     * digits: 7, 5 and 9 become "07:05:09".
     */
    private fun updateRealTimeClock() {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        
        // 格式化时间：时:分:秒
        val hourStr = if (hour < 10) "0$hour" else hour.toString()
        val minuteStr = if (minute < 10) "0$minute" else minute.toString()
        val secondStr = if (second < 10) "0$second" else second.toString()
        
        timeTextView.text = "$hourStr:$minuteStr:$secondStr"
    }

    /**
     * Returning true consumes the power key event in this activity during a real ring; previews
     * pass every key on.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 仅在实际响铃模式拦截电源键（锁屏键），预览模式允许正常处理
        if (!isPreviewMode && keyCode == KeyEvent.KEYCODE_POWER) {
            com.renvoro.alarm.utils.LogUtils.d(TAG, "拦截锁屏键事件")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Speech mode requires type 2 and non-blank text and replaces the ringtone; otherwise the
     * ringtone plays if enabled. Vibration starts in both cases.
     */
    private fun startPreviewRingEffects() {
        // 类型 2 为语音播报
        val isTtsMode = ringtoneTypeValue == 2
        if (isTtsMode && ttsText.isNotBlank()) {
            AlarmTtsHelper.speakLoopingWithSettings(this, ttsText) { ttsAvailable ->
                if (!ttsAvailable) {
                    // The availability callback is not assumed to run on the main thread, so the
                    // toast is posted through runOnUiThread.
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            cs(getString(R.string.tts_engine_unavailable)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            startPreviewVibrationIfNeeded()
            return
        }

        if (previewRingtoneEnabled) {
            playAlarmSound()
        }
        startPreviewVibrationIfNeeded()
    }

    private fun startPreviewVibrationIfNeeded() {
        if (!vibration) return
        // 震动时长按响铃时长（分钟）换算为秒
        val durationSeconds = (ringDuration * 60).coerceAtLeast(1)
        // Example: ringDuration 5 gives 300 seconds; the floor of 1 second only applies if
        // ringDuration were below 1.
        PhoneVibrationHelper.start(this, durationSeconds, "预览")
    }

    private fun stopPreviewVibration() {
        PhoneVibrationHelper.cancel()
    }

    /**
     * Preview-only playback: requests transient audio focus, picks the data source, prepares a new
     * looping player and optionally fades the volume in.
     */
    @Suppress("DEPRECATION")
    private fun playAlarmSound() {
        try {
            // 移除上一次的渐强任务
            previewFadeInRunnable?.let { handler.removeCallbacks(it) }
            // Removes a fade left from an earlier preview so two fade loops never set the volume
            // at once.
            previewFadeInRunnable = null
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Preview uses the media stream and usage, and volumeControlStream lets the volume
            // keys change that stream.
            val streamType = AudioManager.STREAM_MUSIC
            val usage = AudioAttributes.USAGE_MEDIA
            // 预览使用媒体音量通道
            volumeControlStream = streamType
            val focusGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks other audio to lower its volume rather
                // than stop; playback goes ahead even when focus is denied.
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .build()
                val result = audioManager?.requestAudioFocus(audioFocusRequest!!)
                result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            } else {
                val result = @Suppress("DEPRECATION")
                    audioManager?.requestAudioFocus(null, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
            com.renvoro.alarm.utils.LogUtils.d(TAG, "[预览] 请求音频焦点(" + usage + "): " + if (focusGranted) "成功" else "失败")

            // 选择数据源：Uri 或 content/file 路径按类型 1 播放，其余按类型 0（资源路径）播放
            val uriStr = ringtoneUri?.trim().orEmpty()
            val pathStr = ringtonePath.takeIf { it.isNotBlank() } ?: "sound/bgmusic5.mp3"
            val (dataType, dataSource) = when {
                uriStr.isNotEmpty() -> 1 to uriStr
                pathStr.startsWith("content://") || pathStr.startsWith("file://") -> 1 to pathStr
                else -> 0 to pathStr
            }
            
            // 创建MediaPlayer并设置数据源（与Service一致），先释放上一次的预览播放器
            mediaPlayer?.release()
            // The previous preview player is released just above, so only one plays.
            mediaPlayer = MediaPlayer()
            AlarmRingAudioHelper.setRingtoneDataSource(
                this, mediaPlayer!!, dataType, dataSource
            )
            mediaPlayer?.apply {
                AlarmRingAudioHelper.configureMediaPlayer(this)
                isLooping = true
                // 如果启用声音渐强，初始音量设为0，否则设为1
                val initialVolume = if (volumeFadeEnabled) 0f else 1f
                // With fade enabled the player starts silent at 0 and the fade loop raises it;
                // otherwise it starts at full player volume 1.
                setVolume(initialVolume, initialVolume)
                // prepare is synchronous and throws IOException for an unreadable source, which
                // the catch below turns into a toast.
                prepare()
                start()
            }
            
            // 增加音量渐进功能 - 如果启用声音渐强，则音量逐渐增大
            if (volumeFadeEnabled) {
                // Volume equals elapsed time over 20000 ms, clamped to 0..1: after 5000 ms it is
                // 0.25, after 20000 ms it is 1.
                val fadeInDuration = 20000L // 20秒内音量逐渐从0增加到最大
                val startTime = System.currentTimeMillis()
                
                // 创建独立的Runnable，这样可以在销毁时移除它
                previewFadeInRunnable = object : Runnable {
                    override fun run() {
                        val elapsedTime = System.currentTimeMillis() - startTime
                        val progress = (elapsedTime.toFloat() / fadeInDuration).coerceIn(0f, 1f)
                        
                        // 计算当前应该的音量
                        val currentVolume = progress
                        
                        mediaPlayer?.setVolume(currentVolume, currentVolume)
                        
                        // 如果音量还没达到最大值，继续增加
                        if (elapsedTime < fadeInDuration && mediaPlayer?.isPlaying == true) {
                            // Steps every 50 ms and stops once 20 s have passed or the player is
                            // no longer playing.
                            handler.postDelayed(this, 50) // 每50毫秒增加一次音量
                        }
                    }
                }
                
                // 开始音量渐进
                handler.post(previewFadeInRunnable!!)
            }
            
        } catch (e: IOException) {
            // The toast text is converted to the current script like other shown text.
            com.renvoro.alarm.utils.LogUtils.e(TAG, "无法播放铃声", e)
            Toast.makeText(this, cs("无法播放铃声"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 获取下一个纪念日倒计时信息
     */
    private fun getNextReminderCountdown(): String? {
        // Takes the first reminder from the sorted list whose day count is 0 or more; 0 gives "今天是
        // …", 1 gives "明天是 …", other counts give "距离…还有N天". Any failure gives null.
        try {
            val reminders = DateReminderManager.getSortedReminders(this)
            val upcomingReminders = reminders.filter { DateReminderManager.calculateDaysToReminder(it) >= 0 }
            
            if (upcomingReminders.isNotEmpty()) {
                val nextReminder = upcomingReminders.first()
                val daysUntil = DateReminderManager.calculateDaysToReminder(nextReminder)
                
                return when {
                    daysUntil == 0 -> "今天是 ${nextReminder.note}"
                    daysUntil == 1 -> "明天是 ${nextReminder.note}"
                    else -> "距离${nextReminder.note}还有${daysUntil}天"
                }
            }
            return null
        } catch (e: Exception) {
            com.renvoro.alarm.utils.LogUtils.e(TAG, "获取纪念日倒计时失败", e)
            return null
        }
    }


    // 文字渐变动画相关变量
    private var noteTextGradientAnimator: ValueAnimator? = null
    /**
     * The gradient and its matrix are shared between the animator's update listener and
     * stopNoteTextGradientAnimation.
     */
    private var noteTextGradient: LinearGradient? = null
    private var noteTextGradientMatrix: Matrix? = null
    
    /**
     * 启动闹钟备注文字渐变动画
     */
    private fun startNoteTextGradientAnimation() {
        alarmNoteTextView.post {
            try {
                val width = alarmNoteTextView.width
                if (width <= 0) return@post

                // 创建渐变色数组
                val colors = intArrayOf(
                    Color.parseColor("#9C27B0"),  // 紫色
                    Color.parseColor("#2196F3"),  // 蓝色
                    Color.parseColor("#00BCD4"),  // 青色
                    Color.parseColor("#4CAF50"),  // 绿色
                    Color.parseColor("#FFEB3B"),  // 黄色
                    Color.parseColor("#FF5252")   // 红色
                )

                // 创建线性渐变 - 使用MIRROR模式实现无缝循环
                noteTextGradient = LinearGradient(
                    0f, 0f, width.toFloat(), 0f,  // 从左到右的渐变
                    colors, null,
                    android.graphics.Shader.TileMode.MIRROR  // 使用MIRROR实现无缝循环
                )

                // 创建Matrix对象，用于平移动画
                noteTextGradientMatrix = Matrix()

                // 设置渐变着色器
                alarmNoteTextView.paint.shader = noteTextGradient

                // 取消之前的动画
                noteTextGradientAnimator?.cancel()

                // 创建渐变动画 - 持续平移渐变
                noteTextGradientAnimator = ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                    duration = 5000L // 5秒完成一次循环
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    repeatMode = ValueAnimator.RESTART

                    addUpdateListener { animation ->
                        val translateX = animation.animatedValue as Float
                        // 使用Matrix平移渐变，实现动画效果
                        noteTextGradientMatrix?.setTranslate(translateX, 0f)
                        noteTextGradient?.setLocalMatrix(noteTextGradientMatrix)
                        alarmNoteTextView.invalidate()
                    }
                }

                noteTextGradientAnimator?.start()
            } catch (e: Exception) {
                // 忽略错误
            }
        }
    }
    
    /**
     * 停止闹钟备注文字渐变动画
     */
    private fun stopNoteTextGradientAnimation() {
        // Clearing the paint shader makes the note text draw with its plain color again; called
        // from hideAlarmNoteLayout and onDestroy.
        noteTextGradientAnimator?.cancel()
        noteTextGradientAnimator = null
        alarmNoteTextView.paint.shader = null
    }
    
}
