package com.renvoro.alarm.ui.alarm

import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renvoro.alarm.data.AlarmRingtoneCatalog
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.ui.main.AlarmFragment
import com.renvoro.alarm.ui.main.MainActivity
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.RingThemePreferences
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class AlarmAddActivity : AppCompatActivity() {
    
    companion object {
    }
    
    @Inject
    lateinit var alarmRepository: AlarmRepository
    
    // 基本数据
    private var alarmId: Long = 0
    private var isEditMode: Boolean = false
    private var isEnabled: Boolean = false
    private var hour: Int = 7
    private var minute: Int = 0
    
    // 重复设置
    private var currentRepeatMode: Int = 0 // 0=传统周天模式, 1=日历模式, 2=每月模式, 3=每年模式
    private var currentCalendarType: Int = 0 // 日历类型 (仅在currentRepeatMode=1时有效)
    /**
     * Assigned in saveAlarm from the current selection before any read.
     */
    private lateinit var repeatDays: BooleanArray
    private val selectedSpecificDates: MutableList<String> = mutableListOf()
    /**
     * Zero means no day is chosen. Monthly and yearly modes require values above zero.
     */
    private var monthlyDay: Int = 0
    private var yearlyMonth: Int = 0
    private var yearlyDay: Int = 0
    
    private var snoozeDuration = 0
    private var ringDuration = 0

    
    // 铃声设置
    enum class RingtoneType {
        SYSTEM, CUSTOM
    }
    
    private lateinit var ringtoneType: RingtoneType
    private lateinit var ringtonePath: String
    private var ringtoneEnabled: Boolean = false // 铃声启用状态
    private var customRingtonePath: String? = null // 自定义铃声路径
    private var customRingtoneName: String? = null // 自定义铃声名称
    private lateinit var selectedRingTheme: RingTheme
    /** 声音设置：系统铃声 / 本机选择 / TTS */
    private var alarmRingtoneSelection: AlarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT
    private lateinit var ttsText: String
    
    private var volumeFadeEnabled: Boolean = false // 渐强声效开关
    private var vibration: Boolean = false // 震动开关
    
    /**
     * TTS takes precedence over ringtoneType when choosing path, name and source code.
     */
    private enum class AlarmRingtoneSelection {
        DEFAULT,
        SYSTEM,
        LOCAL,
        TTS,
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
            // When the limit dialog is shown, nothing is validated or saved.
            return // 如果需要支付弹窗，直接返回，不执行保存逻辑
        }
        
        // Validation problems show a message and end the coroutine without saving.
        lifecycleScope.launch {
            try {
                // 使用标准验证
                val finalTitle = validateTitle() ?: return@launch
                
                // Must run before the duplicate check and doSaveAlarm, which both read this
                // lateinit array.
                repeatDays = getRepeatDaysFromSelection()
                
                // 根据重复模式计算实际的repeatMode和isRepeatEnabled
                val finalRepeatMode = when (currentRepeatMode) {
                    // 日历模式
                    1 -> 1
                    // 每月模式
                    2 -> 2
                    // 每年模式
                    3 -> 3
                    // 传统周天模式
                    else -> 0
                }
                // Calendar type and dates are cleared outside calendar mode so stale selections
                // are neither stored nor compared in the duplicate check.
                val finalCalendarType = if (finalRepeatMode == 1) currentCalendarType else 0
                val finalSelectedSpecificDates = if (finalRepeatMode == 1) selectedSpecificDates.toList() else emptyList<String>()
                // Repeat is on only when the active mode has a target. For example, monthly mode
                // with monthlyDay = 15 gives true, and weekday mode with all seven flags false
                // gives false.
                val finalIsRepeatEnabled = when (finalRepeatMode) {
                    1 -> finalSelectedSpecificDates.isNotEmpty()
                    2 -> monthlyDay > 0
                    3 -> yearlyMonth > 0 && yearlyDay > 0
                    else -> repeatDays.any { it }
                }
                
                // 验证日期选择（仅针对日历模式）
                if (finalRepeatMode == 1 && finalSelectedSpecificDates.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AlarmAddActivity, cs("请至少选择一个日期"), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 验证每月模式的日期
                if (finalRepeatMode == 2 && monthlyDay <= 0) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AlarmAddActivity, cs("请选择每月的日期"), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 验证每年模式的日期
                if (finalRepeatMode == 3 && (yearlyMonth <= 0 || yearlyDay <= 0)) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@AlarmAddActivity, cs("请选择每年的日期"), Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                
                // 检查是否存在相同配置的闹钟（编辑模式下跳过重复检查）
                if (!isEditMode) {
                    // Only new alarms are checked. An edited alarm keeps its id and is saved over
                    // its own record.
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
        // A default-style theme drops its saved theme ringtone before the alarm is stored.
        if (selectedRingTheme.isDefaultStyle()) {
            RingThemePreferences.clearThemeRingtone(this@AlarmAddActivity, selectedRingTheme)
        }

        LogUtils.d("AlarmAddActivity", "保存前检查铃声设置: 类型=$ringtoneType, 系统=$ringtonePath, 自定义=$customRingtonePath")
        // TTS is checked first, so it overrides ringtoneType and stores an empty path. A custom
        // ringtone with no path also stores an empty path.
        val finalRingtonePath = if (alarmRingtoneSelection == AlarmRingtoneSelection.TTS) {
            ""
        } else if (ringtoneType == RingtoneType.SYSTEM) {
            ringtonePath
        } else {
            customRingtonePath ?: ""
        }
        val finalRingtoneName = when {
            alarmRingtoneSelection == AlarmRingtoneSelection.TTS -> "TTS朗读"
            ringtoneType == RingtoneType.SYSTEM -> {
                // The part after the last slash is the asset file name. For example,
                // "a/b/bell.mp3" gives "bell.mp3".
                val assetFile = ringtonePath.substringAfterLast("/")
                AlarmRingtoneCatalog.displayNameForAssetFile(assetFile)
            }
            else -> customRingtoneName ?: "自定义铃声"
        }
        val alarm = Alarm(
            id = alarmId,
            hour = hour,
            minute = minute,
            title = finalTitle, // 使用标准验证后的标题
            isEnabled = if (isEditMode) true else isEnabled, // 编辑模式下强制启用，新建时遵循开关状态
            isRepeatEnabled = finalIsRepeatEnabled,
            repeatDays = repeatDays,
            repeatMode = finalRepeatMode, // 使用新的重复模式
            calendarType = finalCalendarType, // 使用新的日历类型
            selectedDates = finalSelectedSpecificDates, // 使用新的选中日期
            monthlyDay = monthlyDay,
            yearlyMonth = yearlyMonth,
            yearlyDay = yearlyDay,
            snoozeDuration = snoozeDuration,
            ringDuration = ringDuration,

            // 铃声来源：0=系统铃声, 1=自定义铃声, 2=TTS
            ttsLocalFile = when {
                // Stored source code is 2 for TTS, 0 for a system ringtone and 1 for a custom one.
                // The branch order keeps TTS ahead of ringtoneType.
                alarmRingtoneSelection == AlarmRingtoneSelection.TTS -> 2
                ringtoneType == RingtoneType.SYSTEM -> 0
                else -> 1
            },
            ringtonePath = finalRingtonePath,
            ringtoneName = finalRingtoneName,
            isRingtoneEnabled = ringtoneEnabled,
            ttsText = if (alarmRingtoneSelection == AlarmRingtoneSelection.TTS) ttsText else "", // TTS文本
            vibrationEnabled = vibration, // 震动总开关
            gradualVolumeEnabled = volumeFadeEnabled, // 渐强声效开关
            specialFeatures = "", // 重置特殊功能
            ringTheme = selectedRingTheme.getStorageKey()
        )
        
        // If saving, scheduling or starting the service throws, the error is shown and finish is
        // skipped, so the page stays open.
        lifecycleScope.launch {
            try {
                // 保存闹钟
                if (isEditMode) {
                    alarmRepository.updateAlarm(alarm)
                } else {
                    // alarmId takes the id returned by the insert. The alarm built above still
                    // holds the earlier id, so scheduling uses a copy carrying this one.
                    alarmId = alarmRepository.insertAlarm(alarm)
                    // 设置自动置顶标识
                    AlarmFragment.setShouldScrollToTopNextUpdate(true)
                    // 设置切换到闹钟页面的标识
                    MainActivity.setShouldSwitchToTimerOnNextResume(true)
                }
                
                // 调度闹钟
                AlarmScheduler.scheduleAlarm(this@AlarmAddActivity, alarm.copy(id = alarmId))
                
                // 通知服务刷新闹钟显示
                val intent = Intent(this@AlarmAddActivity, UnifiedAlarmService::class.java)
                intent.action = "ACTION_REFRESH_NEXT_RING"
                // From Android O on, a background start needs startForegroundService, and the
                // service then has to call startForeground promptly.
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

}
