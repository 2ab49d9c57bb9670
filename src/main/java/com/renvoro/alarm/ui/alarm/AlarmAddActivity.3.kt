package com.renvoro.alarm.ui.alarm

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.renvoro.alarm.R
import com.renvoro.alarm.ui.dialog.AlarmSettingsHelpDialog
import com.renvoro.alarm.ui.dialog.DatePickers
import com.renvoro.alarm.utils.LogUtils
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar

// Holds the field declarations and the setup of the alarm add screen's click, check and
// seek listeners, plus the helper that reacts to the repeat option chosen.
// Members used here but declared elsewhere in the class:
//   fun cs(text: String): String
//   private fun onRepeatRadioChecked(allRepeatRadios: List<RadioButton>, customWeekdaysContainer: FrameLayout, activity: AlarmAddActivity, buttonView: CompoundButton, isChecked: Boolean)
//   private fun refreshSpecificDatesUi()
//   private fun setupCustomWeekdaysSelection()
//   private fun showTimePicker()
//   private fun updateSnoozeValueText()
//   private fun updateRingDurationValueText()
//   fun updateAlarmPeriodValueText()
//   fun updateMonthlyButtonText()
//   fun updateYearlyButtonText()
//   private fun updateVolumeFadeRowVisibility()
//   private fun showRingThemePickDialog()
//   private fun previewAlarm()
//   private fun saveAlarm()
//   private fun updateAlarmRingtonePickVisibility()
@AndroidEntryPoint
class AlarmAddActivity : BaseActivity() {

    private var currentRepeatMode: Int = 0
    private var vibration: Boolean = true
    /**
     * One flag per weekday. The custom weekdays default turns on indices 0 to 4.
     */
    private var repeatDays: BooleanArray = BooleanArray(7)
    private lateinit var timeRowContainer: LinearLayout
    private lateinit var ringThemeRowContainer: LinearLayout
    private lateinit var specificDateRadio: RadioButton
    private lateinit var specificDatesContainer: View
    private lateinit var btnAddSpecificDate: View
    private lateinit var monthlyContainer: View
    private lateinit var btnSelectMonthlyDay: MaterialButton
    private lateinit var monthlyRadio: RadioButton
    private lateinit var yearlyContainer: View
    private lateinit var btnSelectYearlyDate: MaterialButton
    private lateinit var yearlyRadio: RadioButton
    private lateinit var snoozeSlider: SeekBar
    private lateinit var ringDurationSlider: SeekBar
    private lateinit var vibrationSwitch: Switch
    private lateinit var ringtoneEnabledSwitch: Switch
    private lateinit var volumeFadeSwitch: Switch
    private lateinit var btnSaveAlarm: View
    private lateinit var btnPreviewRing: View

    // 闹钟周期选项展开/收起状态
    private var isAlarmPeriodExpanded = false

    /**
     * 0 means unset. The pickers and the repeat handler treat values of 0 or less that way.
     */
    var monthlyDay: Int = 0
    var yearlyMonth: Int = 0
    var yearlyDay: Int = 0
    private var isRepeat: Boolean = true
    private var snoozeDuration: Int = 0
    private var ringDuration: Int = 0
    private var ringtoneEnabled: Boolean = true
    private var volumeFadeEnabled: Boolean = false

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
        
