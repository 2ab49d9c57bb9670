/*
 * Drives the settings screen with four cards: a read-only user card, a month calendar with holiday
 * and solar-term marks, a voice-type picker, and a battery-whitelist prompt. onViewCreated builds
 * each card once, and onResume rebuilds the battery card and reapplies the script style. User data
 * lives in the "UserInfoPrefs" SharedPreferences and is read with the same keys and defaults in
 * several places, so changing a key or default means changing every use. A voice choice goes
 * through SettingsViewModel, and then an intent to UnifiedAlarmService asks it to refresh the next
 * ring. The four half-hour flags are kept across recreation only through the saved-instance
 * Bundle.
 */
package com.renvoro.alarm.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.haibin.calendarview.SolarTermUtil
import com.renvoro.alarm.R
import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.ui.common.PermissionGuideDialog
import com.renvoro.alarm.ui.common.UserInfoCardComponent
import com.renvoro.alarm.ui.settings.SettingsViewModel
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AdminRoleManager
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.DebounceUtils.setOnDebounceClickListener
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.OemSettingsHelper

import dagger.hilt.android.AndroidEntryPoint

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.joda.time.DateTime

@AndroidEntryPoint(Fragment::class)
class SettingsFragment : Hilt_SettingsFragment(), UserInfoCardComponent.OnUserDataChangedListener {

    private val TAG = "SettingsFragment"

    private val viewModel: SettingsViewModel by viewModels()
    /**
     * Set from a validated preference value in setupUserInfoCard, or from a freshly saved avatar
     * file in the image-picker callback. It is null when no readable avatar file exists.
     */
    private var avatarUri: Uri? = null
    
    // 标记变量，用于在界面不可见时保存状态
    private var dawnHalfHourEnabled: Boolean = false
    /**
     * All four flags start false. onSaveInstanceState writes them to the Bundle and
     * onViewStateRestored reads them back under the same keys. Nothing in this class sets them
     * otherwise, so their values only round-trip across recreation.
     */
    private var amHalfHourEnabled: Boolean = false
    private var pmHalfHourEnabled: Boolean = false
    private var nightHalfHourEnabled: Boolean = false
    
    // 用户信息卡片组件
    private lateinit var userInfoCard: UserInfoCardComponent
    
    // 图片选择器
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A result with no data URI is ignored. Otherwise the image is decoded, cropped to a
            // centred square, written to app storage and shown on the card, and its URI is saved.
            // Any exception on that path, including an IOException rethrown by
            // saveImageToInternalStorage, ends in the toast below.
            result.data?.data?.let { uri ->
                try {
                    // 读取选择的图片
                    val inputStream = requireContext().contentResolver.openInputStream(uri)
                    // decodeStream can return null for an unreadable image; the null then fails
                    // inside createSquareBitmap and lands in the catch block.
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    inputStream?.close()

                    // 创建1:1比例的正方形图片
                    val squareBitmap = createSquareBitmap(bitmap)
                    
                    // 保存正方形图片到内部存储
                    val savedUri = saveImageToInternalStorage(squareBitmap)
                    avatarUri = savedUri
                    
                    // 更新头像
                    userInfoCard.setUserData(
                        name = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE).getString("user_name", "朋友") ?: "朋友",
                        signature = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE).getString("user_signature", "赴时光之约 · 柔声轻唤 · 伴你同行 🌿") ?: "赴时光之约 · 柔声轻唤 · 伴你同行 🌿",
                        avatarUri = savedUri
                    )
                    
                    // 保存头像URI
                    val prefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
                    // commit() writes synchronously, so setupUserInfoCard finds the new URI even
                    // if it runs again right away.
                    prefs.edit().putString("avatar_uri", savedUri.toString()).commit()
                    
