package com.renvoro.alarm.ui.alarm

import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.repository.AlarmRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * 新增闹钟Activity
 *
 */
@AndroidEntryPoint
class AlarmAddActivity : AppCompatActivity() {

    companion object

    @Inject
    lateinit var alarmRepository: AlarmRepository

    private var alarmId: Long = 0L

    // UI组件
    private lateinit var titleEditText: TextInputEditText
    private lateinit var titleInputLayout: TextInputLayout
    private lateinit var snoozeSlider: SeekBar
    private lateinit var vibrationSwitch: Switch
    private lateinit var ringtoneEnabledSwitch: Switch
    private lateinit var ringDurationSlider: SeekBar
    private lateinit var volumeFadeSwitch: Switch

    // 当前时间
    private var hour: Int = 7
    private var minute: Int = 0

    // 闹钟数据
    private var title: String = ""
    /** 闹铃是否启用 */
    private var isEnabled: Boolean = true
    private var currentRepeatMode: Int = 0
    private var currentCalendarType: Int = 0
    private val selectedSpecificDates: MutableList<String> = mutableListOf()
    var monthlyDay: Int = 0
    var yearlyMonth: Int = 0
    var yearlyDay: Int = 0

    /** 是否为重复闹钟 */
    private var isRepeat: Boolean = false
    private var repeatDays: BooleanArray = BooleanArray(7)
    private var snoozeDuration: Int = 5
    private var vibration: Boolean = false
    private var ringtoneEnabled: Boolean = true
    private var ringDuration: Int = 10
    /** 渐大音开关 */
    private var volumeFadeEnabled: Boolean = false
    private var ringtoneType: RingtoneType = RingtoneType.SYSTEM
    private var ringtonePath: String? = ""
    private var ttsText: String? = ""  // 播报内容
    private var customRingtonePath: String? = null
    private var customRingtoneName: String? = null
    private var selectedRingTheme: RingTheme = RingTheme.fromStorageKey("")

    /** 闹铃铃声栏：默认 / 系统 / 本地 / TTS（仅系统默认风格；其它主题忽略 TTS） */
    private var alarmRingtoneSelection: AlarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT

    private enum class AlarmRingtoneSelection {
        DEFAULT,
        SYSTEM,
        LOCAL,
        TTS
    }

    enum class RingtoneType {
        SYSTEM,
        CUSTOM
    }

    private fun previewAlarm() {
        val isTts = alarmRingtoneSelection == AlarmRingtoneSelection.TTS
        val useAlarmRingtone = selectedRingTheme.isDefaultStyle
        // A system path is passed only for the default ring style with the ringtone enabled. Every
        // other case passes null.
        val previewRingtonePath = if (useAlarmRingtone && ringtoneEnabled && ringtoneType == RingtoneType.SYSTEM) {
            ringtonePath
        } else {
            null
        }
        // A custom URI is passed under the same conditions, but only when ringtoneType is CUSTOM.
        val previewRingtoneUri = if (useAlarmRingtone && ringtoneEnabled && ringtoneType == RingtoneType.CUSTOM) {
            customRingtonePath
        } else {
            null
        }
        val previewRingtoneName: String? = null
        // TTS text is only used with the default ring style. Other themes get an empty string.
        val previewTtsText = if (useAlarmRingtone && isTts) ttsText else ""

        AlarmRingActivity.startPreview(
            context = this,
            hour = hour,
            minute = minute,
            title = titleEditText.text.toString(),
            snoozeDuration = snoozeDuration,
            ringtonePath = previewRingtonePath,
            ringtoneUri = previewRingtoneUri,
            vibration = vibration,
            ringtoneName = previewRingtoneName,
            ringThemeKey = selectedRingTheme.storageKey,
            ringtoneEnabled = ringtoneEnabled,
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
        lifecycleScope.launch {
            try {
                val alarm = alarmRepository.getAlarmById(alarmId)

                // When no alarm has this id, the field defaults stay as they are and the screen
                // acts as a new alarm.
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
                    currentRepeatMode = it.repeatMode
                    currentCalendarType = it.calendarType
                    // Cleared before adding so that loading twice does not duplicate dates.
                    selectedSpecificDates.clear()
                    selectedSpecificDates.addAll(it.specificDates)
                    monthlyDay = it.repeatMonthlyDay
                    yearlyMonth = it.repeatYearlyMonth
                    yearlyDay = it.repeatYearlyDay
                    isRepeat = it.isRepeat

                    // 加载重复设置
                    repeatDays = it.repeatDays
                    // Every repeat field is assigned before this call.
                    setupRepeatTypeSelection()

                    // 加载贪睡时长
                    snoozeDuration = it.snoozeDuration
                    // The slider is zero-based while the duration starts at 1. For example, a
                    // 5-minute snooze sets progress to 4.
                    snoozeSlider.progress = snoozeDuration - 1
                    updateSnoozeValueText()

                    // 加载响铃时长
                    ringDuration = it.ringDuration
                    // Same offset as the snooze slider: progress = ringDuration - 1, so a
                    // 10-minute duration gives progress 9.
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

                    // Stored ringtoneType 0 maps to SYSTEM and any other value to CUSTOM, so a
                    // stored 2 also leaves ringtoneType as CUSTOM. The branch below then treats 2
                    // as TTS and clears both path fields.
                    ringtoneType = if (it.ringtoneType == 0) RingtoneType.SYSTEM else RingtoneType.CUSTOM
                    if (it.ringtoneType == 2) {
                        alarmRingtoneSelection = AlarmRingtoneSelection.TTS
                        ttsText = it.ttsText
                        ringtonePath = ""
                        customRingtonePath = null
                        customRingtoneName = null
                    } else if (ringtoneType == RingtoneType.SYSTEM) {
                        ringtonePath = it.ringtonePath
                        customRingtonePath = null
                        customRingtoneName = null
                    } else {
                        customRingtonePath = it.ringtonePath
                        customRingtoneName = it.ringtoneName
                    }
                    // Runs only after ttsText, ringtonePath and customRingtonePath are all
                    // assigned, so the selection and the summary below reflect the loaded alarm.
                    syncAlarmRingtoneSelectionFromFields()
                    updateAlarmRingtoneSummary()
                    updateAlarmRingtonePickVisibility()
                }
            } catch (e: Exception) {
                // Any exception in the block, including one thrown by a UI update, shows this
                // message and closes the screen.
                Toast.makeText(this@AlarmAddActivity, cs("加载闹钟数据失败"), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * 验证标题
     */
    private fun validateTitle(): String? {
        val input = titleEditText.text?.toString()?.trim() ?: ""
        return when {
            // 1. 超过10个字：红色提示 + 2s清空
            input.length > 10 -> {
                titleInputLayout.error = cs("闹钟名称最多10个字")
                // The error clears itself after 2000 ms. Returning null tells the caller the title
                // is invalid.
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
}