        // Collapsing hides every mode container. Expanding shows only the container of the checked
        // radio, so a collapsed list never leaves one visible.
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
            // The arrow points the other way (180 degrees) while the list is expanded, over a 300
            // ms turn.
            alarmPeriodArrow.animate().rotation(rotation).setDuration(300).start()
        }
        val allRepeatRadios = listOf(
            findViewById<RadioButton>(R.id.dailyRadio),
            findViewById<RadioButton>(R.id.monthlyRadio),
            findViewById<RadioButton>(R.id.yearlyRadio),
            findViewById<RadioButton>(R.id.onceRadio),
            findViewById<RadioButton>(R.id.customWeekdaysRadio),
            findViewById<RadioButton>(R.id.specificDateRadio)
        )
        for (radio in allRepeatRadios) {
            // This fires for both check and uncheck, so the handler gets isChecked and the full
            // radio list.
            radio.setOnCheckedChangeListener { buttonView, isChecked ->
                onRepeatRadioChecked(allRepeatRadios, customWeekdaysContainer, this, buttonView, isChecked)
            }
        }
        btnAddSpecificDate.setOnClickListener {
            // No preset year, month or day is passed.
            DatePickers.showSolarDatePicker(this, null, null, null, solarDatePickCallback(this))
        }
        btnSelectMonthlyDay.setOnClickListener {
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
        snoozeSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // SeekBar progress starts at 0, so the stored snooze value is one higher: progress
                // 0 gives 1 and progress 9 gives 10. It is never 0 once the slider has moved.
                snoozeDuration = progress + 1
                updateSnoozeValueText()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        ringDurationSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Same offset as the snooze slider: progress 0 gives a ring duration of 1, so it
                // is never 0 after a slider change.
                ringDuration = progress + 1
                updateRingDurationValueText()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        vibrationSwitch.setOnCheckedChangeListener { _, isChecked ->
            vibration = isChecked
        }
        // Turning the ringtone off or on also changes which of the fade and ringtone pick rows are
        // visible.
        ringtoneEnabledSwitch.setOnCheckedChangeListener { _, isChecked ->
            ringtoneEnabled = isChecked
            updateVolumeFadeRowVisibility()
            updateAlarmRingtonePickVisibility()
        }
        volumeFadeSwitch.setOnCheckedChangeListener { _, isChecked ->
            volumeFadeEnabled = isChecked
        }

        findViewById<View>(R.id.alarmAddBackButton).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.alarmAddHelpIcon).setOnClickListener {
            // A failure to build or show the help dialog is logged and reported with a toast
            // instead of ending the screen.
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
     * Each callback takes the activity as a parameter and builds a fresh closure per call. The
     * companion itself stores no activity.
     */
    companion object {
        // Adds the picked date (yyyy-MM-dd) to the specific dates unless it is already there
        private val solarDatePickCallback = { activity: AlarmAddActivity ->
            { year: Int, month: Int, day: Int ->
                val targetYmd = String.format("%04d-%02d-%02d", year, month, day)
                // Picking a date already in the list changes nothing, not even the UI refresh.
                if (!activity.selectedSpecificDates.contains(targetYmd)) {
                    activity.selectedSpecificDates.add(targetYmd)
                    // Zero-padded yyyy-MM-dd strings sort in date order, so a plain string sort
                    // keeps the list chronological.
                    activity.selectedSpecificDates.sort()
                    activity.refreshSpecificDatesUi()
                }
            }
        }

        /**
         * Each branch hides the containers of the other modes. Its own container is shown only
         * while the period list is expanded. An id outside the six radios only refreshes the
         * summary text.
         */
        private fun handleRepeatChecked(customWeekdaysContainer: FrameLayout, activity: AlarmAddActivity, checkedId: Int) {
            if (checkedId == R.id.dailyRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.specificDatesContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                // Mode 0 is shared by daily, once and custom weekdays. Only repeatDays and
                // isRepeat tell them apart. Mode 1 is specific dates, 2 is monthly and 3 is
                // yearly.
                activity.currentRepeatMode = 0
                for (i in activity.repeatDays.indices) activity.repeatDays[i] = true
                activity.isRepeat = true
            } else if (checkedId == R.id.monthlyRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.specificDatesContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                activity.currentRepeatMode = 2
                activity.isRepeat = true
                // Monthly falls back to day 1 when no day has been chosen yet.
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
                activity.currentRepeatMode = 3
                activity.isRepeat = true
                // If either part is unset (0), both are reset: month becomes the current month,
                // counted 1 to 12, and day becomes 1. In the third month of the year this gives
                // month 3, day 1.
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
                activity.currentRepeatMode = 0
                // "Once" clears every weekday, so a later switch to custom weekdays starts from
                // the 0 to 4 default.
                for (i in activity.repeatDays.indices) activity.repeatDays[i] = false
                activity.isRepeat = false
            } else if (checkedId == R.id.customWeekdaysRadio) {
                activity.currentRepeatMode = 0
                activity.specificDatesContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                // 只有当闹钟周期列表展开时，才显示每周重复选项
                customWeekdaysContainer.visibility = if (activity.isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                // If no weekday is set (for example after "once" cleared all seven), indices 0 to
                // 4 are switched on so the custom mode never starts empty. A set left by "daily"
                // keeps all seven.
                val noneSelected = activity.repeatDays.none { it }
                if (noneSelected) {
                    for (i in 0..4) activity.repeatDays[i] = true
                }
                activity.setupCustomWeekdaysSelection()
            } else if (checkedId == R.id.specificDateRadio) {
                customWeekdaysContainer.visibility = View.GONE
                activity.monthlyContainer.visibility = View.GONE
                activity.yearlyContainer.visibility = View.GONE
                activity.currentRepeatMode = 1
                // 只有当闹钟周期列表展开时，才显示特定日期选择按钮
                activity.specificDatesContainer.visibility = if (activity.isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                activity.refreshSpecificDatesUi()
            }
            // Runs for every checked id, so the summary text follows each mode change.
            activity.updateAlarmPeriodValueText()
        }

        /**
         * The picked day is stored as given, then the button text and the period summary are
         * refreshed.
         */
        private val monthlyDayPickCallback = { activity: AlarmAddActivity ->
            { day: Int ->
                activity.monthlyDay = day
                activity.updateMonthlyButtonText()
                activity.updateAlarmPeriodValueText()
            }
        }

        /**
         * Month and day are stored together, so the two values always come from the same pick.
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
}