                    // 显示保存成功提示
                    onUserDataSaved(UserInfoCardComponent.UserDataType.AVATAR, "")
                    
                } catch (e: Exception) {
                    LogUtils.e(TAG, "处理选择的图片时出错", e)
                    Toast.makeText(requireContext(), "图片处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Only stopMediaPlayer touches this field in this class; it stops and releases whatever player
     * is held and resets the field to null.
     */
    private var mediaPlayer: MediaPlayer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化用户信息卡片组件
        userInfoCard = view.findViewById(R.id.userInfoCard)
        // userInfoCard is lateinit, so it must be looked up before setupUserInfoCard runs; that
        // method also reads and repairs the stored avatar URI.
        setupUserInfoCard()

        // 1. 日历卡片
        setupCalendarCard(view)
        // 2. 语音系统卡片
        setupVoiceSettingsCard(view)

        // 为设置项容器添加点击事件监听，点击空白处清除焦点
        setupCardClickListeners(view)
        // 6. 电池白名单卡片
        setupBatteryWhitelistCard(view)
    }
    
    /**
     * 设置卡片点击监听器，点击空白处清除输入框焦点
     */
    private fun setupCardClickListeners(view: View) {
        // 为ScrollView添加触摸监听
        view.findViewById<ScrollView>(R.id.settings_scroll_view)?.setOnTouchListener { _, _ ->
            // 如果有焦点的输入框，清除焦点并隐藏键盘
            if (activity?.currentFocus != null) {
                // Runs only while some view in the activity holds focus, so plain touches on the
                // scroll view cost nothing.
                clearFocus()
            }
            // Returning true here would swallow every touch and stop the scroll view from
            // scrolling.
            false // 不消费事件，让其他点击事件继续传递
        }
    }

    /**
     * The focused view is captured before clearFocus() so its window token is still at hand for
     * hiding the keyboard.
     */
    private fun clearFocus() {
        // 清除所有输入框的焦点并隐藏键盘
        val currentFocus = activity?.currentFocus
        if (currentFocus != null) {
            currentFocus.clearFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }
    
    /**
     * 触发闹钟服务重新计算下次闹钟时间
     */
    private fun triggerAlarmServiceRecalculation() {
        // sendRecalculateIntent logs its own failures, so this catch only sees exceptions thrown
        // around it; in that case the intent is sent a second time.
        try {
            LogUtils.d(TAG, "触发闹钟服务重新计算下次闹钟时间")
            // 通过startService直接发送重新计算Intent
            sendRecalculateIntent()
        } catch (e: Exception) {
            LogUtils.e(TAG, "触发闹钟服务重新计算时出错: ${e.message}", e)
            // 尝试直接启动服务
            sendRecalculateIntent()
        }
    }
    
    /**
     * 发送重新计算Intent
     */
    private fun sendRecalculateIntent() {
        // From API 26 (O) the service is started with startForegroundService; older versions use
        // startService. The intent carries only the refresh action and no extras.
        try {
            val intent = Intent(requireContext(), UnifiedAlarmService::class.java).apply {
                action = "ACTION_REFRESH_NEXT_RING"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(intent)
            } else {
                requireContext().startService(intent)
            }
            LogUtils.d(TAG, "已发送重新计算Intent给闹钟服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送重新计算Intent失败: ${e.message}", e)
        }
    }

    private fun setupVoiceSettingsCard(view: View) {
        // Each radio button is looked up on its own, so the listener below can set every button's
        // checked state directly.
        val voiceTypeGroup = view.findViewById<RadioGroup>(R.id.voiceTypeGroup)
        val cuteRadio = view.findViewById<RadioButton>(R.id.cuteVoiceRadio)
        val gentleRadio = view.findViewById<RadioButton>(R.id.gentleVoiceRadio)
        val matureRadio = view.findViewById<RadioButton>(R.id.matureVoiceRadio)
        val energeticRadio = view.findViewById<RadioButton>(R.id.energeticVoiceRadio)
        val cantoneseRadio = view.findViewById<RadioButton>(R.id.cantoneseVoiceRadio)

        // 设置单选按钮组监听器
        voiceTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Each branch unchecks the other four buttons, so at most one voice radio stays
                // checked whatever the layout nesting. The cantonese branch also re-checks its own
                // button.
                R.id.cuteVoiceRadio -> {
                    gentleRadio.isChecked = false
                    matureRadio.isChecked = false
                    energeticRadio.isChecked = false
                    cantoneseRadio.isChecked = false
                }
                R.id.gentleVoiceRadio -> {
                    cuteRadio.isChecked = false
                    matureRadio.isChecked = false
                    energeticRadio.isChecked = false
                    cantoneseRadio.isChecked = false
                }
                R.id.matureVoiceRadio -> {
                    cuteRadio.isChecked = false
                    gentleRadio.isChecked = false
                    energeticRadio.isChecked = false
                    cantoneseRadio.isChecked = false
                }
                R.id.energeticVoiceRadio -> {
                    cuteRadio.isChecked = false
                    gentleRadio.isChecked = false
                    matureRadio.isChecked = false
                    cantoneseRadio.isChecked = false
                }
                R.id.cantoneseVoiceRadio -> {
                    cuteRadio.isChecked = false
                    gentleRadio.isChecked = false
                    matureRadio.isChecked = false
                    energeticRadio.isChecked = false
                    cantoneseRadio.isChecked = true
                }
            }
        }

        // 设置试听按钮点击监听器
        view.findViewById<View>(R.id.cuteVoicePreviewButton).setOnDebounceClickListener {
            // Each preview button maps to exactly one VoiceType, and each "set" button below
            // mirrors the same mapping.
            previewVoice(VoiceType.CUTE)
        }
        view.findViewById<View>(R.id.gentleVoicePreviewButton).setOnDebounceClickListener {
            previewVoice(VoiceType.GENTLE)
        }
        view.findViewById<View>(R.id.matureVoicePreviewButton).setOnDebounceClickListener {
            previewVoice(VoiceType.MATURE)
        }
        view.findViewById<View>(R.id.energeticVoicePreviewButton).setOnDebounceClickListener {
            previewVoice(VoiceType.ENERGETIC)
        }
        view.findViewById<View>(R.id.cantoneseVoicePreviewButton).setOnDebounceClickListener {
            previewVoice(VoiceType.CANTONESE)
        }

        // 设置“设置”按钮点击监听器
        view.findViewById<View>(R.id.cuteVoiceSetButton).setOnDebounceClickListener {
            setVoiceType(VoiceType.CUTE)
        }
        view.findViewById<View>(R.id.gentleVoiceSetButton).setOnDebounceClickListener {
            setVoiceType(VoiceType.GENTLE)
        }
        view.findViewById<View>(R.id.matureVoiceSetButton).setOnDebounceClickListener {
            setVoiceType(VoiceType.MATURE)
        }
        view.findViewById<View>(R.id.energeticVoiceSetButton).setOnDebounceClickListener {
            setVoiceType(VoiceType.ENERGETIC)
        }
        view.findViewById<View>(R.id.cantoneseVoiceSetButton).setOnDebounceClickListener {
            setVoiceType(VoiceType.CANTONESE)
        }

        // 从ViewModel中获取当前语音类型并更新UI
        viewModel.alarmSettings.observe(viewLifecycleOwner, Observer { config ->
            when (config.voiceType) {
                // Every VoiceType is mapped to a radio button. SYSTEM_TTS has no button of its own
                // and falls back to the cute-voice button, matching setVoiceType.
                VoiceType.CUTE -> cuteRadio.isChecked = true
                VoiceType.GENTLE -> gentleRadio.isChecked = true
                VoiceType.MATURE -> matureRadio.isChecked = true
                VoiceType.ENERGETIC -> energeticRadio.isChecked = true
                VoiceType.CANTONESE -> cantoneseRadio.isChecked = true
                VoiceType.SYSTEM_TTS -> cuteRadio.isChecked = true // 默认选中萝莉音
            }
        })
    }

    /**
     * Any held MediaPlayer is stopped first. The service intent carries only the
     * ACTION_UPDATE_SETTINGS action; voiceType is used only for the toast text.
     */
    private fun previewVoice(voiceType: VoiceType) {
        // 停止之前的试听
        stopMediaPlayer()
        // 直接调用闹钟服务进行语音试听，而不是使用MediaPlayer
        try {
            // 发送更新设置命令给闹钟服务
            val intent = Intent(requireContext(), UnifiedAlarmService::class.java).apply {
                action = "ACTION_UPDATE_SETTINGS"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                requireContext().startForegroundService(intent)
            } else {
                requireContext().startService(intent)
            }
            // 显示提示
            Toast.makeText(requireContext(), "正在试听${getVoiceTypeName(voiceType)}语音...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            LogUtils.e(TAG, "试听语音失败", e)
            Toast.makeText(requireContext(), "试听失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * isPlaying is checked before stop(), and release() always runs. Clearing the field means a
     * second call does nothing, which is why both previewVoice and onPause can call it freely.
     */
    private fun stopMediaPlayer() {
        mediaPlayer?.apply {
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
    }

    /**
     * If the payment check returns true, nothing changes: no radio update and no save. If
     * alarmSettings has no value yet, the radios update but nothing is saved and the service is
     * not notified.
     */
    private fun setVoiceType(voiceType: VoiceType) {
        val context = requireContext()
        // 检查是否需要弹出付费对话框
        if (ButtonClickChecker.checkAndShowPaymentDialog(context)) {
            return
        }
        // 更新UI上的单选按钮（系统语音时选中萝莉音）
        view?.findViewById<RadioButton>(R.id.cuteVoiceRadio)?.isChecked = (voiceType == VoiceType.CUTE || voiceType == VoiceType.SYSTEM_TTS)
        view?.findViewById<RadioButton>(R.id.gentleVoiceRadio)?.isChecked = (voiceType == VoiceType.GENTLE)
        view?.findViewById<RadioButton>(R.id.matureVoiceRadio)?.isChecked = (voiceType == VoiceType.MATURE)
        view?.findViewById<RadioButton>(R.id.energeticVoiceRadio)?.isChecked = (voiceType == VoiceType.ENERGETIC)
        view?.findViewById<RadioButton>(R.id.cantoneseVoiceRadio)?.isChecked = (voiceType == VoiceType.CANTONESE)

        // 保存到ViewModel
        val currentConfig = viewModel.alarmSettings.value ?: return
        // Only voiceType changes; copy keeps every other field of the current config.
        val newConfig = currentConfig.copy(voiceType = voiceType)
        // On the main dispatcher the steps run in order: save, then toast, then the service
        // refresh request.
        CoroutineScope(Dispatchers.Main).launch {
            viewModel.saveSettings(newConfig)
            Toast.makeText(requireContext(), "已设置为${getVoiceTypeName(voiceType)}语音", Toast.LENGTH_SHORT).show()
            
            // 触发闹钟服务重新计算下次闹钟时间
            triggerAlarmServiceRecalculation()
        }
    }

    /**
     * The when covers every VoiceType, so adding an enum value makes this expression fail to
     * compile until a name is given.
     */
    private fun getVoiceTypeName(voiceType: VoiceType): String {
        return when (voiceType) {
            VoiceType.CUTE -> "萝莉音"
            VoiceType.GENTLE -> "少女音"
            VoiceType.MATURE -> "少年音"
            VoiceType.ENERGETIC -> "学姐音"
            VoiceType.CANTONESE -> "粤语音"
            VoiceType.SYSTEM_TTS -> "系统语音"
        }
    }

    /**
     * 创建1:1比例的正方形图片
     */
    private fun createSquareBitmap(bitmap: Bitmap): Bitmap {
        // Crops the largest centred square. For example, 1200×800 gives size 800, x = (1200−800)/2
        // = 200 and y = 0; a portrait 600×900 gives size 600, x = 0 and y = 150.
        val width = bitmap.width
        val height = bitmap.height
        
        // 计算裁剪区域，取较短边作为正方形边长
        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2
        
        // 创建正方形位图
        return Bitmap.createBitmap(bitmap, x, y, size, size)
    }
    
    /**
     * 保存图片到内部存储
     */
    private fun saveImageToInternalStorage(bitmap: Bitmap): Uri {
        // 获取内部存储目录
        val internalDir = requireContext().getDir("profile_images", Context.MODE_PRIVATE)
        // A millisecond timestamp in the name gives each saved avatar a new file path and
        // therefore a new URI.
        val timestamp = System.currentTimeMillis()
        val imageFile = File(internalDir, "profile_avatar_${timestamp}.jpg")
        
        // Other files starting with "profile_avatar_" are deleted before the new file is written,
        // so at most one avatar file is kept in this directory.
        try {
            // 删除旧的头像文件，避免重复占用空间
            internalDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("profile_avatar_") && file.name != imageFile.name) {
                    file.delete()
                }
            }
            
            // 保存新头像
            FileOutputStream(imageFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                // use closes the stream even if compress throws; JPEG quality 90 is applied to the
                // already squared bitmap.
                out.flush()
            }
            
            LogUtils.d(TAG, "头像已保存到: ${imageFile.absolutePath}")
            // Returns a file-scheme URI. setupUserInfoCard later checks this path with File.exists
            // and canRead.
            return Uri.fromFile(imageFile)
        } catch (e: IOException) {
            LogUtils.e(TAG, "保存头像失败", e)
            // The IOException is logged and rethrown, so the picker callback's catch reports the
            // failure to the user.
            throw e
        }
    }
    
    /**
     * 设置日历卡片
     */
    private fun setupCalendarCard(view: View) {
        // Wires title updates to selection, month and year changes, and rebuilds the holiday marks
        // on every month or year change.
        val calendarView = view.findViewById<com.haibin.calendarview.CalendarView>(R.id.calendarView)
        val calendarTitle = view.findViewById<TextView>(R.id.calendarTitle)
        val todayButton = view.findViewById<FrameLayout>(R.id.fl_today)
        
        // 设置日历周起始为周一
        try { calendarView.setWeekStarWithMon() } catch (_: Exception) {}
        
        // 初始化标题为当前选中日期
        val initial = calendarView.selectedCalendar
        // The title is first filled from the calendar's current selection; updateCalendarTitle
        // treats a zero year or month as unset.
        if (initial != null) {
            updateCalendarTitle(calendarTitle, initial)
        } else {
            updateCalendarTitle(calendarTitle, calendarView.selectedCalendar)
        }
        
        // 设置日期选择监听
        calendarView.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                updateCalendarTitle(calendarTitle, calendar)
            }
            
            override fun onCalendarOutOfRange(calendar: Calendar) {}
        })
        
        // 年份切换时刷新标题与节日标记
        calendarView.setOnYearChangeListener { year ->
            // 使用选中日期所在月进行构建
            val sel = calendarView.getSelectedCalendar()
            // The new year is combined with the currently selected month to rebuild the marks; the
            // title comes from the selection itself.
            updateCalendarTitle(calendarTitle, sel)
            val month = sel.getMonth()
            setupHolidayMarks(calendarView, year, month)
        }
        calendarView.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
            override fun onMonthChange(year: Int, month: Int) {
                // The title needs a Calendar, so a temporary one is built for the first day of the
                // shown month.
                val tmp = Calendar()
                tmp.setYear(year)
                tmp.setMonth(month)
                tmp.setDay(1)
                updateCalendarTitle(calendarTitle, tmp)
                setupHolidayMarks(calendarView, year, month)
            }
        })
        
        // 设置回到今天按钮点击事件
        todayButton.setOnDebounceClickListener {
            // Scrolling to today causes a selection, which updates the title through
            // onCalendarSelect.
            calendarView.scrollToCurrent()
            // 标题交给 onCalendarSelect 自动更新
        }
        
        // 初始设置节日标记：以选中日期所在月为准，无效时使用当前日期
        calendarView.post {
            // Runs after the view is laid out. The selected date is used when it is valid;
            // otherwise java.util.Calendar supplies today, whose MONTH is 0-based (January = 0),
            // hence the +1.
            val sel = calendarView.selectedCalendar
            val y = sel?.year ?: calendarView.curYear
            val m = sel?.month ?: calendarView.curMonth
            if (y > 0 && m > 0) {
                setupHolidayMarks(calendarView, y, m)
            } else {
                val cal = java.util.Calendar.getInstance()
                setupHolidayMarks(calendarView, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1)
            }
        }
    }
    
    /**
     * 更新日历标题
     */
    private fun updateCalendarTitle(titleView: TextView, calendar: Calendar) {
        // A year or month of 0 counts as unset and falls back to the device's current month;
        // otherwise the title reads as "<year>年<month>月".
        val year = calendar.year
        val month = calendar.month
        
        if (year == 0 || month == 0) {
            // 如果无法获取有效日期，使用当前日期
            val currentCal = java.util.Calendar.getInstance()
            val currentYear = currentCal.get(java.util.Calendar.YEAR)
            val currentMonth = currentCal.get(java.util.Calendar.MONTH) + 1
            titleView.text = "${currentYear}年${currentMonth}月"
        } else {
            titleView.text = "${year}年${month}月"
        }
    }
    
    /**
     * 设置节假日标记：
     * - 节假日：由 ChineseDateUtils 判定
     * - 二十四节气：由日历库 SolarTermUtil 提供
     * 节日优先于节气显示
     */
    private fun setupHolidayMarks(calendarView: CalendarView, year: Int, month: Int) {
        // Keys are each day Calendar's toString(), and the whole map is handed to setSchemeDate at
        // the end, replacing the marks shown before.
        val schemeMds = HashMap<String, Calendar>()

        // 构建本年节气索引（yyyyMMdd -> 节气名），不依赖 calendar.solarTerm
        val solarTermIndex = buildSolarTermIndex(year)

        // The loop always runs over 1..31 and stops at the month's real length. For month 2 in a
        // 28-day year, lastDay is 28 and day 29 breaks out, so Joda never sees an invalid date.
        for (day in 1..31) {
            try {
                val cal = Calendar().apply {
                    this.year = year
                    this.month = month
                    this.day = day
                }
                // 保护：若该月不存在该日，结束循环
                val lastDay = java.util.Calendar.getInstance().apply { set(year, month - 1, 1) }
                    .getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
                if (day > lastDay) break

                // 1) 节日
                val festival = getHolidayNameForDate(year, month, day)
                // 2) 节气由本地索引提供
                val key = String.format("%04d%02d%02d", year, month, day)
                // The key must match the yyyyMMdd format buildSolarTermIndex stores: month 3, day
                // 7 yields "03" and "07" after the zero-padded year.
                val term = solarTermIndex[key]
                // A festival wins over a solar term on the same day. A label longer than 4
                // characters is skipped, letting a short solar term show instead.
                val mark = when {
                    canShowOnCalendar(festival) -> festival
                    canShowOnCalendar(term) -> term
                    else -> null
                }

                if (!mark.isNullOrEmpty()) {
                    cal.setScheme(mark)
                    cal.setSchemeColor(0xFF9C27B0.toInt())
                    schemeMds[cal.toString()] = cal
                }
            } catch (e: Exception) {
                // 局部异常不影响其余日期
                com.renvoro.alarm.utils.LogUtils.d(TAG, "设置节日标记时出错: ${e.message}")
            }
        }

        // When nothing qualified, an empty map is passed, which leaves the month with no marks.
        calendarView.setSchemeDate(schemeMds)
    }

    // 判断标签是否显示在日历：仅≤4个字（含4个字）
    private fun canShowOnCalendar(label: String?): Boolean {
        // Length counts UTF-16 chars: a 2-char label passes, and any label over 4 chars, or an
        // empty or null one, fails.
        if (label.isNullOrEmpty()) return false
        return label.length <= 4
    }

    // 构建本年节气索引：从 SolarTermUtil.getSolarTerms(year) 获取 yyyyMMdd 日期 -> 节气名
    private fun buildSolarTermIndex(year: Int): Map<String, String> {
        // Each entry is expected to be an 8-character date followed by a name. Entries shorter
        // than 9 characters are skipped, and a later entry with the same date overwrites an
        // earlier one. Any exception yields an empty map, so no solar terms are marked that year.
        return try {
            val arr = SolarTermUtil.getSolarTerms(year)
            val map = HashMap<String, String>(arr.size)
            for (pair in arr) {
                // 只匹配以8位日期开头且带名称的条目
                if (pair.length >= 9) {
                    val ymd = pair.substring(0, 8)
                    val name = pair.substring(8)
                    if (ymd.isNotEmpty() && name.isNotEmpty()) map[ymd] = name
                }
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }
    
    /**
     * 获取指定日期的节假日名称
     */
    private fun getHolidayNameForDate(year: Int, month: Int, dayOfMonth: Int): String {
        // 构造Joda DateTime
        val dateTime = DateTime(year, month, dayOfMonth, 12, 0)
        
        // 使用ChineseDateUtils获取节假日
        return ChineseDateUtils.getHolidayNameForDate(dateTime, true) ?: ""
    }
    
    /**
     * 设置用户信息卡片
     */
    private fun setupUserInfoCard() {
        // 加载用户数据
        val prefs = requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
        // The fallbacks are the same default strings the picker callback uses, so both paths show
        // the same text when nothing is saved.
        val savedUserName = prefs.getString("user_name", "朋友") ?: "朋友"
        val savedSignature = prefs.getString("user_signature", "赴时光之约 · 柔声轻唤 · 伴你同行 🌿") ?: "赴时光之约 · 柔声轻唤 · 伴你同行 🌿"
        val savedAvatarUriString = prefs.getString("avatar_uri", null)
        
        // 使用 AdminRoleManager 统一获取显示用户名
        val displayUserName = try {
            // AdminRoleManager may change the shown name; if it throws, the raw saved name is
            // used.
            AdminRoleManager.getDisplayUserName(requireContext(), savedUserName)
        } catch (e: Exception) {
            savedUserName
        }
        
        // A stored URI is kept only if its path names an existing, readable file. Otherwise, or
        // when parsing throws, the key is removed with a synchronous commit so later loads skip
        // it.
        if (!savedAvatarUriString.isNullOrEmpty()) {
            try {
                val uri = Uri.parse(savedAvatarUriString)
                // 校验URI对应的文件是否存在、是否可读
                val path = uri.path
                val file = if (path != null) File(path) else null
                if (file != null && file.exists() && file.canRead()) {
                    avatarUri = uri
                    // 注意：不在这里更新头像，统一由 setUserData 处理
                } else {
                    // 文件不存在或不可读，清理无效记录
                    LogUtils.w(TAG, "头像文件不存在或无法读取: $uri")
                    avatarUri = null
                    prefs.edit().remove("avatar_uri").commit()
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "头像URI无效: $savedAvatarUriString", e)
                avatarUri = null
                prefs.edit().remove("avatar_uri").commit()
            }
        } else {
            avatarUri = null
        }
        
        // 设置用户数据
        userInfoCard.setUserData(
            name = displayUserName,
            signature = savedSignature,
            avatarUri = avatarUri
        )

        // 设置为只读模式
        userInfoCard.setEditable(false)

        // 设置只读模式的点击处理器
        userInfoCard.setReadOnlyClickHandlers(
            onNameClick = {
                // 用户名点击提示
                Toast.makeText(requireContext(), "请在\"我的\"菜单页更换用户名", Toast.LENGTH_SHORT).show()
            },
            onSignatureClick = {
                // 个性签名点击提示
                Toast.makeText(requireContext(), "请在\"我的\"菜单页更换个性签名", Toast.LENGTH_SHORT).show()
            },
            onAvatarClick = {
                // 头像点击提示
                Toast.makeText(requireContext(), "请在\"我的\"菜单页更换头像", Toast.LENGTH_SHORT).show()
            }
        )
    }
    
    /**
     * 实现OnUserDataChangedListener接口
     */
    override fun onUserNameChanged(name: String) {
        // 自动保存用户名
        requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("user_name", name)
            .commit()
    }
    
    /**
     * Writes synchronously under "user_signature", the same key read on load and in the picker
     * callback.
     */
    override fun onUserSignatureChanged(signature: String) {
        // 自动保存个性签名
        requireContext().getSharedPreferences("UserInfoPrefs", Context.MODE_PRIVATE)
            .edit()
            .putString("user_signature", signature)
            .commit()
    }
    
    /**
     * The chosen image comes back through pickImage, which crops it, saves it and stores its URI.
     */
    override fun onAvatarClick() {
        // 打开系统图片选择器
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        pickImage.launch(pickIntent)
    }
    
    /**
     * The when covers all three data types; value is not used in the message.
     */
    override fun onUserDataSaved(dataType: UserInfoCardComponent.UserDataType, value: String) {
        val message = when (dataType) {
            UserInfoCardComponent.UserDataType.USER_NAME -> "用户名已自动保存"
            UserInfoCardComponent.UserDataType.SIGNATURE -> "个性签名已自动保存"
            UserInfoCardComponent.UserDataType.AVATAR -> "头像已保存"
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
    
    /**
     * 当Fragment状态保存时调用，此处保存用户状态
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The keys written here must match those read in onViewStateRestored.
        super.onSaveInstanceState(outState)
        // 保存半点准时闹钟的状态
        outState.putBoolean("dawn_half_hour", dawnHalfHourEnabled)
        outState.putBoolean("am_half_hour", amHalfHourEnabled)
        outState.putBoolean("pm_half_hour", pmHalfHourEnabled)
        outState.putBoolean("night_half_hour", nightHalfHourEnabled)
        
        LogUtils.d(TAG, "onSaveInstanceState: 保存状态 - 上午半小时闹钟=$amHalfHourEnabled")
    }
    
    /**
     * 当Fragment状态恢复时调用，此处恢复用户状态
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // A null Bundle means a fresh start, so the flags keep their false defaults.
        if (savedInstanceState != null) {
            // 恢复半点准时闹钟的状态
            dawnHalfHourEnabled = savedInstanceState.getBoolean("dawn_half_hour", false)
            amHalfHourEnabled = savedInstanceState.getBoolean("am_half_hour", false)
            pmHalfHourEnabled = savedInstanceState.getBoolean("pm_half_hour", false)
            nightHalfHourEnabled = savedInstanceState.getBoolean("night_half_hour", false)
            
            LogUtils.d(TAG, "onViewStateRestored: 恢复状态 - 上午半小时闹钟=$amHalfHourEnabled")
        }
    }
    
    override fun onPause() {
        // Any preview playback is stopped when the fragment leaves the foreground.
        super.onPause()
        // 停止试听
        stopMediaPlayer()
        LogUtils.d(TAG, "onPause: 保存状态 - 上午半小时闹钟=$amHalfHourEnabled")
    }
    
    override fun onResume() {
        super.onResume()
        LogUtils.d(TAG, "onResume: 恢复状态 - 上午半小时闹钟=$amHalfHourEnabled")
        // The battery card is rebuilt on each resume so it reflects a whitelist change made in
        // system settings. Failures in the script style change are ignored.
        view?.let { rootView ->
            setupBatteryWhitelistCard(rootView)
            try { ChineseScriptUtil.applyStyleChange(rootView, requireContext()) } catch (_: Exception) {}
        }
    }
    
    /**
     * 设置电池白名单卡片
     */
    private fun setupBatteryWhitelistCard(view: View) {
        // Runs from both onViewCreated and onResume; each run replaces the button's click
        // listener.
        val batteryCard = view.findViewById<MaterialCardView>(R.id.batteryWhitelistCard)
        val btn = view.findViewById<MaterialButton>(R.id.batteryWhitelistCardButton)
        val msg = view.findViewById<TextView>(R.id.batteryWhitelistCardMessage)
        val isHuawei = OemSettingsHelper.isHuaweiOrHonorDevice()
        val isOemBrand = isHuawei || OemSettingsHelper.isOppoDevice() || OemSettingsHelper.isVivoDevice()
        val isIgnoring = isIgnoringBatteryOptimizations()
        // 常规品牌且已允许后台时隐藏卡片；OEM 品牌需单独提示
        batteryCard.visibility = if (isOemBrand || !isIgnoring) View.VISIBLE else View.GONE
        if (batteryCard.visibility != View.VISIBLE) return
        if (isHuawei) {
            msg?.text = "未允许本应用后台活动权限可能会导致闹钟响铃中断。是否现在进行设置？(如已设置请忽略)"
        }
        // The brand is re-checked on click in the order Huawei/Honor, Vivo, Oppo. Each OEM branch
        // opens a guide dialog whose "go" action shows a long toast and then opens the vendor
        // page. Any other brand falls through to the standard exemption request.
        btn.setOnDebounceClickListener {
            when {
                OemSettingsHelper.isHuaweiOrHonorDevice() -> {
                    val hint = "请在即将打开的'应用信息'页面中找到'耗电详情'菜单，点击会看到'启动管理'项，关闭'自动管理'，然后打开'允许后台活动'。如果打开的是其他页面，请手动进入'应用启动管理'页，确保应用可以后台运行。（如已设置请忽略）"
                    PermissionGuideDialog.show(
                        context = requireContext(),
                        layoutInflater = layoutInflater,
                        title = "权限设置引导",
                        contentLayoutRes = R.layout.dialog_huawei_battery_hint,
                        onGo = {
                            Toast.makeText(requireContext(), hint, Toast.LENGTH_LONG).show()
                            OemSettingsHelper.openHuaweiBatteryDetailIfPossible(requireContext())
                        }
                    )
                }
                OemSettingsHelper.isVivoDevice() -> {
                    val hint = "请在'应用详情'进入'后台高耗电管理'或'自启动管理'，并为'浅夏闹钟'打开相关权限；如有'允许应用后台行为'或类似选项，请一并开启。"
                    PermissionGuideDialog.show(
                        context = requireContext(),
                        layoutInflater = layoutInflater,
                        title = "权限设置引导",
                        contentLayoutRes = R.layout.dialog_vivo_battery_hint,
                        onGo = {
                            Toast.makeText(requireContext(), hint, Toast.LENGTH_LONG).show()
                            OemSettingsHelper.openVivoBatteryDetailIfPossible(requireContext())
                        }
                    )
                }
                OemSettingsHelper.isOppoDevice() -> {
                    val hint = "请在即将打开的'应用详情'页面中找到'耗电管理'菜单，然后打开'允许应用后台行为'开关，确保应用可以后台运行。（如已设置请忽略）"
                    PermissionGuideDialog.show(
                        context = requireContext(),
                        layoutInflater = layoutInflater,
                        title = "OPPO 权限设置引导",
                        contentLayoutRes = R.layout.dialog_oppo_battery_hint,
                        onGo = {
                            Toast.makeText(requireContext(), hint, Toast.LENGTH_LONG).show()
                            OemSettingsHelper.openOppoBatteryDetailIfPossible(requireContext())
                        }
                    )
                }
                else -> requestBatteryOptimizationExemption()
            }
        }
    }
    
    /**
     * 检查是否在电池白名单中
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        // PowerManager.isIgnoringBatteryOptimizations reports whether this package is exempt from
        // battery optimizations.
        val powerManager = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)
    }
    
    /**
     * 请求电池优化豁免
     */
    fun requestBatteryOptimizationExemption() {
        // First tries the per-package exemption request. If that activity cannot start, it opens
        // the general optimization list with a hint; if that also fails, it logs and shows a
        // manual-setup toast.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:${requireContext().packageName}")
        
        try {
            startActivity(intent)
        } catch (e: Exception) {
            // 如果无法直接打开请求页面，则打开电池优化设置列表
            try {
                val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                startActivity(settingsIntent)
                Toast.makeText(requireContext(), "请在列表中找到本应用并允许后台运行", Toast.LENGTH_LONG).show()
            } catch (e2: Exception) {
                LogUtils.e(TAG, "无法打开电池优化设置", e2)
                Toast.makeText(requireContext(), "无法打开电池优化设置，请手动设置", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
