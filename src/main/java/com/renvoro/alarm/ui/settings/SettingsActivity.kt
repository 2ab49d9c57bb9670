/*
 * Shows and edits alarm preferences: 12/24-hour format, battery announcement, the on-the-hour
 * switch and a volume level. onCreate binds the layout, then observes the view model's
 * alarmSettings LiveData to fill the widgets, then attaches the listeners. On save, the widget
 * values are merged with the fields this screen does not edit, taken from the last observed
 * settings, into a new AlarmSettings. That object goes to the view model, after which the activity
 * shows a toast and finishes. An intent flag can also open the feedback dialog of an embedded
 * component.
 */
package com.renvoro.alarm.ui.settings

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.R
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.data.model.NotificationType
import com.renvoro.alarm.data.model.TimeFormat
import com.renvoro.alarm.ui.common.OtherSettingsComponent
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.StatusBarInsets
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hilt generates Hilt_SettingsActivity from this annotation, and extending it lets viewModels()
 * obtain a Hilt-provided SettingsViewModel.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {
    
    private val TAG = "SettingsActivity"
    
    private val viewModel: SettingsViewModel by viewModels()
    
    // 视图组件
    
    private lateinit var hourFormatGroup: RadioGroup
    private lateinit var saveButton: Button
    private lateinit var announceBatterySwitch: Switch
    private lateinit var fullHourZhengSwitch: Switch
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var volumeText: TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_settings)
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px, which is passed to
        // StatusBarInsets as the top padding value for the scroll view.
        val statusPad = (16 * resources.displayMetrics.density).toInt()
        findViewById<View>(R.id.settingsPageScroll)?.let { StatusBarInsets.applyTopPadding(it, statusPad) }

        // Views must be bound first, because the observer and the listeners read the lateinit
        // fields and would throw UninitializedPropertyAccessException otherwise.
        initializeViews()
        loadCurrentSettings()
        setupClickListeners()

        // 如果带有 OPEN_FEEDBACK 参数，自动打开反馈对话框
        if (intent.getBooleanExtra("OPEN_FEEDBACK", false)) {
            // Posts to the main looper with a 300 ms delay, so the dialog opens after onCreate has
            // returned; the ?. call does nothing if the layout has no such component.
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<OtherSettingsComponent>(R.id.other_settings_component)?.openFeedback()
            }, 300)
        }
    }
    
    private fun initializeViews() {
        
        hourFormatGroup = findViewById(R.id.hourFormatGroup)
        saveButton = findViewById(R.id.saveButton)
        
        // 初始化广播相关视图
        announceBatterySwitch = findViewById(R.id.announceBatterySwitch)
        fullHourZhengSwitch = findViewById(R.id.fullHourZhengSwitch)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)
        volumeText = findViewById(R.id.volumeText)

    }
    
    private fun loadCurrentSettings() {
        // The observer runs on each new value while the activity is active, so a later update
        // overwrites whatever the widgets currently show.
        viewModel.alarmSettings.observe(this) { settings ->
            // 加载时间格式设置
            if (settings.is24HourFormat) {
                // Checking one RadioButton in a RadioGroup unchecks its sibling, so only this
                // branch's button ends up selected.
                findViewById<RadioButton>(R.id.format24Radio).isChecked = true
            } else {
                findViewById<RadioButton>(R.id.format12Radio).isChecked = true
            }
            
            // 加载其他设置
            announceBatterySwitch.isChecked = settings.announceBattery
            fullHourZhengSwitch.isChecked = settings.speakZhengOnHour
            volumeSeekBar.progress = settings.volume
            volumeText.text = "${settings.volume}%"
        }
    }
    
    private fun setupClickListeners() {
        // 音量滑块监听
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only refreshes the label; the volume is read from the seek bar at save time, not
            // stored here.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                volumeText.text = "$progress%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        with(DebounceUtils) {
            // setOnDebounceClickListener is an extension defined in DebounceUtils and is brought
            // into scope by with().
            saveButton.setOnDebounceClickListener {
                // 检查是否需要显示付费弹窗
                if (ButtonClickChecker.checkAndShowPaymentDialog(this@SettingsActivity)) {
                    return@setOnDebounceClickListener
                }
                
                // 保存所有设置
                val currentSettings = viewModel.alarmSettings.value
                // Edited fields come from the widgets. alarmType, timeFormat and customTimes are
                // copied from the last observed value, falling back to HALF_HOUR, TIME_ONLY and an
                // empty list if nothing has been observed yet. notificationType is always
                // RINGTONE.
                val settings = AlarmSettings(
                    alarmType = currentSettings?.alarmType ?: AlarmType.HALF_HOUR,
                    notificationType = NotificationType.RINGTONE,
                    timeFormat = currentSettings?.timeFormat ?: TimeFormat.TIME_ONLY,
                    is24HourFormat = hourFormatGroup.checkedRadioButtonId == R.id.format24Radio,
                    customTimes = currentSettings?.customTimes ?: emptyList(),
                    announceBattery = announceBatterySwitch.isChecked,
                    speakZhengOnHour = fullHourZhengSwitch.isChecked,
                    volume = volumeSeekBar.progress
                )
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        LogUtils.d(this@SettingsActivity.TAG, "准备保存设置 - is24Hour=${settings.is24HourFormat}, volume=${settings.volume}")
                        // An exception from saveSettings, the toast or finish goes to the catch,
                        // which logs it, shows its message and leaves the activity open.
                        viewModel.saveSettings(settings)
                        
                        delay(200)
                        
                        // 显示保存成功提示
                        Toast.makeText(this@SettingsActivity, "设置已保存", Toast.LENGTH_SHORT).show()
                        
                        finish()
                    } catch (e: Exception) {
                        LogUtils.e(this@SettingsActivity.TAG, "保存设置失败", e)
                        Toast.makeText(this@SettingsActivity, "保存设置失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
