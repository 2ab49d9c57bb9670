/*
 * Hosts the form for creating an alarm, or editing the one whose id arrives as the "alarm_id"
 * extra; any id above 0 switches to edit mode. The private fields (time, repeat mode, ringtone
 * choice, theme) are the working state. initViews pushes them into the widgets, setupListeners
 * writes widget changes back, and loadAlarmData later overwrites both from the repository. Repeat
 * handling covers weekday, specific-date, monthly and yearly modes, kept in step by
 * handleRepeatChecked and summarised by updateAlarmPeriodValueText. Saving validates the title and
 * dates, rejects duplicates for new alarms, stores and schedules the Alarm, asks
 * UnifiedAlarmService to refresh, then finishes.
 */
package com.renvoro.alarm.ui.alarm

import androidx.appcompat.app.AppCompatActivity
import android.animation.ValueAnimator
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.StatusBarInsets
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar
import javax.inject.Inject
import kotlinx.coroutines.Job
import android.widget.FrameLayout
import android.widget.ImageView
import com.renvoro.alarm.ui.dialog.AlarmSettingsHelpDialog
import com.renvoro.alarm.ui.dialog.DatePickers
import android.widget.CheckBox
import android.widget.CompoundButton
import com.renvoro.alarm.utils.ChineseDateUtils
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.Window
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.utils.RingThemePreferences
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import android.os.Build
import com.renvoro.alarm.data.AlarmRingtoneCatalog
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.ui.main.AlarmFragment
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.ButtonClickChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.renvoro.alarm.utils.AlarmTtsHelper
import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.WindowManager
import androidx.core.widget.addTextChangedListener
import com.renvoro.alarm.utils.DeviceAudioEntry

@AndroidEntryPoint(AppCompatActivity::class)
class AlarmAddActivity : com.renvoro.alarm.ui.alarm.Hilt_AlarmAddActivity() {
    /**
     * Used for the edit-mode lookup, the duplicate check before inserting, and the final insert or
     * update.
     */
    @Inject lateinit var alarmRepository: AlarmRepository

    // UI组件
    private lateinit var titleInputLayout: TextInputLayout
    private lateinit var titleEditText: TextInputEditText
    private lateinit var timeTextView: TextView
    private lateinit var snoozeSlider: SeekBar
    private lateinit var snoozeValueTextView: TextView
    private lateinit var ringDurationSlider: SeekBar
    private lateinit var ringDurationValueTextView: TextView
    private lateinit var vibrationSwitch: Switch
    private lateinit var btnSaveAlarm: View
    private lateinit var alarmAddTitleText: TextView
    private lateinit var alarmPeriodValueTextView: TextView
    private lateinit var ringtoneEnabledSwitch: Switch
    private lateinit var textAlarmRingtoneSummary: TextView
    private lateinit var alarmRingtoneOptionSystem: View
    private lateinit var alarmRingtoneOptionLocal: View
    private lateinit var alarmRingtoneOptionDefault: View
    private lateinit var alarmRingtoneOptionTts: View
    private lateinit var alarmRingtoneTtsTitle: TextView
    private lateinit var alarmRingtoneTtsHotBadge: View
    private lateinit var timeRowContainer: LinearLayout
    private lateinit var volumeFadeRow: LinearLayout
    private lateinit var volumeFadeDividerAbove: View
    private lateinit var volumeFadeSwitch: Switch
    private lateinit var ringThemeRowContainer: LinearLayout
    private lateinit var ringThemeSummaryTextView: TextView

    private lateinit var btnPreviewRing: View
    /**
     * Holds the ringtone choices that include TTS; updateAlarmRingtonePickVisibility shows it only
     * while the theme is a default style and ringtone playback is enabled.
     */
    private lateinit var layoutAlarmRingtonePickGroup: View

    /**
     * This is the UI choice, separate from the stored RingtoneType. DEFAULT, SYSTEM and TTS are
     * all stored as RingtoneType.SYSTEM; TTS takes precedence over ringtoneType when choosing
     * path, name and source code.
     */
    private enum class AlarmRingtoneSelection { DEFAULT, SYSTEM, LOCAL, TTS }

    /** 闹铃铃声栏：默认 / 系统 / 本地 / TTS（仅系统默认风格；其它主题忽略 TTS） */
    private var alarmRingtoneSelection: AlarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT

    /**
     * Keeps the layout's original hint so configureTitleHintBehavior can restore it after blanking
     * the hint while the empty field has focus.
     */
    private var titleHintPlaceholder: CharSequence? = null
    /**
     * The gradient, its matrix and its animator are created together by startTtsTitleGradient and
     * cleared together by stopTtsTitleGradient; all three are null while the TTS option is hidden.
     */
    private var ttsTitleGradient: LinearGradient? = null
    private var ttsTitleGradientMatrix: Matrix? = null
    private var ttsTitleGradientAnimator: ValueAnimator? = null

