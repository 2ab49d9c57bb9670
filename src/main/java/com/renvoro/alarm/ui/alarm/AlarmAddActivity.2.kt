package com.renvoro.alarm.ui.alarm

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.alarm.R
import dagger.hilt.android.AndroidEntryPoint

/**
 * Screen for creating or editing an alarm. Here isEditMode only picks the header text; the widgets
 * show whatever the fields hold.
 */
@AndroidEntryPoint
class AlarmAddActivity : Hilt_AlarmAddActivity() {

    /* =========================================================
     *  基础 UI 缓存
     * ========================================================= */

    private lateinit var timeTextView: TextView

    private lateinit var titleEditText: TextInputEditText
    private lateinit var titleInputLayout: TextInputLayout
    private var title: String = ""

    private var isEditMode = false

    /**
     * Shown on snoozeSlider as progress snoozeDuration - 1.
     */
    private var snoozeDuration: Int = 0

    /**
     * Shown on ringDurationSlider as progress ringDuration - 1.
     */
    private var ringDuration: Int = 0

    private lateinit var timeRowContainer: LinearLayout

    private lateinit var snoozeSlider: SeekBar
    private lateinit var snoozeValueTextView: TextView

    private lateinit var ringDurationSlider: SeekBar
    private lateinit var ringDurationValueTextView: TextView

    private lateinit var btnSaveAlarm: View
    private lateinit var btnPreviewRing: View  // 闹钟编辑页：预览按钮
    private lateinit var vibrationSwitch: Switch
    private lateinit var ringThemeRowContainer: LinearLayout
    private lateinit var ringThemeSummaryTextView: TextView
    private lateinit var ringtoneEnabledSwitch: Switch

    // 闹钟编辑页：音量渐增
    private lateinit var volumeFadeSwitch: Switch
    private lateinit var volumeFadeRow: LinearLayout
    private var volumeFadeEnabled: Boolean = false
    private var ringtoneEnabled: Boolean = false
    private var vibration: Boolean = false

    private lateinit var alarmPeriodValueTextView: TextView

    private lateinit var alarmAddTitleText: TextView

    private lateinit var volumeFadeDividerAbove: View

    // ===== 指定日期 =====
    private lateinit var specificDateRadio: RadioButton
    private lateinit var specificDatesContainer: View
    private lateinit var specificDatesChipContainer: android.view.ViewGroup
    private lateinit var tvNoSpecificDate: TextView
    private lateinit var btnAddSpecificDate: View

    private lateinit var textAlarmRingtoneSummary: TextView

    private lateinit var alarmRingtoneOptionSystem: View
    private lateinit var alarmRingtoneOptionLocal: View
    private lateinit var alarmRingtoneOptionDefault: View
    private lateinit var alarmRingtoneOptionTts: View
    private lateinit var alarmRingtoneTtsHotBadge: View
    private lateinit var alarmRingtoneTtsTitle: TextView

    private lateinit var monthlyRadio: RadioButton
    private lateinit var monthlyContainer: View
    private lateinit var yearlyContainer: View
    private lateinit var btnSelectMonthlyDay: MaterialButton

    private lateinit var yearlyRadio: RadioButton
    private lateinit var btnSelectYearlyDate: MaterialButton
    private lateinit var layoutAlarmRingtonePickGroup: View

    /**
     * Finds every view, then copies the current field values into the widgets once. Title,
     * isEditMode, the durations and the switch flags must already hold their final values when
     * this is called, or the defaults are shown instead.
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

        // Runs only after every lookup above. Reading a lateinit view before its findViewById
        // would throw UninitializedPropertyAccessException.
        setupAlarmRingtonePickUi()

        alarmAddTitleText.text = cs(
            if (isEditMode) "修改闹钟" else "新建闹钟"
        )


        updateTimeDisplay()

        // The saved title is set before the watcher below is attached, so filling it in never
        // clears an error or counts as a user edit.
        titleEditText.setText(title)
        configureTitleHintBehavior()

        // 用户一旦开始输入，就隐藏错误提示
        titleEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // Any change clears the validation error, so an old message does not stay on
                // screen once the user starts typing.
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

        // The switch states are restored from the fields before the visibility, repeat and
        // ringtone updates below run.
        vibrationSwitch.isChecked = vibration
        ringtoneEnabledSwitch.isChecked = ringtoneEnabled
        volumeFadeSwitch.isChecked = volumeFadeEnabled

        updateVolumeFadeRowVisibility()

        setupRepeatTypeSelection()
        updateAlarmPeriodValueText()

        // 滑块进度 = 时长 - 1
        snoozeSlider.progress = snoozeDuration - 1
        updateSnoozeValueText()

        // Same zero-based offset as the snooze slider: a ringDuration of 3 becomes progress 2.
        ringDurationSlider.progress = ringDuration - 1
        updateRingDurationValueText()
        updateRingThemeEditorUi()
        syncAlarmRingtoneSelectionFromFields()
        updateAlarmRingtoneSummary()

    }
}
