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

@AndroidEntryPoint(AppCompatActivity::class)
class AlarmAddActivity : com.renvoro.alarm.ui.alarm.Hilt_AlarmAddActivity() {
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
    private lateinit var layoutAlarmRingtonePickGroup: View

    private enum class AlarmRingtoneSelection { DEFAULT, SYSTEM, LOCAL, TTS }

    private var alarmRingtoneSelection: AlarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT

    private var titleHintPlaceholder: CharSequence? = null
    private var ttsTitleGradient: LinearGradient? = null
    private var ttsTitleGradientMatrix: Matrix? = null
    private var ttsTitleGradientAnimator: ValueAnimator? = null

    private var awaitingLocalPickerPermission: Boolean = false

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

    private val openDocumentAudioLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) applyPickedAlarmAudio(uri)
        }
    private lateinit var btnSelectMonthlyDay: MaterialButton
    private lateinit var btnSelectYearlyDate: MaterialButton
    private lateinit var specificDateRadio: RadioButton
    private lateinit var monthlyRadio: RadioButton
    private lateinit var yearlyRadio: RadioButton
    private lateinit var specificDatesChipContainer: ViewGroup
    private lateinit var tvNoSpecificDate: TextView
    private lateinit var btnAddSpecificDate: View
    private lateinit var specificDatesContainer: View
    private lateinit var monthlyContainer: View
    private lateinit var yearlyContainer: View

    // 数据变量
    private var alarmId: Long = 0
    private var isEditMode: Boolean = false
    private var hour = 7
    private var minute = 0
    private var title = ""
    /**
     * One entry per weekday; all false means no weekly repeat is selected.
     */
    private var repeatDays = booleanArrayOf(false, false, false, false, false, false, false)
    private var snoozeDuration = 5
    private var ringDuration = 5
    private var vibration = false
    private var volumeFadeEnabled = false
    private var selectedRingTheme: RingTheme = RingTheme.DEFAULT_TWO
    private var ringtoneType = RingtoneType.SYSTEM
    private var ringtonePath = "sound/bgmusic5.mp3"
    private var customRingtonePath: String? = null
    private var customRingtoneName: String? = null
    private var localPickerJob: Job? = null
    private var ttsText = ""
    private var isEnabled = true
    private var ringtoneEnabled = true

    // 重复模式 0=每周, 1=指定日期, 2=每月某天, 3=每年某日
    private var currentRepeatMode = 0
    // 指定日期列表
    private val selectedSpecificDates = mutableListOf<String>()
    
    // 日历类型：0=公历, 1=农历（用于每月某天和每年某日）
    private var currentCalendarType = 0

    internal var monthlyDay = 0
    internal var yearlyMonth = 0
    internal var yearlyDay = 0

    companion object {
        const val RINGTONE_TYPE_TTS = 2
        /** TTS 正文上限 */
        const val TTS_TEXT_MAX_LENGTH = 1000
    }

    enum class RingtoneType { SYSTEM, CUSTOM }

    private fun convertChineseScript(text: String): String =
        ChineseScriptUtil.convertText(this, text)

    override fun onResume() {
        super.onResume()
        try {
            // Script conversion is reapplied on every resume so a script setting changed elsewhere
            // shows on return; failures here are ignored.
            ChineseScriptUtil.applyStyleChange(window.decorView, this)
        } catch (_: Exception) {}
        // Runs after onCreate has bound the views, so the lateinit fields are ready.
        refreshLocalizedDynamicText()
    }

    private fun refreshLocalizedDynamicText() {
        // Any exception ends the refresh silently, and the updates after the failing one are
        // skipped.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_alarm_add)
        // Converts 15dp to pixels; at density 2.0 this is 30px, added under the status bar inset.
        val titlePadPx = (15 * resources.displayMetrics.density).toInt()
        findViewById<View>(R.id.alarmAddTitleHeader)?.let {
            StatusBarInsets.applyTopPadding(it, titlePadPx)
        }
        
        // 获取传入的闹钟ID
        alarmId = intent.getLongExtra("alarm_id", 0)
        // A missing "alarm_id" extra reads as 0, so any non-positive id opens the screen as a new
        // alarm.
        isEditMode = alarmId > 0
        
        // 设置默认时间为当前时间+2分钟
        if (!isEditMode) {
            val calendar = Calendar.getInstance()
            // Calendar.add carries into the hour and day, so 23:59 becomes 00:01 rather than an
            // invalid time.
            calendar.add(Calendar.MINUTE, 2) // 添加2分钟
            hour = calendar.get(Calendar.HOUR_OF_DAY)
            minute = calendar.get(Calendar.MINUTE)
        }
        
        // Views must be bound before listeners are attached and before loadAlarmData fills them,
        // because they are lateinit.
        initViews()
        setupListeners()
        setupBottomInsets()

        // 如果是编辑模式，加载闹钟数据
        if (isEditMode) {
            loadAlarmData()
        }

        LogUtils.d("AlarmAddActivity", "onCreate完成，模式: ${if (isEditMode) "编辑" else "新建"}, ID: $alarmId")
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 检测触摸事件，判断是否点击在 EditText 之外
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view is EditText) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                // Raw screen coordinates are compared with the field's visible bounds, so a tap on
                // any other view counts as outside.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    // 点击在 EditText 之外，清除焦点并关闭键盘
                    view.clearFocus()
                    // The title error is only shown while editing; leaving the field clears it.
                    if (view == titleEditText) {
                        // 清除焦点时清除错误提示
                        titleInputLayout.error = null
                    }
                    hideKeyboard(view)
                }
            }
        }
        // The event is always passed on, so the tapped view still receives the press after focus
        // is cleared.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 隐藏软键盘
     */
    private fun hideKeyboard(view: View) {
        // A null service from the safe cast means the keyboard is simply left as it is.
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