    /**
     * Set just before the permission request is launched, so a permission result only opens the
     * local picker when this activity asked for it; the callback clears it first so a result is
     * acted on once.
     */
    private var awaitingLocalPickerPermission: Boolean = false

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED; a denial shows a toast instead of opening the picker.
     */
    private val requestAudioPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!awaitingLocalPickerPermission) return@registerForActivityResult
            awaitingLocalPickerPermission = false
            if (granted) {
                openLocalRingtonePicker()
            } else {
                Toast.makeText(
                    this@AlarmAddActivity,
                    convertChineseScript("需要读取音频权限才能访问本地铃声"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    /**
     * Below Android 13 the local ringtone button uses this system document picker; a cancelled
     * pick returns a null uri and is ignored.
     */
    private val openDocumentAudioLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) applyPickedAlarmAudio(uri)
        }
    private lateinit var btnSelectMonthlyDay: MaterialButton
    private lateinit var btnSelectYearlyDate: MaterialButton
    private lateinit var specificDateRadio: RadioButton
    private lateinit var monthlyRadio: RadioButton
    private lateinit var yearlyRadio: RadioButton
    /**
     * Receives one inflated item_specific_date row per entry of selectedSpecificDates, rebuilt
     * from scratch by refreshSpecificDatesUi.
     */
    private lateinit var specificDatesChipContainer: ViewGroup
    private lateinit var tvNoSpecificDate: TextView
    private lateinit var btnAddSpecificDate: View
    private lateinit var specificDatesContainer: View
    private lateinit var monthlyContainer: View
    private lateinit var yearlyContainer: View

    // 数据变量
    private var alarmId: Long = 0
    /**
     * Derived once in onCreate from alarmId > 0. It picks the header text, skips the duplicate
     * check, and chooses update over insert when saving.
     */
    private var isEditMode: Boolean = false
    /**
     * 24-hour clock values. For new alarms onCreate replaces them with the current time plus two
     * minutes, so 7:00 only shows in edit mode until loading finishes.
     */
    private var hour = 7
    private var minute = 0
    /**
     * Only the loaded title is stored here; the text saved comes from validateTitle reading the
     * input field.
     */
    private var title = ""
    /**
     * One entry per weekday, index 0 is Monday through index 6 for Sunday, matching the checkbox
     * order in setupCustomWeekdaysSelection and getRepeatDaysFromSelection; all false means no
     * weekly repeat is selected. The custom weekdays default turns on indices 0 to 4.
     */
    private var repeatDays = booleanArrayOf(false, false, false, false, false, false, false)
    /**
     * Minutes. The SeekBar is zero-based while the value starts at 1, so progress 4 means 5
     * minutes and every write goes through progress = value - 1.
     */
    private var snoozeDuration = 5
    /**
     * Minutes, with the same progress = value - 1 mapping as snoozeDuration.
     */
    private var ringDuration = 5
    private var vibration = false
    private var volumeFadeEnabled = false
    /**
     * Besides the theme key, its isDefaultStyle flag decides whether the ringtone and TTS choices
     * apply and whether the theme's own ringtone preference is cleared on save.
     */
    private var selectedRingTheme: RingTheme = RingTheme.DEFAULT_TWO
    /**
     * SYSTEM means ringtonePath holds an asset path; CUSTOM means customRingtonePath holds a
     * content URI string. The TTS choice also sets SYSTEM with a blank path.
     */
    private var ringtoneType = RingtoneType.SYSTEM
    /**
     * Asset-relative path used while ringtoneType is SYSTEM. It is set to empty when TTS is chosen
     * and to DEFAULT_ALARM_RINGTONE_RELATIVE_PATH by the default option.
     */
    private var ringtonePath = "sound/bgmusic5.mp3"
    /**
     * String form of the picked content Uri; it is non-null only after a local file passed the
     * duration check or a CUSTOM alarm was loaded.
     */
    private var customRingtonePath: String? = null
    private var customRingtoneName: String? = null
    /** Path and name of the loaded alarm's ringtone; the name stands while the path is unchanged. */
    private var loadedRingtone: Pair<String, String>? = null
    /**
     * Non-null while the local ringtone list is loading. Both requestLocalRingtonePicker and
     * openLocalRingtonePicker test isActive to drop repeated taps, and the job clears it in its
     * finally block.
     */
    private var localPickerJob: Job? = null
    /**
     * Text spoken when the TTS choice is active. It is filled with the tts_default_text resource
     * when TTS is picked while blank, and emptied by the default option.
     */
    private var ttsText = ""
    /** 闹铃是否启用 */
    private var isEnabled = true
    /**
     * Mirrors ringtoneEnabledSwitch. When false, the fade row and the TTS group are hidden and
     * previews pass no ringtone path or uri.
     */
    private var ringtoneEnabled = true
    /** 是否为重复闹钟 */
    private var isRepeat: Boolean = false

    // 闹钟周期选项展开/收起状态
    private var isAlarmPeriodExpanded = false
    /**
     * Re-entrancy guard: while true, the weekday and select-all checkbox listeners return at once,
     * so programmatic isChecked changes do not echo back into repeatDays.
     */
    private var isUpdatingWeekdayChecks = false

    // 重复模式 0=每周, 1=指定日期, 2=每月某天, 3=每年某日
    private var currentRepeatMode = Alarm.REPEAT_MODE_WEEKDAY
    // 指定日期列表
    private val selectedSpecificDates = mutableListOf<String>()
    
    // 日历类型：0=公历, 1=农历（用于每月某天和每年某日）
    private var currentCalendarType = Alarm.CALENDAR_SOLAR

    /**
     * 0 means unset. The pickers and the repeat handler treat values of 0 or less that way.
     * The yearly date counts as set only when both month and day are positive.
     */
    internal var monthlyDay = 0
    internal var yearlyMonth = 0
    internal var yearlyDay = 0

    /**
     * The pick callbacks here are curried: each takes the activity and returns the listener handed
     * to DatePickers, so the companion keeps no activity reference between calls.
     */
    companion object {
        /**
         * Matches the ringtoneType code 2 that doSaveAlarm writes for TTS and that loadAlarmData
         * checks when restoring the selection.
         */
        const val RINGTONE_TYPE_TTS = 2
        /** TTS 正文上限 */
        const val TTS_TEXT_MAX_LENGTH = 1000
        /**
         * Compared against currentRepeatMode alongside Alarm.REPEAT_MODE_WEEKDAY; the comment on
         * currentRepeatMode gives 1, 2 and 3 for these modes, matching the values here.
         */
        const val REPEAT_MODE_SPECIFIC_DAYS = 1
        const val REPEAT_MODE_MONTHLY = 2
        const val REPEAT_MODE_YEARLY = 3
        /**
         * Switches formatSpecificDate to lunar month and day names and the period summary to "阴历".
         */
        const val CALENDAR_TYPE_LUNAR = 1
        /**
         * Path the default ringtone option writes to ringtonePath.
         * syncAlarmRingtoneSelectionFromFields compares against it to tell DEFAULT apart from any
         * other built-in choice.
         */
        private const val DEFAULT_ALARM_RINGTONE_RELATIVE_PATH = AlarmRingtoneCatalog.DEFAULT_ASSET_PATH

        // Adds the picked date to the specific dates unless its month and day are already there
        private val solarDatePickCallback = { activity: AlarmAddActivity ->
            { year: Int, month: Int, day: Int ->
                activity.addSpecificDate(year, month, day)
            }
        }

        /**
         * Applies one repeat radio choice: it hides the containers of the other modes, sets
         * currentRepeatMode and the matching data, shows this mode's container only while the
         * period list is expanded, then refreshes the summary. An id matching no branch only
         * refreshes the summary.
         */
        private fun handleRepeatChecked(customWeekdaysContainer: FrameLayout, activity: AlarmAddActivity, checkedId: Int) {
            if (checkedId == R.id.dailyRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.specificDatesContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                activity.currentRepeatMode = Alarm.REPEAT_MODE_WEEKDAY
                // Daily stays in weekday mode with all seven days on, so the summary reads "每天"
                // and the saved repeat flag is true.
                for (i in activity.repeatDays.indices) activity.repeatDays[i] = true
                activity.isRepeat = true
            } else if (checkedId == R.id.monthlyRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.specificDatesContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                activity.currentRepeatMode = REPEAT_MODE_MONTHLY
                activity.isRepeat = true
                // A monthly alarm starts on day 1 when no day was chosen yet. A day picked
                // earlier, or loaded from the alarm, is kept.
                if (activity.monthlyDay <= 0) {
                    activity.monthlyDay = 1
                }
                // 只有当闹钟周期列表展开时，才显示日期选择按钮
                activity.monthlyContainer.visibility = if (activity.isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                activity.updateMonthlyButtonText()
            } else if (checkedId == R.id.yearlyRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.specificDatesContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.currentRepeatMode = REPEAT_MODE_YEARLY
                activity.isRepeat = true
                // Both parts must be positive; otherwise the date is reset to day 1 of the current
                // month. For example, today in October gives MONTH 9, so yearlyMonth becomes 10.
                if (activity.yearlyMonth <= 0 || activity.yearlyDay <= 0) {
                    // 默认使用当前月份的第一天
                    val today = Calendar.getInstance()
                    activity.yearlyMonth = today.get(Calendar.MONTH) + 1 // Calendar.MONTH 是 0-11，需要转换为 1-12
                    activity.yearlyDay = 1
                }
                // 只有当闹钟周期列表展开时，才显示日期选择按钮
                activity.yearlyContainer.visibility = if (activity.isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                activity.updateYearlyButtonText()
            } else if (checkedId == R.id.onceRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.specificDatesContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                activity.currentRepeatMode = Alarm.REPEAT_MODE_WEEKDAY
                // "Once" is weekday mode with every day cleared; updateAlarmPeriodValueText then
                // shows "只响一次" and save stores isRepeat false.
                for (i in activity.repeatDays.indices) activity.repeatDays[i] = false
                activity.isRepeat = false
            } else if (checkedId == R.id.customWeekdaysRadio) {
                activity.currentRepeatMode = Alarm.REPEAT_MODE_WEEKDAY
                activity.specificDatesContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                // 只有当闹钟周期列表展开时，才显示每周重复选项
                customWeekdaysContainer.visibility = if (activity.isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                // When switching from once or from a cleared set, Monday to Friday (indices 0 to
                // 4) are preselected. An existing partial selection is left as it was.
                val noneSelected = activity.repeatDays.none { it }
                if (noneSelected) {
                    for (i in 0..4) activity.repeatDays[i] = true
                }
                // Rebinds the checkboxes to the possibly changed repeatDays and reinstalls their
                // listeners.
                activity.setupCustomWeekdaysSelection()
            } else if (checkedId == R.id.specificDateRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                activity.currentRepeatMode = REPEAT_MODE_SPECIFIC_DAYS
                // 只有当闹钟周期列表展开时，才显示特定日期选择按钮
                activity.specificDatesContainer.visibility = if (activity.isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                // Rebuilds the date rows, which also shows the empty-state text when no date has
                // been added yet.
                activity.refreshSpecificDatesUi()
            }
            activity.updateAlarmPeriodValueText()
        }

        /**
         * Stores the chosen day, then refreshes both the button label and the period summary so
         * they agree.
         */
        private val monthlyDayPickCallback = { activity: AlarmAddActivity ->
            { day: Int ->
                activity.monthlyDay = day
                activity.updateMonthlyButtonText()
                activity.updateAlarmPeriodValueText()
            }
        }

        /**
         * Month and day are stored as picked. The yearly mode counts as set only when both are
         * positive.
         */
        private val yearlyDatePickCallback = { activity: AlarmAddActivity ->
            { month: Int, day: Int ->
                activity.yearlyMonth = month
                activity.yearlyDay = day
                activity.updateYearlyButtonText()
                activity.updateAlarmPeriodValueText()
            }
        }
    }

    /**
     * Stored as code 0 for SYSTEM and 1 for CUSTOM; TTS is a separate code 2 chosen from
     * alarmRingtoneSelection.
     */
    enum class RingtoneType { SYSTEM, CUSTOM }

    /**
     * Every user-facing literal goes through this, so text follows the app's chosen Chinese script
     * setting; ChineseScriptUtil does the actual conversion.
     */
    private fun convertChineseScript(text: String): String =
        ChineseScriptUtil.convertText(this, text)

    /**
     * Shorthand for convertChineseScript, used by nearly every label, toast and summary in the
     * class.
     */
    fun cs(text: String): String = convertChineseScript(text)

    /**
     * Restyles the whole view tree for the current script setting, then rebuilds the texts set in
     * code, since those were converted when assigned and would otherwise keep the old script.
     * Styling failures are ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            ChineseScriptUtil.applyStyleChange(window.decorView, this)
        } catch (_: Exception) {}
        refreshLocalizedDynamicText()
    }

    /**
     * Recomputes every label whose text is built at runtime. Any exception is swallowed so a
     * refresh can never stop the screen from resuming.
     */
    private fun refreshLocalizedDynamicText() {
        try {
            alarmAddTitleText.text = convertChineseScript(if (isEditMode) "修改闹钟" else "新建闹钟")
            updateTimeDisplay()
            updateSnoozeValueText()
            updateRingDurationValueText()
            updateAlarmPeriodValueText()
            updateRingThemeEditorUi()
            updateAlarmRingtoneSummary()
        } catch (_: Exception) {}
    }

    /**
     * Order matters: the new-alarm default time must be set before initViews renders it, listeners
     * must exist before loading changes widgets, and loading runs last because it writes into
     * views that initViews bound.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_alarm_add)
        // 15dp converted to pixels, for example 45 px at density 3, used as the extra top padding
        // the header keeps above the status bar inset.
        val titlePadPx = (15 * resources.displayMetrics.density).toInt()
        findViewById<View>(R.id.alarmAddTitleHeader)?.let {
            StatusBarInsets.applyTopPadding(it, titlePadPx)
        }
        
        // 获取传入的闹钟ID
        alarmId = intent.getLongExtra("alarm_id", 0)
        // Ids of 0 or less, including a missing extra read as the default 0, mean a new alarm.
        isEditMode = alarmId > 0
        
        // 设置默认时间为当前时间+2分钟
        if (!isEditMode) {
            // Calendar.add rolls over hours and days, so 23:59 becomes 00:01 rather than an
            // invalid 24:01.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.MINUTE, 2) // 添加2分钟
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
        }
        
        // initViews reads the field defaults into widgets and must run before setupListeners,
        // which wires the same widgets.
        initViews()
        setupListeners()
        // Must follow setContentView, since it finds layoutBottomActions in the inflated layout.
        setupBottomInsets()

        // 如果是编辑模式，加载闹钟数据
        if (isEditMode) {
            // Runs asynchronously; the form first shows the defaults and then is overwritten when
            // the stored alarm arrives.
            loadAlarmData()
        }

        LogUtils.d("AlarmAddActivity", "onCreate完成，模式: ${if (isEditMode) "编辑" else "新建"}, ID: $alarmId")
    }

    /**
     * On every touch-down, if an EditText has focus and the touch falls outside its on-screen
     * bounds, focus and the keyboard are dropped. The event is then passed on unchanged, so the
     * tapped view still receives it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 检测触摸事件，判断是否点击在 EditText 之外
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                // getGlobalVisibleRect fills screen-relative bounds, which match the rawX/rawY
                // screen coordinates of the event.
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    // 点击在 EditText 之外，清除焦点并关闭键盘
                    view.clearFocus()
                    // Leaving the title field also removes any validation error shown under it.
                    if (view == titleEditText) {
                        // 清除焦点时清除错误提示
                        titleInputLayout.error = null
                    }
                    hideKeyboard(view)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 隐藏软键盘
     */
    private fun hideKeyboard(view: View) {
        // A safe cast, so a missing input service simply leaves the keyboard as it is.
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Binds every view field, wires the ringtone option taps, and pushes the current field values
     * into the widgets. Views must be bound here before any update* helper runs, since those read
     * the lateinit fields.
     */
    private fun initViews() {
        timeTextView = findViewById(R.id.timeTextView)

        timeRowContainer = findViewById(R.id.timeRowContainer)

        titleEditText = findViewById(R.id.titleEditText)
        titleInputLayout = findViewById(R.id.titleInputLayout)
        alarmAddTitleText = findViewById(R.id.alarmAddTitleText)

        snoozeSlider = findViewById(R.id.snoozeSlider)
        snoozeValueTextView = findViewById(R.id.snoozeValueTextView)

        ringDurationSlider = findViewById(R.id.ringDurationSlider)
        ringDurationValueTextView = findViewById(R.id.ringDurationValueTextView)

        btnSaveAlarm = findViewById(R.id.btnSaveAlarm)

        btnPreviewRing = findViewById(R.id.btnPreviewRing)
        vibrationSwitch = findViewById(R.id.vibrationSwitch)
        ringThemeRowContainer = findViewById(R.id.ringThemeRowContainer)
        ringThemeSummaryTextView = findViewById(R.id.ringThemeSummaryTextView)
        ringtoneEnabledSwitch = findViewById(R.id.ringtoneEnabledSwitch)

        volumeFadeSwitch = findViewById(R.id.volumeFadeSwitch)
        volumeFadeRow = findViewById(R.id.volumeFadeRow)
        volumeFadeDividerAbove = findViewById(R.id.volumeFadeDividerAbove)

        alarmPeriodValueTextView = findViewById(R.id.alarmPeriodValueTextView)

        specificDateRadio = findViewById(R.id.specificDateRadio)
        specificDatesContainer = findViewById(R.id.specificDatesContainer)
        specificDatesChipContainer = findViewById(R.id.specificDatesChipContainer)
        tvNoSpecificDate = findViewById(R.id.tvNoSpecificDate)
        btnAddSpecificDate = findViewById(R.id.btnAddSpecificDate)

        monthlyRadio = findViewById(R.id.monthlyRadio)
        yearlyRadio = findViewById(R.id.yearlyRadio)

        monthlyContainer = findViewById(R.id.monthlyContainer)
        yearlyContainer = findViewById(R.id.yearlyContainer)

        btnSelectMonthlyDay = findViewById(R.id.btnSelectMonthlyDay)

        btnSelectYearlyDate = findViewById(R.id.btnSelectYearlyDate)

        layoutAlarmRingtonePickGroup = findViewById(R.id.layoutAlarmRingtonePickGroup)
        textAlarmRingtoneSummary = findViewById(R.id.textAlarmRingtoneSummary)
        alarmRingtoneOptionSystem = findViewById(R.id.alarm_ringtone_option_system)
        alarmRingtoneOptionLocal = findViewById(R.id.alarm_ringtone_option_local)
        alarmRingtoneOptionDefault = findViewById(R.id.alarm_ringtone_option_default)
        alarmRingtoneOptionTts = findViewById(R.id.alarm_ringtone_option_tts)
        alarmRingtoneTtsHotBadge = findViewById(R.id.alarm_ringtone_tts_hot_badge)
        alarmRingtoneTtsTitle = findViewById(R.id.alarm_ringtone_tts_title)

        // Wires the ringtone options first, because the later updates of theme and ringtone UI
        // assume the option views exist.
        setupAlarmRingtonePickUi()

        alarmAddTitleText.text = cs(
            if (isEditMode) "修改闹钟" else "新建闹钟"
        )

        // Renders the default or new-alarm time; edit mode renders again once loading finishes.
        updateTimeDisplay()

        // Title is still empty here for both modes; loadAlarmData fills the field later for edits.
        titleEditText.setText(title)
        configureTitleHintBehavior()

        // 用户一旦开始输入，就隐藏错误提示
        titleEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                titleInputLayout.error = null
            }

            // 下面两个方法必须实现，即使不用
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // These are set before setupListeners attaches the change listeners, so the initial values
        // do not go through them.
        vibrationSwitch.isChecked = vibration
        ringtoneEnabledSwitch.isChecked = ringtoneEnabled
        volumeFadeSwitch.isChecked = volumeFadeEnabled

        // Hides the fade row at once if ringtones start disabled.
        updateVolumeFadeRowVisibility()

        // Checks the radio matching currentRepeatMode and repeatDays; with the defaults (weekday
        // mode, all days false) this selects "once".
        setupRepeatTypeSelection()
        updateAlarmPeriodValueText()

        // 滑块进度 = 时长 - 1
        snoozeSlider.progress = snoozeDuration - 1
        updateSnoozeValueText()

        // Same zero-based mapping as the snooze slider: 5 minutes becomes progress 4.
        ringDurationSlider.progress = ringDuration - 1
        updateRingDurationValueText()
        updateRingThemeEditorUi()
        // Derives the ringtone choice from ringtoneType and ringtonePath and marks the matching
        // option before the summary text is built.
        syncAlarmRingtoneSelectionFromFields()
        updateAlarmRingtoneSummary()

    }

    /**
     * Attaches every interactive handler. Several closures capture views found once here, so they
     * must exist in the layout when this runs.
     */
    private fun setupListeners() {
        timeRowContainer.setOnClickListener {
            showTimePicker()
        }
        
        ringThemeRowContainer.setOnClickListener {
            showRingThemePickDialog()
        }
        
        // 闹钟周期选项展开/收起
        val alarmPeriodHeader = findViewById<LinearLayout>(R.id.alarmPeriodHeader)
        val alarmPeriodArrow = findViewById<ImageView>(R.id.alarmPeriodArrow)
        val alarmPeriodOptionsContainer = findViewById<LinearLayout>(R.id.alarmPeriodOptionsContainer)
        val customWeekdaysContainer = findViewById<FrameLayout>(R.id.customWeekdaysContainer)
        val customWeekdaysRadioButton = findViewById<RadioButton>(R.id.customWeekdaysRadio)
        
        // Toggles the period list. When expanding, only the container of the checked mode is
        // shown; when collapsing, all four mode containers are hidden whatever is checked.
        alarmPeriodHeader.setOnClickListener {
            isAlarmPeriodExpanded = !isAlarmPeriodExpanded
            alarmPeriodOptionsContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
            
            // 展开/收起时，同步显示/隐藏容器
            if (isAlarmPeriodExpanded) {
                // 展开时，如果当前选中的是特定模式，显示对应的容器
                if (customWeekdaysRadioButton.isChecked) {
                    customWeekdaysContainer.visibility = View.VISIBLE
                }
                if (specificDateRadio.isChecked) {
                    specificDatesContainer.visibility = View.VISIBLE
                }
                if (monthlyRadio.isChecked) {
                    monthlyContainer.visibility = View.VISIBLE
                }
                if (yearlyRadio.isChecked) {
                    yearlyContainer.visibility = View.VISIBLE
                }
            } else {
                // 收起时，隐藏所有模式容器
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = View.GONE
                monthlyContainer.visibility = View.GONE
                yearlyContainer.visibility = View.GONE
            }
            
            // 旋转箭头
            val rotation = if (isAlarmPeriodExpanded) 180f else 0f
            // Turns the arrow half a turn for expanded and back to 0 for collapsed, over 300 ms.
            alarmPeriodArrow.animate().rotation(rotation).setDuration(300).start()
        }
        // The six repeat radios are handled as one exclusive group by hand: checking one unchecks
        // the rest inside setupListenersRepeatRadioChanged.
        val allRepeatRadios = listOf(
            findViewById<RadioButton>(R.id.dailyRadio),
            findViewById<RadioButton>(R.id.monthlyRadio),
            findViewById<RadioButton>(R.id.yearlyRadio),
            findViewById<RadioButton>(R.id.onceRadio),
            findViewById<RadioButton>(R.id.customWeekdaysRadio),
            findViewById<RadioButton>(R.id.specificDateRadio)
        )
        // Each listener forwards to the same handler, which ignores unchecked events, so clearing
        // the other radios does not re-run mode handling.
        for (radio in allRepeatRadios) {
            radio.setOnCheckedChangeListener { buttonView, isChecked ->
                setupListenersRepeatRadioChanged(allRepeatRadios, customWeekdaysContainer, this, buttonView, isChecked)
            }
        }
        btnAddSpecificDate.setOnClickListener {
            // Opens the solar picker with no preset year, month or day; the chosen date goes to
            // addSpecificDate, which rejects month-day duplicates.
            DatePickers.showSolarDatePicker(this, null, null, null, solarDatePickCallback(this))
        }
        btnSelectMonthlyDay.setOnClickListener {
            // Passes the current day as preset only when one is set; 0 is sent as null so the
            // picker uses its own default.
            DatePickers.showMonthlyDayPicker(
                this,
                if (monthlyDay > 0) monthlyDay else null,
                monthlyDayPickCallback(this)
            )
        }
        btnSelectYearlyDate.setOnClickListener {
            DatePickers.showYearlyDatePicker(
                this,
                if (yearlyMonth > 0) yearlyMonth else null,
                if (yearlyDay > 0) yearlyDay else null,
                yearlyDatePickCallback(this)
            )
        }
        // Fires for user drags and for programmatic progress changes alike, so loadAlarmData's
        // progress writes also pass back through here with the same value.
        snoozeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Turns the zero-based progress back into minutes: progress 0 gives 1 minute.
                snoozeDuration = progress + 1
                updateSnoozeValueText()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        ringDurationSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                ringDuration = progress + 1
                updateRingDurationValueText()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The switch listeners only mirror state into fields; nothing is saved until the save
        // button is used.
        vibrationSwitch.setOnCheckedChangeListener { _, isChecked ->
            vibration = isChecked
        }
        // Turning ringtones off hides both the fade row and the TTS group, since they depend on
        // playback.
        ringtoneEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            ringtoneEnabled = isChecked
            updateVolumeFadeRowVisibility()
            updateAlarmRingtonePickVisibility()
        }
        volumeFadeSwitch.setOnCheckedChangeListener { _, isChecked ->
            volumeFadeEnabled = isChecked
        }

        // Leaves without saving; field changes are discarded with the activity.
        findViewById<View>(R.id.alarmAddBackButton).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.alarmAddHelpIcon).setOnClickListener {
            try {
                AlarmSettingsHelpDialog(this).show()
            } catch (e: Exception) {
                LogUtils.e("AlarmAddActivity", "打开设置项说明弹窗失败", e)
                Toast.makeText(this, cs("无法打开说明弹窗"), Toast.LENGTH_SHORT).show()
            }
        }
        btnSaveAlarm.setOnClickListener {
            saveAlarm()
        }
        btnPreviewRing.setOnClickListener {
            previewAlarm()
        }
    }

    /**
     * Radio check listener body: on a check, every other radio in the list is unchecked by
     * identity, then handleRepeatChecked applies the mode for the checked id. Uncheck events do
     * nothing.
     */
    private fun setupListenersRepeatRadioChanged(
        allRepeatRadios: List<RadioButton?>,
        customWeekdaysContainer: FrameLayout,
        activity: AlarmAddActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        if (isChecked) {
            // 取消其他选中
            for (rb in allRepeatRadios) {
                // Unchecking calls back into this method with isChecked false, which returns at
                // once, so no recursion follows.
                if (rb !== buttonView) rb!!.isChecked = false
            }
            // The button id picks the branch in handleRepeatChecked, for example R.id.monthlyRadio
            // sets monthly mode.
            handleRepeatChecked(customWeekdaysContainer, activity, buttonView!!.id)
        }
    }

    /**
     * Maps the stored repeat state onto the radios. Checking a radio fires its listener, so
     * handleRepeatChecked also runs and may fill defaults such as monthly day 1.
     */
    private fun setupRepeatTypeSelection() {
        val dailyRadio = findViewById<RadioButton>(R.id.dailyRadio)
        val onceRadio = findViewById<RadioButton>(R.id.onceRadio)
        val customWeekdaysRadio = findViewById<RadioButton>(R.id.customWeekdaysRadio)
        val customWeekdaysContainer = findViewById<FrameLayout>(R.id.customWeekdaysContainer)

        // 初始化具体星期选择器
        setupCustomWeekdaysSelection()
        
        // Specific, monthly and yearly modes map directly. In weekday mode the days decide: none
        // set means once, all set means daily, anything else means custom weekdays.
        when (currentRepeatMode) {
            REPEAT_MODE_SPECIFIC_DAYS -> {
                specificDateRadio.isChecked = true
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                refreshSpecificDatesUi()
            }

            REPEAT_MODE_MONTHLY -> {
                monthlyRadio.isChecked = true
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = View.GONE
                yearlyContainer.visibility = View.GONE
                monthlyContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                updateMonthlyButtonText()
            }

            REPEAT_MODE_YEARLY -> {
                yearlyRadio.isChecked = true
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = View.GONE
                monthlyContainer.visibility = View.GONE
                yearlyContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                updateYearlyButtonText()
            }

            else -> {
                // For example Monday to Friday only leads to the custom weekdays radio, while all
                // seven lead to daily.
                if (repeatDays.none { it }) {
                    onceRadio.isChecked = true
                    customWeekdaysContainer.visibility = View.GONE
                } else if (repeatDays.all { it }) {
                    dailyRadio.isChecked = true
                    customWeekdaysContainer.visibility = View.GONE
                } else {
                    customWeekdaysRadio.isChecked = true
                    customWeekdaysContainer.visibility =
                        if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Rebuilds the date list from selectedSpecificDates every time, so add and delete only change
     * the list and call this.
     */
    private fun refreshSpecificDatesUi() {
        // All old rows are removed first, so no row is shown twice after a rebuild.
        specificDatesChipContainer.removeAllViews()
        if (selectedSpecificDates.isEmpty()) {
            tvNoSpecificDate.visibility = View.VISIBLE
            specificDatesChipContainer.visibility = View.GONE
        } else {
            tvNoSpecificDate.visibility = View.GONE
            specificDatesChipContainer.visibility = View.VISIBLE
            // 8dp in pixels, for example 24 px at density 3, used as the gap under each row.
            val dp8 = (resources.displayMetrics.density * 8).toInt()
            for (entry in selectedSpecificDates) {
                val row = layoutInflater.inflate(R.layout.item_specific_date, specificDatesChipContainer, false)
                row.findViewById<TextView>(R.id.tvDate)?.text = formatSpecificDate(entry)
                // Deleting removes that exact entry string, redraws the list and updates the count
                // shown in the period summary.
                row.findViewById<View?>(R.id.btnDelete)?.setOnClickListener {
                    selectedSpecificDates.remove(entry)
                    refreshSpecificDatesUi()
                    updateAlarmPeriodValueText()
                }
                // Explicit LinearLayout params carry the bottom margin; they assume the chip
                // container lays out like a LinearLayout.
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.bottomMargin = dp8
                row.layoutParams = lp
                specificDatesChipContainer.addView(row)
            }
        }
    }

    /**
     * Called from the solar picker callback with a 1-based month. It formats a zero-padded entry,
     * refuses a month-day already present, then keeps the list sorted and refreshes the rows and
     * summary.
     */
    fun addSpecificDate(year: Int, month: Int, day: Int) {
        // Zero padding keeps every entry in the fixed "yyyy-MM-dd" form, for example 2024, 3, 5
        // becomes "2024-03-05".
        val entry = String.format("%04d-%02d-%02d", year, month, day)
        // 不允许同月同日重复
        val md = monthDayPart(entry)
        // Duplicates are matched on month and day only, ignoring the year, so "2024-03-05" and
        // "2025-03-05" count as the same date.
        if (selectedSpecificDates.any { monthDayPart(it) == md }) {
            Toast.makeText(this, cs("该日期已添加"), Toast.LENGTH_SHORT).show()
            return
        }
        // Sorting after each add keeps rows in date order; for example adding "2024-01-10" after
        // "2024-06-01" moves it to the front.
        selectedSpecificDates.add(entry)
        selectedSpecificDates.sort()
        refreshSpecificDatesUi()
        updateAlarmPeriodValueText()
    }

    /**
     * Keeps the last two dash-separated parts, so "2024-03-05" gives "03-05" and an entry without
     * a year like "03-05" stays "03-05"; a string without a dash is returned whole.
     */
    private fun monthDayPart(entry: String): String {
        val p = entry.split("-")
        return if (p.size >= 2) "${p[p.size - 2]}-${p.last()}" else entry
    }

    /**
     * Renders an entry for display: "2024-03-05" gives "2024年3月5日" in solar mode. In lunar mode
     * the month and day come from the ChineseDateUtils name tables, with the plain number or "第N天"
     * when an index falls outside them. Unparsable parts return the entry unchanged.
     */
    private fun formatSpecificDate(entry: String): String {
        val p = entry.split("-")
        val hasYear = p.size >= 3
        val year = if (hasYear) p[0].toIntOrNull() else null
        val m = p[if (hasYear) 1 else 0].toIntOrNull() ?: return entry
        val d = p.last().toIntOrNull() ?: return entry
        val y = if (year != null) "${year}年" else ""
        return if (currentCalendarType == CALENDAR_TYPE_LUNAR) {
            val monthName = ChineseDateUtils.LUNAR_MONTH.getOrNull(m - 1) ?: m.toString()
            val dayName = ChineseDateUtils.LUNAR_DAY.getOrNull(d - 1) ?: "第${d}天"
            "${y}农历${monthName}月$dayName"
        } else {
            "${y}${m}月${d}日"
        }
    }

    /**
     * Binds the seven weekday checkboxes (Monday at index 0) and the select-all box to repeatDays.
     * States are set under the guard flag first, then listeners are installed, replacing any from
     * an earlier call.
     */
    private fun setupCustomWeekdaysSelection() {
        val selectAllWeekdaysCheckbox = findViewById<CheckBox>(R.id.selectAllWeekdaysCheckbox)
        val mondayCheckBox = findViewById<CheckBox>(R.id.mondayCheckBox)
        val tuesdayCheckBox = findViewById<CheckBox>(R.id.tuesdayCheckBox)
        val wednesdayCheckBox = findViewById<CheckBox>(R.id.wednesdayCheckBox)
        val thursdayCheckBox = findViewById<CheckBox>(R.id.thursdayCheckBox)
        val fridayCheckBox = findViewById<CheckBox>(R.id.fridayCheckBox)
        val saturdayCheckBox = findViewById<CheckBox>(R.id.saturdayCheckBox)
        val sundayCheckBox = findViewById<CheckBox>(R.id.sundayCheckBox)

        val checkboxes = listOf(
            mondayCheckBox,
            tuesdayCheckBox,
            wednesdayCheckBox,
            thursdayCheckBox,
            fridayCheckBox,
            saturdayCheckBox,
            sundayCheckBox
        )

        // 初始化（避免触发回调）
        isUpdatingWeekdayChecks = true
        checkboxes.forEachIndexed { index, checkbox ->
            checkbox.isChecked = repeatDays.getOrElse(index) { false }
        }
        // Select-all reflects the days: it is checked only when all seven are checked.
        selectAllWeekdaysCheckbox.isChecked = checkboxes.all { it.isChecked }
        isUpdatingWeekdayChecks = false

        // 全选：点击后将所有 checkbox 与 repeatDays 同步
        selectAllWeekdaysCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isUpdatingWeekdayChecks) return@setOnCheckedChangeListener
            // The guard stays set while the seven boxes are changed, so their own listeners do not
            // each rewrite repeatDays and the select-all box.
            isUpdatingWeekdayChecks = true
            checkboxes.forEach { it.isChecked = isChecked }
            for (i in checkboxes.indices) {
                repeatDays[i] = isChecked
            }
            isRepeat = isChecked
            isUpdatingWeekdayChecks = false
            updateAlarmPeriodValueText()
        }

        // 每个子项变化：更新 repeatDays，并同步“全选”的显示
        for (i in checkboxes.indices) {
            // Each box writes its own index. isRepeat becomes true if any day remains, and the
            // select-all state is recomputed under the guard.
            checkboxes[i].setOnCheckedChangeListener { _, isChecked ->
                if (isUpdatingWeekdayChecks) return@setOnCheckedChangeListener
                repeatDays[i] = isChecked
                // For example, unchecking Friday from Monday to Friday leaves four days, so
                // isRepeat stays true.
                isRepeat = repeatDays.any { it }

                isUpdatingWeekdayChecks = true
                selectAllWeekdaysCheckbox.isChecked = checkboxes.all { it.isChecked }
                isUpdatingWeekdayChecks = false

                updateAlarmPeriodValueText()
            }
        }
    }

    /**
     * Builds the weekday array from the radio states instead of repeatDays: daily gives all true,
     * custom copies the checkboxes, and once, or any non-weekday mode, leaves all seven false.
     */
    private fun getRepeatDaysFromSelection(): BooleanArray {
        // The initializer is always false, so every entry starts cleared.
        val repeatDaysArray = BooleanArray(7) { 0 == 1 }
        val dailyRadio = findViewById<RadioButton>(R.id.dailyRadio)
        val onceRadio = findViewById<RadioButton>(R.id.onceRadio)
        val customWeekdaysRadio = findViewById<RadioButton>(R.id.customWeekdaysRadio)

        // Only the first checked radio counts; the radios are kept exclusive by
        // setupListenersRepeatRadioChanged.
        when {
            dailyRadio.isChecked -> {
                // 每天：全部为true
                repeatDaysArray.fill(true)
            }

            onceRadio.isChecked -> {
                // 一次：保持默认值（全部为false）
            }

            customWeekdaysRadio.isChecked -> {
                // 具体星期：从checkbox获取
                val mondayCheckBox = findViewById<CheckBox>(R.id.mondayCheckBox)
                val tuesdayCheckBox = findViewById<CheckBox>(R.id.tuesdayCheckBox)
                val wednesdayCheckBox = findViewById<CheckBox>(R.id.wednesdayCheckBox)
                val thursdayCheckBox = findViewById<CheckBox>(R.id.thursdayCheckBox)
                val fridayCheckBox = findViewById<CheckBox>(R.id.fridayCheckBox)
                val saturdayCheckBox = findViewById<CheckBox>(R.id.saturdayCheckBox)
                val sundayCheckBox = findViewById<CheckBox>(R.id.sundayCheckBox)

                repeatDaysArray[0] = mondayCheckBox.isChecked
                repeatDaysArray[1] = tuesdayCheckBox.isChecked
                repeatDaysArray[2] = wednesdayCheckBox.isChecked
                repeatDaysArray[3] = thursdayCheckBox.isChecked
                repeatDaysArray[4] = fridayCheckBox.isChecked
                repeatDaysArray[5] = saturdayCheckBox.isChecked
                repeatDaysArray[6] = sundayCheckBox.isChecked
            }
        }

        return repeatDaysArray
    }

    /**
     * Opens a bottom-anchored wheel picker preset to the current hour and minute; confirming
     * writes both fields and redraws the time.
     */
    private fun showTimePicker() {
        val pickerCalendar = Calendar.getInstance()
        pickerCalendar.set(Calendar.HOUR_OF_DAY, hour)
        pickerCalendar.set(Calendar.MINUTE, minute)

        val dialogBg = ContextCompat.getColor(this, R.color.picker_dialog_bg)

        // Only the hour and minute from the returned Date are used; its date part is ignored.
        val pvTimeLocal = TimePickerBuilder(this) { date: java.util.Date, _: View ->
            val selectedCalendar = Calendar.getInstance()
            selectedCalendar.time = date
            hour = selectedCalendar.get(Calendar.HOUR_OF_DAY)
            minute = selectedCalendar.get(Calendar.MINUTE)
            updateTimeDisplay()
        }
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel(cs("年"), cs("月"), cs("日"), cs("时"), cs("分"), cs("秒"))
            .setTitleText(cs("选择提醒时间"))
            .isDialog(true)
            .setTitleBgColor(dialogBg)
            .setBgColor(dialogBg)
            .setDate(pickerCalendar)
            .build()

        // The dialog only exists because isDialog(true) was set; its container is then restyled to
        // span the width at the bottom with rounded top corners.
        val dialog = pvTimeLocal.dialog
        if (dialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            // Full-width bottom params replace the library's default container layout.
            pvTimeLocal.dialogContainerLayout.layoutParams = params
            pvTimeLocal.dialogContainerLayout.setBackgroundResource(R.drawable.bg_time_picker_top_corners)

            val dialogWindow = dialog.window
            if (dialogWindow != null) {
                dialogWindow.setGravity(Gravity.BOTTOM)
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim)
                dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }

        pvTimeLocal.show()
    }

    /**
     * Zero-pads each part to two digits, so 7 and 5 render as "07:05".
     */
    private fun updateTimeDisplay() {
        val hourStr = if (hour < 10) "0$hour" else "$hour"
        val minuteStr = if (minute < 10) "0$minute" else "$minute"
        timeTextView.text = "$hourStr:$minuteStr"
    }

    /**
     * For example 5 renders as "5 分钟" before script conversion.
     */
    private fun updateSnoozeValueText() {
        snoozeValueTextView.text = cs("$snoozeDuration 分钟")
    }

    private fun updateRingDurationValueText() {
        ringDurationValueTextView.text = cs("$ringDuration 分钟")
    }

    /**
     * Builds the period summary, checking the repeat mode before the weekday array, since monthly,
     * yearly and specific modes also leave repeatDays all false.
     */
    internal fun updateAlarmPeriodValueText() {
        val summary = when {
            currentRepeatMode == REPEAT_MODE_SPECIFIC_DAYS -> {
                val typeStr = if (currentCalendarType == CALENDAR_TYPE_LUNAR) "阴历" else "阳历"
                val count = selectedSpecificDates.size
                if (count == 0) cs("指定日期·$typeStr") else cs("指定日期·$typeStr($count)")
            }
            currentRepeatMode == REPEAT_MODE_MONTHLY -> {
                cs(if (monthlyDay > 0) "每月 $monthlyDay 号" else "每月(未选日期)")
            }
            currentRepeatMode == REPEAT_MODE_YEARLY -> {
                cs(if (yearlyMonth > 0 && yearlyDay > 0) "每年 ${yearlyMonth}月${yearlyDay}日" else "每年(未选日期)")
            }
            // Daily is tested before once, and any mixed set falls through to the weekday list.
            repeatDays.all { it } -> {
                cs("每天")
            }
            repeatDays.all { !it } -> {
                cs("只响一次")
            }
            else -> getCustomWeekdaySummary()
        }
        alarmPeriodValueTextView.text = summary
    }

    internal fun updateMonthlyButtonText() {
        btnSelectMonthlyDay.text = cs(if (monthlyDay > 0) "每月 $monthlyDay 号" else "请选择日期")
    }

    internal fun updateYearlyButtonText() {
        btnSelectYearlyDate.text = cs(if (yearlyMonth > 0 && yearlyDay > 0) "每年 ${yearlyMonth}月${yearlyDay}日" else "请选择日期")
    }

    /**
     * Lists the selected weekdays in Monday-first order joined by "、"; for example Monday and
     * Wednesday give "一、三".
     */
    private fun getCustomWeekdaySummary(): String {
        // The order matches repeatDays indices 0 to 6, Monday to Sunday.
        val labels = listOf("一", "二", "三", "四", "五", "六", "周日").map { cs(it) }
        val selected = repeatDays.toTypedArray().mapIndexedNotNull { index, isSelected ->
            if (isSelected) labels.getOrNull(index) else null
        }
        // Kept as a fallback when no day is set, matching the "only once" label.
        if (selected.isEmpty()) return cs("只响一次")
        val sep = cs("、")
        return selected.joinToString(sep)
    }

    /**
     * The isInitialized check lets this be called before initViews has bound the summary view. It
     * also refreshes TTS visibility because the theme decides whether TTS is offered.
     */
    private fun updateRingThemeEditorUi() {
        if (!::ringThemeSummaryTextView.isInitialized) return
        ringThemeSummaryTextView.text = cs(RingThemeUi.titleText(selectedRingTheme))
        updateAlarmRingtonePickVisibility()
    }

    /**
     * Both the fade row and the divider above it follow ringtoneEnabled, so no divider is left
     * behind when the row is hidden.
     */
    private fun updateVolumeFadeRowVisibility() {
        // 渐入音量 / 递增时长 只在启用铃声播放时可见
        val vis = if (ringtoneEnabled) android.view.View.VISIBLE else android.view.View.GONE
        volumeFadeRow.visibility = vis
        volumeFadeDividerAbove.visibility = vis
    }

    /**
     * 在底部操作栏 18dp 底部内边距的基础上叠加导航栏 inset，保证底部操作与屏幕底边间距一致。
     */
    private fun setupBottomInsets() {
        // Returns quietly when the layout has no bottom bar.
        val bottomBar = findViewById<View>(R.id.layoutBottomActions) ?: return
        val dm = resources.displayMetrics
        // 18dp base plus the navigation bar inset: at density 3 with a 63 px bar the bottom
        // padding becomes 54 + 63 = 117 px.
        val basePaddingBottomPx = (18 * dm.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { view, insets ->
            val navPadding = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                basePaddingBottomPx + navPadding
            )
            insets
        }
        // Asks for a fresh inset pass so the listener runs once even if insets were already
        // dispatched.
        ViewCompat.requestApplyInsets(bottomBar)
    }

    /**
     * Shows a bottom dialog with one card per theme in RingThemeUi.ORDER. The current theme is
     * highlighted, themes with saved custom appearance get a coloured suffix, and tapping a row
     * applies that theme and closes the dialog.
     */
    private fun showRingThemePickDialog() {
        val root = layoutInflater.inflate(R.layout.bottom_sheet_ring_theme_pick, null)
        
        root.findViewById<TextView>(R.id.bottom_sheet_ring_theme_title).text = cs("选择响铃界面主题")
        root.findViewById<TextView>(R.id.ring_theme_pick_hint).text = cs("共 ${RingThemeUi.ORDER.size} 套，点选一行即可应用。")
        val rowsContainer = root.findViewById<LinearLayout>(R.id.ring_theme_pick_container)
        rowsContainer.removeAllViews()
        val inflater = layoutInflater

        val density = resources.displayMetrics.density
        // Created before the rows are built, because the row and settings click handlers capture
        // it to dismiss it.
        val dialog = Dialog(this, R.style.DialogTheme)

        // 主题设置按钮：点击关闭弹窗并跳转到主题面板
        root.findViewById<View>(R.id.btn_ring_theme_pick_settings).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, RingThemePanelActivity::class.java))
        }

        // One row per theme in ORDER, added in that order to the container, which was emptied
        // above.
        RingThemeUi.ORDER.forEach { theme ->
                val row = inflater.inflate(
                    R.layout.item_ring_theme_info_row,
                    rowsContainer,
                    false
                )
                row.findViewById<TextView>(R.id.theme_row_title).text = cs(RingThemeUi.titleText(theme))
                val descView = row.findViewById<TextView>(R.id.theme_row_desc)
                val mutedColor = ContextCompat.getColor(this, R.color.fruit_muted_foreground)
                
                // Only themes with saved custom appearance get the "(已自定义)" suffix.
                val hasCustom = RingThemePreferences.hasCustomAppearance(this, theme)
                val desc = cs(RingThemeUi.catalogDescText(theme))
                if (hasCustom) {
                    val suffix = cs("(已自定义)")
                    val fullText = "$desc $suffix"
                    val spannable = SpannableString(fullText)
                    // The span starts one past the description to skip the joining space. For
                    // description "abc" the span runs from 4 to the end, colouring only the
                    // suffix.
                    spannable.setSpan(
                        ForegroundColorSpan(Color.parseColor("#2E7D32")),
                        desc.length + 1,
                        fullText.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    descView.text = spannable
                } else {
                    descView.text = desc
                }
                descView.setTextColor(mutedColor)
                val card = row as? com.google.android.material.card.MaterialCardView
                // The selected card gets a thicker purple stroke and higher elevation; others get
                // a 1px-minimum border. If the row is not a MaterialCardView these calls are
                // skipped.
                val isSelected = theme == selectedRingTheme
                
                if (isSelected) {
                    card?.setCardBackgroundColor(ContextCompat.getColor(this, R.color.fruit_bg_3))
                    card?.setStrokeWidth((3 * density).toInt())
                    card?.setStrokeColor(ContextCompat.getColor(this, R.color.fruit_purple))
                    card?.cardElevation = 8f
                } else {
                    card?.setCardBackgroundColor(ContextCompat.getColor(this, R.color.fruit_background))
                    card?.setStrokeWidth((1 * density).toInt().coerceAtLeast(1))
                    card?.setStrokeColor(ContextCompat.getColor(this, R.color.fruit_border))
                    card?.cardElevation = 1f
                }

                row.isClickable = true
                row.isFocusable = true
                // Selecting a theme also re-evaluates TTS and ringtone group visibility through
                // updateRingThemeEditorUi.
                row.setOnClickListener {
                    selectedRingTheme = theme
                    updateRingThemeEditorUi()
                    dialog.dismiss()
                }
                rowsContainer.addView(row)
        }

        // The title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            attributes = attributes.apply {
                windowAnimations = R.style.DialogAnimation
            }
        }
        dialog.show()
        
        // Applies the script style to the dialog's text after show, when its decor view exists;
        // failures are ignored.
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, this)
        } catch (e: Exception) { }
    }

    /**
     * Hides the hint while the empty field has focus and restores the saved hint once it loses
     * focus empty. Non-empty text leaves the hint as it is.
     */
    private fun configureTitleHintBehavior() {
        titleHintPlaceholder = titleEditText.hint
        titleEditText.setOnFocusChangeListener { _, hasFocus ->
            val isTextEmpty = titleEditText.text.isNullOrEmpty()
            if (hasFocus && isTextEmpty) {
                titleEditText.hint = ""
            } else if (!hasFocus && isTextEmpty) {
                titleEditText.hint = titleHintPlaceholder
            }
        }
    }

    /**
     * Launches the ring screen in preview mode with the current unsaved settings. Ringtone path,
     * uri and TTS text are only passed when the theme is a default style; otherwise nulls and an
     * empty text go through.
     */
    private fun previewAlarm() {
        val isTts = alarmRingtoneSelection == AlarmRingtoneSelection.TTS
        val useAlarmRingtone = selectedRingTheme.isDefaultStyle
        // A system path goes through only when ringtones are on; with the TTS choice ringtonePath
        // is empty, so an empty path is passed.
        val previewRingtonePath = if (useAlarmRingtone && ringtoneEnabled && ringtoneType == RingtoneType.SYSTEM) {
            ringtonePath
        } else {
            null
        }
        val previewRingtoneUri = if (useAlarmRingtone && ringtoneEnabled && ringtoneType == RingtoneType.CUSTOM) {
            customRingtonePath
        } else {
            null
        }
        // TTS text is passed only for a default-style theme with TTS chosen; the type code is then
        // 2, otherwise 0.
        val previewTtsText = if (useAlarmRingtone && isTts) ttsText else ""

        // The title is read straight from the input, so a preview does not run validateTitle.
        AlarmRingActivity.startPreview(
            context = this,
            hour = hour,
            minute = minute,
            title = titleEditText.text.toString(),
            snoozeDuration = snoozeDuration,
            ringtonePath = previewRingtonePath,
            ringtoneUri = previewRingtoneUri,
            vibration = vibration,
            ringThemeKey = selectedRingTheme.storageKey,
            previewRingtoneEnabled = ringtoneEnabled,
            volumeFadeEnabled = volumeFadeEnabled,
            ringDuration = ringDuration,  // 传递实际设置的播放时长
            ttsText = previewTtsText,
            ringtoneType = if (useAlarmRingtone && isTts) 2 else 0
        )
    }

    /**
     * 加载闹钟数据
     */
    private fun loadAlarmData() {
        // Runs in lifecycleScope, so the block is cancelled if the activity is destroyed before
        // the lookup returns.
        lifecycleScope.launch {
            try {
                val alarm = alarmRepository.getAlarmById(alarmId)

                // A null result leaves the form on its defaults without a message.
                alarm?.let {
                    // 加载时间
                    hour = it.hour
                    minute = it.minute
                    updateTimeDisplay()

                    // 加载标题(清空示例闹钟名称)
                    title = if (it.title == "示例闹钟一" || it.title == "示例闹钟二") {
                        ""
                    } else {
                        it.title
                    }
                    titleEditText.setText(title)

                    isEnabled = it.isEnabled
                    // The repeat fields must all be in place before setupRepeatTypeSelection,
                    // which reads them to pick the radio and fill any missing defaults.
                    currentRepeatMode = it.repeatMode
                    currentCalendarType = it.calendarType
                    selectedSpecificDates.clear()
                    selectedSpecificDates.addAll(it.specificDates)
                    monthlyDay = it.repeatMonthlyDay
                    yearlyMonth = it.repeatYearlyMonth
                    yearlyDay = it.repeatYearlyDay
                    isRepeat = it.isRepeat

                    // 加载重复设置
                    repeatDays = it.repeatDays
                    // Checking a radio here fires handleRepeatChecked, which can change the
                    // just-loaded values, such as monthly day 0 becoming 1.
                    setupRepeatTypeSelection()

                    // 加载贪睡时长
                    snoozeDuration = it.snoozeDuration
                    // Stored minutes go back to zero-based progress, so 10 minutes sets progress
                    // 9.
                    snoozeSlider.progress = snoozeDuration - 1
                    updateSnoozeValueText()

                    // 加载响铃时长
                    ringDuration = it.ringDuration
                    ringDurationSlider.progress = ringDuration - 1
                    updateRingDurationValueText()

                    // 加载震动开关
                    vibration = it.vibration
                    vibrationSwitch.isChecked = vibration

                    // 加载铃声启用开关
                    ringtoneEnabled = it.ringtoneEnabled
                    ringtoneEnabledSwitch.isChecked = ringtoneEnabled

                    // 加载渐大音开关与时间行可见性
                    volumeFadeEnabled = it.volumeFadeEnabled
                    volumeFadeSwitch.isChecked = volumeFadeEnabled
                    updateVolumeFadeRowVisibility()

                    // 加载响铃主题
                    selectedRingTheme = RingTheme.fromStorageKey(it.ringThemeKey)
                    updateRingThemeEditorUi()

                    // Code 0 maps to SYSTEM and every other code, including 2 for TTS, to CUSTOM.
                    // The TTS branch below then clears the custom fields and marks the choice as
                    // TTS.
                    ringtoneType = if (it.ringtoneType == 0) RingtoneType.SYSTEM else RingtoneType.CUSTOM
                    if (it.ringtoneType == RINGTONE_TYPE_TTS) {
                        alarmRingtoneSelection = AlarmRingtoneSelection.TTS
                        ttsText = it.ttsText
                        ringtonePath = ""
                        customRingtonePath = null
                        customRingtoneName = null
                    } else if (ringtoneType == RingtoneType.SYSTEM) {
                        ringtonePath = it.ringtonePath
                        // Remembering the stored name lets systemRingtoneName keep showing it
                        // until a different asset path is chosen.
                        loadedRingtone = it.ringtonePath to it.ringtoneName
                        customRingtonePath = null
                        customRingtoneName = null
                    } else {
                        customRingtonePath = it.ringtonePath
                        customRingtoneName = it.ringtoneName
                    }
                    // The TTS choice set above is kept by the sync; otherwise the choice is
                    // re-derived as LOCAL, DEFAULT or SYSTEM from the loaded fields.
                    syncAlarmRingtoneSelectionFromFields()
                    updateAlarmRingtoneSummary()
                    updateAlarmRingtonePickVisibility()
                }
            } catch (e: Exception) {
                // Any failure while loading closes the screen, so an edit never continues on
                // partially loaded data.
                Toast.makeText(this@AlarmAddActivity, cs("加载闹钟数据失败"), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * 验证标题
     */
    private fun validateTitle(): String? {
        // The input is trimmed first, so the 10-character limit counts only inner text. A null
        // result means invalid; the error shows for 2 seconds and the caller stops.
        val input = titleEditText.text?.toString()?.trim() ?: ""
        return when {
            // 1. 超过10个字：红色提示 + 2s清空
            input.length > 10 -> {
                titleInputLayout.error = cs("闹钟名称最多10个字")
                // Clears the error after 2000 ms even if the user has not typed; typing clears it
                // sooner through the TextWatcher.
                titleInputLayout.postDelayed({ titleInputLayout.error = null }, 2000)
                null
            }
            // 2. 示例闹钟名称：红色提示 + 2s清空（note不能为示例闹钟名称）
            input == "示例闹钟一" || input == "示例闹钟二" -> {
                titleInputLayout.error = cs("备注不能为示例闹钟名称")
                titleInputLayout.postDelayed({ titleInputLayout.error = null }, 2000)
                null
            }
            // 3. 正常提交
            else -> {
                titleInputLayout.error = null
                input
            }
        }
    }

    /**
     * 保存闹钟
     */
    private fun saveAlarm() {
        // 检查限制
        if (ButtonClickChecker.checkAndShowPaymentDialog(
                this,
                ButtonClickChecker.ButtonType.ALARM_SAVE
            )
        ) {
            // checkAndShowPaymentDialog returns true when it blocked the save and showed its own
            // dialog.
            return // 如果需要支付弹窗，直接返回，不执行保存逻辑
        }
        
        // Checks run in this order: title, weekday refresh, date validation per mode, then the
        // duplicate check for new alarms. Each failure shows a toast and returns without saving.
        lifecycleScope.launch {
            try {
                // 使用标准验证
                val finalTitle = validateTitle() ?: return@launch
                
                // Re-reads the weekday array from the radios. In specific, monthly and yearly
                // modes this leaves all seven false, and that is the array saved.
                repeatDays = getRepeatDaysFromSelection()
                
                // 根据重复模式计算实际的repeatMode和isRepeatEnabled
                val finalRepeatMode = when (currentRepeatMode) {
                    // 日历模式
                    REPEAT_MODE_SPECIFIC_DAYS -> REPEAT_MODE_SPECIFIC_DAYS
                    // 每月模式
                    REPEAT_MODE_MONTHLY -> REPEAT_MODE_MONTHLY
                    // 每年模式
                    REPEAT_MODE_YEARLY -> REPEAT_MODE_YEARLY
                    // 传统周天模式
                    else -> Alarm.REPEAT_MODE_WEEKDAY
                }
                // Calendar type is kept only for specific dates; all other modes are stored as
                // solar, and the date list as empty.
                val finalCalendarType = if (finalRepeatMode == REPEAT_MODE_SPECIFIC_DAYS) currentCalendarType else Alarm.CALENDAR_SOLAR
                val finalSelectedSpecificDates = if (finalRepeatMode == REPEAT_MODE_SPECIFIC_DAYS) selectedSpecificDates.toList() else emptyList<String>()
                // The repeat flag depends on the mode: at least one specific date, a monthly day
                // above 0, a yearly month and day both above 0, or any weekday set.
                val finalIsRepeatEnabled = when (finalRepeatMode) {
                    REPEAT_MODE_SPECIFIC_DAYS -> finalSelectedSpecificDates.isNotEmpty()
                    REPEAT_MODE_MONTHLY -> monthlyDay > 0
                    REPEAT_MODE_YEARLY -> yearlyMonth > 0 && yearlyDay > 0
                    else -> repeatDays.any { it }
                }
                
                // 验证日期选择（仅针对日历模式）
                if (finalRepeatMode == REPEAT_MODE_SPECIFIC_DAYS && finalSelectedSpecificDates.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AlarmAddActivity, cs("请至少选择一个日期"), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 验证每月模式的日期
                if (finalRepeatMode == REPEAT_MODE_MONTHLY && monthlyDay <= 0) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AlarmAddActivity, cs("请选择每月的日期"), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 验证每年模式的日期
                if (finalRepeatMode == REPEAT_MODE_YEARLY && (yearlyMonth <= 0 || yearlyDay <= 0)) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AlarmAddActivity, cs("请选择每年的日期"), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 检查是否存在相同配置的闹钟（编辑模式下跳过重复检查）
                if (!isEditMode) {
                    // New alarms are compared on time, mode, calendar type, weekdays, dates and
                    // the monthly and yearly values; a match stops the save with a toast.
                    val isDuplicate = alarmRepository.checkDuplicateAlarm(
                        hour, minute, finalRepeatMode, finalCalendarType,
                        repeatDays, finalSelectedSpecificDates,
                        monthlyDay, yearlyMonth, yearlyDay
                    )
                    
                    if (isDuplicate) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@AlarmAddActivity, cs("已存在相同设置的闹钟"), Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                }
                
                // 继续执行保存
                doSaveAlarm(finalTitle, finalRepeatMode, finalCalendarType, finalSelectedSpecificDates, finalIsRepeatEnabled)
                
            } catch (e: Exception) {
                // Errors from validation or the duplicate check end up here as a toast carrying
                // the exception message.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@AlarmAddActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 实际保存闹钟的逻辑
     */
    private fun doSaveAlarm(finalTitle: String, finalRepeatMode: Int, finalCalendarType: Int, 
                           finalSelectedSpecificDates: List<String>, finalIsRepeatEnabled: Boolean) {
        // For default-style themes any ringtone saved on the theme itself is cleared, so the
        // alarm's own choice is what plays.
        if (selectedRingTheme.isDefaultStyle) {
            RingThemePreferences.clearThemeRingtone(this@AlarmAddActivity, selectedRingTheme)
        }

        LogUtils.d("AlarmAddActivity", "保存前检查铃声设置: 类型=$ringtoneType, 系统=$ringtonePath, 自定义=$customRingtonePath")
        // TTS wins over ringtoneType: TTS stores an empty path, system stores the asset path, and
        // custom stores the uri string or empty when none was picked.
        val finalRingtonePath = if (alarmRingtoneSelection == AlarmRingtoneSelection.TTS) {
            ""
        } else if (ringtoneType == RingtoneType.SYSTEM) {
            ringtonePath
        } else {
            customRingtonePath ?: ""
        }
        // Same precedence for the name: the fixed "TTS朗读" label, the system asset name, or the
        // picked file name with "自定义铃声" as fallback.
        val finalRingtoneName = when {
            alarmRingtoneSelection == AlarmRingtoneSelection.TTS -> "TTS朗读"
            ringtoneType == RingtoneType.SYSTEM -> systemRingtoneName()
            else -> customRingtoneName ?: "自定义铃声"
        }
        // In new mode alarmId is still 0 here; the copy passed to the scheduler carries the id
        // returned by the insert.
        val alarm = Alarm(
            id = alarmId,
            hour = hour,
            minute = minute,
            title = finalTitle, // 使用标准验证后的标题
            isEnabled = if (isEditMode) true else isEnabled, // 编辑模式下强制启用，新建时遵循开关状态
            isRepeat = finalIsRepeatEnabled,
            repeatDays = repeatDays,
            repeatMode = finalRepeatMode, // 使用新的重复模式
            calendarType = finalCalendarType, // 使用新的日历类型
            specificDates = finalSelectedSpecificDates, // 使用新的选中日期
            repeatMonthlyDay = if (finalRepeatMode == REPEAT_MODE_MONTHLY) monthlyDay else 0,
            repeatYearlyMonth = if (finalRepeatMode == REPEAT_MODE_YEARLY) yearlyMonth else 0,
            repeatYearlyDay = if (finalRepeatMode == REPEAT_MODE_YEARLY) yearlyDay else 0,
            snoozeDuration = snoozeDuration,
            ringDuration = ringDuration,

            // 铃声来源：0=系统铃声, 1=自定义铃声, 2=TTS
            ringtoneType = when {
                // TTS is checked first, so a loaded TTS alarm whose ringtoneType field reads
                // CUSTOM is still saved as 2.
                alarmRingtoneSelection == AlarmRingtoneSelection.TTS -> 2
                ringtoneType == RingtoneType.SYSTEM -> 0
                else -> 1
            },
            ringtonePath = finalRingtonePath,
            ringtoneName = finalRingtoneName,
            ringtoneEnabled = ringtoneEnabled,
            ttsText = if (alarmRingtoneSelection == AlarmRingtoneSelection.TTS) ttsText else "", // TTS文本
            vibration = vibration, // 震动总开关
            volumeFadeEnabled = volumeFadeEnabled, // 渐强声效开关
            ringThemeKey = selectedRingTheme.storageKey
        )
        
        // Saving, scheduling and the service refresh run in order on lifecycleScope; a failure in
        // any step shows a toast and keeps the screen open.
        lifecycleScope.launch {
            try {
                // 保存闹钟
                if (isEditMode) {
                    alarmRepository.updateAlarm(alarm)
                } else {
                    // The repository returns the new row id, which is needed to schedule the alarm
                    // under its real id.
                    alarmId = alarmRepository.insertAlarm(alarm)
                    // 设置自动置顶标识
                    AlarmFragment.shouldScrollToTopNextUpdate = true
                    // 设置切换到闹钟页面的标识
                    MainActivity.shouldSwitchToTimerOnNextResume = true
                }
                
                // 调度闹钟
                AlarmScheduler.scheduleAlarm(this@AlarmAddActivity, alarm.copy(id = alarmId))
                
                // 通知服务刷新闹钟显示
                val intent = Intent(this@AlarmAddActivity, UnifiedAlarmService::class.java)
                // The action string tells UnifiedAlarmService to recompute the next ring after the
                // change.
                intent.action = "ACTION_REFRESH_NEXT_RING"
                // From Android O a service started from this path is started as a foreground
                // service; older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
                
                // 显示成功提示
                Toast.makeText(this@AlarmAddActivity, cs("闹钟已保存"), Toast.LENGTH_SHORT).show()
                
                // 关闭页面
                finish()
                
            } catch (e: Exception) {
                Toast.makeText(this@AlarmAddActivity, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Wires the four ringtone options. TTS first checks that speech works, fills default text when
     * blank, clears the asset and custom fields, then opens the text dialog.
     */
    private fun setupAlarmRingtonePickUi() {
        alarmRingtoneOptionSystem.setOnClickListener { showAlarmSystemRingtonePicker() }
        alarmRingtoneOptionLocal.setOnClickListener { requestLocalRingtonePicker() }
        alarmRingtoneOptionDefault.setOnClickListener { applyDefaultAlarmRingtone() }
        alarmRingtoneOptionTts.setOnClickListener {
            // On devices where TTS fails the check, the tap only shows a toast and the current
            // choice is kept.
            if (!ensureTtsAvailable()) return@setOnClickListener
            if (ttsText.isBlank()) {
                ttsText = getString(R.string.tts_default_text)
            }
            alarmRingtoneSelection = AlarmRingtoneSelection.TTS
            ringtoneType = RingtoneType.SYSTEM
            ringtonePath = ""
            customRingtonePath = null
            customRingtoneName = null
            updateAlarmRingtoneSummary()
            updateAlarmRingtoneSelectionUi()
            showTtsInputDialog()
        }
        
        updateAlarmRingtonePickVisibility()
    }
    /**
     * 检查 TTS 是否可用，不可用时提示
     */
    private fun ensureTtsAvailable(): Boolean {
        // Returns the helper's check result unchanged; a toast is shown only when it is false.
        val available = AlarmTtsHelper.checkTtsReallyAvailable(this)
        if (!available) {
            Toast.makeText(
                this,
                cs(getString(R.string.tts_device_unsupported)),
                Toast.LENGTH_SHORT
            ).show()
        }
        return available
    }

    /**
     * TTS is offered only for default-style themes with ringtones on. Showing it starts the badge
     * pulse and title gradient, hiding it stops both, so they never run while hidden.
     */
    private fun updateAlarmRingtonePickVisibility() {
        if (!::layoutAlarmRingtonePickGroup.isInitialized) return
        val ttsGroup = layoutAlarmRingtonePickGroup
        // For example, switching to a non-default theme hides the group even if TTS is the current
        // choice; that choice stays stored until changed.
        val showTts = selectedRingTheme.isDefaultStyle && ringtoneEnabled
        ttsGroup.visibility = if (showTts) View.VISIBLE else View.GONE
        alarmRingtoneOptionTts.visibility = if (showTts) View.VISIBLE else View.GONE
        alarmRingtoneTtsHotBadge.visibility = if (showTts) View.VISIBLE else View.GONE
        
        if (showTts) {
            alarmRingtoneOptionTts.isEnabled = true
            alarmRingtoneOptionTts.alpha = 1.0f
            startTtsHotBadgeAnimation(alarmRingtoneTtsHotBadge)
            startTtsTitleGradient()
        } else {
            stopTtsHotBadgeAnimation(alarmRingtoneTtsHotBadge)
            stopTtsTitleGradient()
        }
    }
    
    /**
     * Pulses the badge by scaling to 1.15 and fading to 0.7 and back, once per second without end.
     * Any earlier animators are cancelled first, so repeated calls never stack.
     */
    private fun startTtsHotBadgeAnimation(hotBadge: View) {
        stopTtsHotBadgeAnimation(hotBadge)
        val scaleX = android.animation.ObjectAnimator.ofFloat(hotBadge, View.SCALE_X, 1f, 1.15f, 1f)
        val scaleY = android.animation.ObjectAnimator.ofFloat(hotBadge, View.SCALE_Y, 1f, 1.15f, 1f)
        val alpha = android.animation.ObjectAnimator.ofFloat(hotBadge, View.ALPHA, 1f, 0.7f, 1f)
        val interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        listOf(scaleX, scaleY, alpha).forEach {
            it.duration = 1000
            it.repeatCount = android.animation.ValueAnimator.INFINITE
            it.repeatMode = android.animation.ValueAnimator.RESTART
            it.interpolator = interpolator
            it.start()
        }
        // The three animators are kept in a view tag so stopTtsHotBadgeAnimation can cancel
        // exactly these.
        hotBadge.setTag(R.id.tag_tts_hot_badge, arrayOf(scaleX, scaleY, alpha))
    }
    
    /**
     * Cancels the tagged animators, clears the tag and resets scale and alpha to 1, so the badge
     * is left at rest even when stopped mid-pulse.
     */
    private fun stopTtsHotBadgeAnimation(hotBadge: View) {
        val tags = hotBadge.getTag(R.id.tag_tts_hot_badge)
        if (tags is Array<*>) {
            tags.forEach { (it as? android.animation.ObjectAnimator)?.cancel() }
        }
        hotBadge.setTag(R.id.tag_tts_hot_badge, null)
        hotBadge.scaleX = 1f
        hotBadge.scaleY = 1f
        hotBadge.alpha = 1f
    }

    /**
     * Paints a moving colour gradient across the TTS title, starting once the view has a width.
     * The previous animator is cancelled before a new one starts.
     */
    private fun startTtsTitleGradient() {
        alarmRingtoneTtsTitle.post {
            try {
                val width = alarmRingtoneTtsTitle.width
                // Before layout the width is 0, so this retries every 50 ms until the view has
                // been measured.
                if (width <= 0) {
                    alarmRingtoneTtsTitle.postDelayed({ startTtsTitleGradient() }, 50)
                    return@post
                }
                val colors = intArrayOf(
                    android.graphics.Color.parseColor("#FF5252"),
                    android.graphics.Color.parseColor("#9C27B0"),
                    android.graphics.Color.parseColor("#2196F3"),
                    android.graphics.Color.parseColor("#FF5252")
                )
                // The gradient spans exactly one view width with red at both ends, and MIRROR
                // tiling keeps the colours continuous as it shifts.
                ttsTitleGradient = android.graphics.LinearGradient(
                    0f, 0f, width.toFloat(), 0f,
                    colors, null, android.graphics.Shader.TileMode.MIRROR
                )
                ttsTitleGradientMatrix = android.graphics.Matrix()
                alarmRingtoneTtsTitle.paint.shader = ttsTitleGradient
                ttsTitleGradientAnimator?.cancel()
                // Shifts the gradient by 0 to one width over 5 seconds, then restarts from 0,
                // giving a steady left-to-right sweep.
                ttsTitleGradientAnimator = android.animation.ValueAnimator.ofFloat(0f, width.toFloat()).apply {
                    duration = 5000
                    repeatCount = android.animation.ValueAnimator.INFINITE
                    interpolator = android.view.animation.LinearInterpolator()
                    repeatMode = android.animation.ValueAnimator.RESTART
                    addUpdateListener { animator ->
                        val translateValue = animator.animatedValue as Float
                        ttsTitleGradientMatrix?.setTranslate(translateValue, 0f)
                        ttsTitleGradient?.setLocalMatrix(ttsTitleGradientMatrix)
                        alarmRingtoneTtsTitle.invalidate()
                    }
                    start()
                }
            } catch (_: Exception) {
                // 渐变代码若有异常不影响页面
            }
        }
    }

    /**
     * Cancels the animation, drops the gradient objects and removes the shader so the title
     * returns to its plain colour; errors are ignored.
     */
    private fun stopTtsTitleGradient() {
        try {
            ttsTitleGradientAnimator?.cancel()
            ttsTitleGradientAnimator = null
            ttsTitleGradientMatrix = null
            ttsTitleGradient = null
            alarmRingtoneTtsTitle.paint.shader = null
            alarmRingtoneTtsTitle.invalidate()
        } catch (_: Exception) { }
    }

    /**
     * Re-derives the UI choice from the stored fields: TTS is kept if already chosen, CUSTOM means
     * local, the default asset path means default, and any other path means system.
     */
    private fun syncAlarmRingtoneSelectionFromFields() {
        alarmRingtoneSelection = when {
            alarmRingtoneSelection == AlarmRingtoneSelection.TTS -> AlarmRingtoneSelection.TTS
            ringtoneType == RingtoneType.CUSTOM ->
                AlarmRingtoneSelection.LOCAL
            ringtonePath == DEFAULT_ALARM_RINGTONE_RELATIVE_PATH ->
                AlarmRingtoneSelection.DEFAULT
            else ->
                AlarmRingtoneSelection.SYSTEM
        }
        updateAlarmRingtoneSelectionUi()
    }

    /**
     * The loaded name while the path is unchanged; otherwise the part after the last slash is the
     * asset file name. For example, "a/b/bell.mp3" gives "bell.mp3".
     */
    private fun systemRingtoneName(): String = loadedRingtone?.takeIf { it.first == ringtonePath }?.second
        ?: AlarmRingtoneCatalog.displayNameForAssetFile(ringtonePath.substringAfterLast('/'))

    /**
     * Builds the "当前：" summary for the active choice. The isInitialized check lets callers run
     * before initViews.
     */
    private fun updateAlarmRingtoneSummary() {
        if (!::textAlarmRingtoneSummary.isInitialized) return
        textAlarmRingtoneSummary.text = cs(
            when (alarmRingtoneSelection) {
                AlarmRingtoneSelection.DEFAULT -> {
                    val fileName =
                        DEFAULT_ALARM_RINGTONE_RELATIVE_PATH.substringAfterLast('/')
                    val title = AlarmRingtoneCatalog.displayNameForAssetFile(fileName)
                    "当前：默认 · $title"
                }
                AlarmRingtoneSelection.SYSTEM -> "当前：内置 · ${systemRingtoneName()}"
                AlarmRingtoneSelection.LOCAL -> {
                    // Falls back from the stored name to the uri text after its last "/" and first
                    // ":", so "a/b/audio:42" gives "42", and finally to "自定义铃声".
                    val name = customRingtoneName?.takeIf { it.isNotEmpty() }
                        ?: customRingtonePath?.substringAfterLast('/')?.substringAfter(':')
                        ?: "自定义铃声"
                    "当前：本地 · $name"
                }
                AlarmRingtoneSelection.TTS -> {
                    if (ttsText.isBlank()) "当前：TTS朗读（未填写文案）"
                    else "当前：TTS朗读 · ${ttsText.take(20)}"
                }
            }
        )
    }

    /**
     * Marks exactly one option as selected from alarmRingtoneSelection; the isInitialized check
     * skips this before the views are bound.
     */
    private fun updateAlarmRingtoneSelectionUi() {
        if (!::alarmRingtoneOptionSystem.isInitialized) return
        alarmRingtoneOptionSystem.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.SYSTEM
        alarmRingtoneOptionLocal.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.LOCAL
        alarmRingtoneOptionDefault.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.DEFAULT
        alarmRingtoneOptionTts.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.TTS
    }

    /**
     * Resets every ringtone field to the default asset and clears TTS text, so switching back from
     * TTS or local leaves nothing behind.
     */
    private fun applyDefaultAlarmRingtone() {
        ringtoneType = RingtoneType.SYSTEM
        ringtonePath = DEFAULT_ALARM_RINGTONE_RELATIVE_PATH
        customRingtonePath = null
        customRingtoneName = null
        ttsText = ""
        alarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT
        updateAlarmRingtoneSummary()
        updateAlarmRingtoneSelectionUi()
    }

    /**
     * Edits the TTS text in a centred dialog 90% of screen width wide. Confirm stores the trimmed
     * text and selects TTS, cancel changes nothing, preview speaks the current input, and any
     * dismissal stops speech.
     */
    private fun showTtsInputDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_tts_input, null)
        val ttsInputEditText = dialogView.findViewById<TextInputEditText>(R.id.ttsInputEditText)
        val ttsInputCounter = dialogView.findViewById<TextView>(R.id.ttsInputCounter)
        val ttsInputPreview = dialogView.findViewById<View>(R.id.ttsInputPreview)
        // Pre-fills the stored text, or the default text when it is blank, and puts the cursor at
        // the end.
        val initial = ttsText?.takeIf { it.isNotBlank() } ?: getString(R.string.tts_default_text)
        ttsInputEditText.setText(initial)
        ttsInputEditText.setSelection(initial.length)
        ttsInputCounter.text = getString(R.string.tts_input_count, initial.length)

        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        dialog.setCancelable(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Copies the current window attributes before changing width and height, so the other
            // attributes are kept.
            val lp = WindowManager.LayoutParams().apply {
                copyFrom(attributes)
                width = (resources.displayMetrics.widthPixels * 0.9).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            attributes = lp
            setGravity(Gravity.CENTER)
        }

        ttsInputEditText.addTextChangedListener { s ->
            ttsInputCounter.text = getString(R.string.tts_input_count, s?.length ?: 0)
        }
        dialogView.findViewById<View>(R.id.ttsInputCancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.ttsInputConfirm).setOnClickListener {
            // Trimmed text must be non-empty. A blank entry keeps the dialog open with a toast,
            // and the stored text is left unchanged.
            val text = ttsInputEditText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                Toast.makeText(this, cs("请输入要朗读的文案"), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            ttsText = text
            alarmRingtoneSelection = AlarmRingtoneSelection.TTS
            ringtoneType = RingtoneType.SYSTEM
            ringtonePath = ""
            customRingtonePath = null
            customRingtoneName = null
            alarmRingtoneSelection = AlarmRingtoneSelection.TTS
            updateAlarmRingtoneSummary()
            updateAlarmRingtoneSelectionUi()
            dialog.dismiss()
        }
        ttsInputPreview.setOnClickListener {
            if (!ensureTtsAvailable()) return@setOnClickListener
            val text = ttsInputEditText.text?.toString()?.trim().orEmpty()
            if (text.isEmpty()) {
                Toast.makeText(this, cs(getString(R.string.tts_empty_preview)), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Preview loops the text through AlarmTtsHelper; the dismiss listener below stops it.
            AlarmTtsHelper.speakLoopingWithSettings(this, text, TtsEngineUnavailableHandler(this))
        }
        // Stops any preview speech whether the dialog closes by confirm, cancel or back.
        dialog.setOnDismissListener {
            AlarmTtsHelper.stop()
        }
        dialog.show()
    }

    /**
     * Opens the built-in list preselected on the current asset only when a system ringtone is
     * active; a pick switches to SYSTEM and clears any custom choice.
     */
    private fun showAlarmSystemRingtonePicker() {
        val current = if (ringtoneType == RingtoneType.SYSTEM) ringtonePath else null
        ThemeRingtonePickBottomSheet.showSystem(this, current) { picked ->
            ringtoneType = RingtoneType.SYSTEM
            ringtonePath = picked.assetPath
            customRingtonePath = null
            customRingtoneName = null
            alarmRingtoneSelection = AlarmRingtoneSelection.SYSTEM
            updateAlarmRingtoneSummary()
            updateAlarmRingtoneSelectionUi()
        }
    }

    /**
     * Only Android 13 and later need READ_MEDIA_AUDIO; null means no permission is required.
     */
    private fun requiredAudioReadPermission(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO else null

    /**
     * With no required permission this returns true, so older versions never request anything.
     */
    private fun hasAudioReadPermission(): Boolean {
        val perm = requiredAudioReadPermission() ?: return true
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Ignores taps while a list is loading or a picker sheet is open. On Android 13 and later the
     * in-app list is used after the audio permission is granted; older versions use the system
     * document picker.
     */
    private fun requestLocalRingtonePicker() {
        // 正在加载或弹窗未消失时忽略重复点击，避免重复加载铃声列表/重复创建 BottomSheet。
        if (localPickerJob?.isActive == true || ThemeRingtonePickBottomSheet.isPickDialogShowing()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (hasAudioReadPermission()) {
                openLocalRingtonePicker()
            } else {
                awaitingLocalPickerPermission = true
                requiredAudioReadPermission()?.let { requestAudioPermission.launch(it) }
            }
        } else {
            openDocumentAudioLauncher.launch(arrayOf("audio/*"))
        }
    }

    /**
     * Loads candidates on the IO dispatcher, then shows the local picker sheet preselected on the
     * current custom uri and name. The job field blocks parallel loads until it finishes.
     */
    private fun openLocalRingtonePicker() {
        if (localPickerJob?.isActive == true || ThemeRingtonePickBottomSheet.isPickDialogShowing()) return
        localPickerJob = lifecycleScope.launch {
            try {
                val entries = withContext(Dispatchers.IO) {
                    loadLocalRingtoneEntries(this@AlarmAddActivity)
                }
                // Rechecked after the load, because the activity may have finished or another
                // sheet may have opened while this was suspended.
                if (isFinishing || isDestroyed || ThemeRingtonePickBottomSheet.isPickDialogShowing()) return@launch

                val selectedUri = if (ringtoneType == RingtoneType.CUSTOM) customRingtonePath else null
                val selectedName = if (ringtoneType == RingtoneType.CUSTOM) customRingtoneName else null
                ThemeRingtonePickBottomSheet.showLocal(
                    this@AlarmAddActivity,
                    entries,
                    selectedUri,
                    selectedName,
                    PickedAudioHandler(this@AlarmAddActivity)
                )
            } finally {
                // Cleared in finally, so a failed or cancelled load does not block later taps.
                localPickerJob = null
            }
        }
    }

    /**
     * Scans the device for ringtone candidates; suspends, so it runs inside withContext(IO).
     */
    private suspend fun loadLocalRingtoneEntries(activity: AlarmAddActivity): List<DeviceAudioEntry> =
        RingtoneCandidatesLoader(activity)()

    /**
     * Accepts a picked audio uri only if its length is at least 5 seconds and at most 10 minutes.
     * Persistable read access is requested so the uri stays readable later, and every failure ends
     * in a toast with the current choice unchanged.
     */
    fun applyPickedAlarmAudio(uri: Uri) {
        val contentResolver = applicationContext.contentResolver
        try {
            try {
                // Uris that do not offer persistable grants throw SecurityException here; that is
                // ignored and the file is still checked.
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: SecurityException) {
                // ignore
            }
            val displayName = queryAudioDisplayName(uri)

            // A null descriptor means the file cannot be opened, which leads to the run branch's
            // toast.
            contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                try {
                    val player = MediaPlayer()
                    // The player exists only to read the duration in milliseconds and is released
                    // in finally, even when prepare throws.
                    val duration = try {
                        player.setDataSource(pfd.fileDescriptor)
                        player.prepare()
                        player.duration
                    } finally {
                        player.release()
                    }

                    when {
                        // Bounds are exclusive of the accepted range: 4999 ms is rejected, 5000
                        // and exactly 600000 (10 minutes) are accepted, and 600001 is rejected.
                        duration < 5000 ->
                            Toast.makeText(
                                this,
                                cs("铃声长度须超过 5 秒"),
                                Toast.LENGTH_LONG
                            ).show()
                        duration > 600_000 ->
                            Toast.makeText(
                                this,
                                cs("铃声长度不能超过 10 分钟"),
                                Toast.LENGTH_LONG
                            ).show()
                        else -> {
                            ringtoneType = RingtoneType.CUSTOM
                            customRingtonePath = uri.toString()
                            customRingtoneName = displayName
                            alarmRingtoneSelection = AlarmRingtoneSelection.LOCAL
                            updateAlarmRingtoneSummary()
                            updateAlarmRingtoneSelectionUi()
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("AlarmAddActivity", "无法读取音频", e)
                    Toast.makeText(
                        this,
                        cs("无法读取所选音频"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } ?: run {
                Toast.makeText(
                    this,
                    cs("无法读取所选音频"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            LogUtils.e("AlarmAddActivity", "处理音频失败", e)
            Toast.makeText(
                this,
                cs("处理音频失败"),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Uses the provider's DISPLAY_NAME when present and non-blank; otherwise it takes the uri's
     * last path segment after its last "/", and when that is empty as well, the "自定义铃声" label.
     */
    private fun queryAudioDisplayName(uri: Uri): String {
        contentResolver.query(
            uri,
            arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val name = cursor.getString(idx)?.trim().orEmpty()
                    if (name.isNotEmpty()) return name
                }
            }
        }
        // For example a last segment "audio:42" has no "/" and is kept whole as "audio:42".
        val seg = uri.lastPathSegment?.substringAfterLast('/')?.trim().orEmpty()
        return seg.ifEmpty { cs("自定义铃声") }
    }

    /**
     * Clears the inset handlers set on the header and bottom bar and stops the TTS animations
     * before the views go away.
     */
    override fun onDestroy() {
        findViewById<View>(R.id.alarmAddTitleHeader)?.let { StatusBarInsets.clear(it) }
        findViewById<View>(R.id.layoutBottomActions)?.let { StatusBarInsets.clear(it) }
        // Each stop runs only when its view was bound, which it is not if onCreate failed before
        // initViews.
        if (::alarmRingtoneTtsHotBadge.isInitialized) stopTtsHotBadgeAnimation(alarmRingtoneTtsHotBadge)
        if (::alarmRingtoneTtsTitle.isInitialized) stopTtsTitleGradient()
        super.onDestroy()
    }

}
