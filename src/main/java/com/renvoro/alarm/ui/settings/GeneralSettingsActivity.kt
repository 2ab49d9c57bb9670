/*
 * Shows and edits the app-wide display and alarm options: font scale, simplified or traditional
 * script, 12/24-hour clock, alarm algorithm, and TTS rate, pitch and repeat interval. onCreate
 * binds the widgets, reads every stored value into the mirror fields, pushes them into the widgets
 * while suppressCallbacks is set, and only then attaches listeners. Font size and script are saved
 * the moment they change and trigger applyGlobalDisplay. The hour format and algorithm are saved
 * from their group listeners. The TTS sliders update only their labels while dragging and are
 * saved on touch release through a mutex-guarded read-modify-write.
 */
package com.renvoro.alarm.ui.settings

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.renvoro.alarm.R
import com.renvoro.alarm.data.local.AlarmPreferences
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.util.AppDisplaySettings
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.util.FontScaleUtil
import com.renvoro.alarm.utils.Constants
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.StatusBarInsets

import java.util.Locale

import kotlin.math.round

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 通用设置页面: 字体大小 / 字体样式(简繁) / 12/24 小时制 / 闹钟算法 / TTS 语速、语调、循环间隔.
 */
class GeneralSettingsActivity : AppCompatActivity() {

    /**
     * Lazy, so applicationContext is first read after the activity is attached, not during
     * construction.
     */
    private val alarmPreferences by lazy { AlarmPreferences(applicationContext) }
    /**
     * Holds the key "font_chinese_style"; the code only writes "simplified" or "traditional", and
     * any other stored value is shown as simplified.
     */
    private val fontPrefs by lazy { getSharedPreferences("font_scale_prefs", MODE_PRIVATE) }
    /**
     * Serialises persistTtsSettings, so each read-modify-write reads only after the previous write
     * has finished.
     */
    private val ttsWriteMutex = Mutex()

    private lateinit var hourFormatGroup: RadioGroup
    private lateinit var format12Radio: RadioButton
    private lateinit var format24Radio: RadioButton
    private lateinit var fontSizeSeekBar: SeekBar
    private lateinit var tvFontSizeTitle: TextView
    private lateinit var tvFontStyleTitle: TextView
    private lateinit var rbSimplified: RadioButton
    private lateinit var rbTraditional: RadioButton
    private lateinit var ttsRateSeekBar: SeekBar
    private lateinit var ttsPitchSeekBar: SeekBar
    private lateinit var ttsIntervalSeekBar: SeekBar
    private lateinit var tvTtsRateTitle: TextView
    private lateinit var tvTtsPitchTitle: TextView
    private lateinit var tvTtsIntervalTitle: TextView
    // 闹钟算法切换
    private lateinit var alarmAlgorithmGroup: RadioGroup
    private lateinit var preciseAlarmRadio: RadioButton
    private lateinit var powerSavingAlarmRadio: RadioButton
    /**
     * Mirrors the checked algorithm radio; the group listener compares against it to ignore
     * re-selecting the current mode.
     */
    private var isPreciseAlarm = true

    private var fontScale = 1.0f
    private var fontStyle = "simplified"
    private var is24Hour = true
    private var ttsRate = 1.0f
    private var ttsPitch = 1.0f
    /**
     * Repeat interval in seconds, shown as "…秒"; every assignment clamps it to 1..5.
     */
    private var ttsInterval = 2

    /** 暂停 OnCheckedChange / OnSeekBarChanged 副作用以避免 setState 时误触发持久化 */
    private var suppressCallbacks = false

    /**
     * bindViews must run before loadSettings, which writes into the lateinit views. setupListeners
     * runs last, so the initial progress and check changes reach no listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启用沉浸式系统条
        ImmersiveSystemBars.enable(this, true)
        setContentView(R.layout.activity_general_settings)

        // 顶部 header 留出状态栏空间, 内容区留出底部空间
        val density = resources.displayMetrics.density
        // Padding is given in dp and converted to px; at density 2.0 the header gets 16 px and the
        // content 32 px.
        findViewById<View>(R.id.general_settings_header)
            ?.let { StatusBarInsets.applyTopPadding(it, (8 * density).toInt()) }
        findViewById<View>(R.id.general_settings_content)
            ?.let { StatusBarInsets.applyBottomPadding(it, (16 * density).toInt()) }

        findViewById<View>(R.id.btn_general_settings_back).setOnClickListener { finish() }

        bindViews()
        loadSettings()
        setupListeners()

        // 静态文字接入繁简切换
        ChineseScriptUtil.applySavedStyleToVisibleText(window.decorView, this)
    }

    /**
     * Re-applies the script in case it was changed on another screen; any exception from the
     * conversion is ignored.
     */
    override fun onResume() {
        super.onResume()
        // 重新套用繁简
        try {
            ChineseScriptUtil.applyStyleChange(window.decorView, this)
        } catch (_: Exception) {
        }
        // 动态标签用 setStyledText 写入 TextView, 这里手工重写一次
        refreshAlgorithmLabels()
        refreshDynamicTitles()
    }

    override fun onDestroy() {
        findViewById<View>(R.id.general_settings_header)?.let { StatusBarInsets.clear(it) }
        findViewById<View>(R.id.general_settings_content)?.let { StatusBarInsets.clear(it) }
        super.onDestroy()
    }

    private fun bindViews() {
        hourFormatGroup = findViewById(R.id.hourFormatGroup)
        format12Radio = findViewById(R.id.format12Radio)
        format24Radio = findViewById(R.id.format24Radio)
        fontSizeSeekBar = findViewById(R.id.fontSizeSeekBar)
        tvFontSizeTitle = findViewById(R.id.tvFontSizeTitle)
        tvFontStyleTitle = findViewById(R.id.tvFontStyleTitle)
        rbSimplified = findViewById(R.id.rbFontStyleSimplified)
        rbTraditional = findViewById(R.id.rbFontStyleTraditional)
        ttsRateSeekBar = findViewById(R.id.ttsRateSeekBar)
        ttsPitchSeekBar = findViewById(R.id.ttsPitchSeekBar)
        ttsIntervalSeekBar = findViewById(R.id.ttsIntervalSeekBar)
        tvTtsRateTitle = findViewById(R.id.tvTtsRateTitle)
        tvTtsPitchTitle = findViewById(R.id.tvTtsPitchTitle)
        tvTtsIntervalTitle = findViewById(R.id.tvTtsIntervalTitle)
        alarmAlgorithmGroup = findViewById(R.id.alarmAlgorithmGroup)
        preciseAlarmRadio = findViewById(R.id.preciseAlarmRadio)
        powerSavingAlarmRadio = findViewById(R.id.powerSavingAlarmRadio)
    }

    /**
     * Font scale, script, clock format and algorithm come from separate stores. TTS values come
     * from the alarmSettings flow.
     */
    private fun loadSettings() {
        fontScale = FontScaleUtil.getSavedScale(this)
        fontStyle = fontPrefs.getString("font_chinese_style", "simplified") ?: "simplified"
        is24Hour = alarmPreferences.getIs24HourFormatCached()
        isPreciseAlarm = Constants.isPreciseAlarmEnabled(this)

        // TTS 设置同步读取一次, 失败时使用默认值
        val currentSettings = try {
            // Blocks the main thread until the flow's first emission on IO. Any exception falls
            // back to a default AlarmSettings.
            runBlocking(Dispatchers.IO) { alarmPreferences.alarmSettings.first() }
        } catch (_: Exception) {
            AlarmSettings()
        }
        ttsRate = currentSettings.ttsSpeechRate
        ttsPitch = currentSettings.ttsPitch
        ttsInterval = currentSettings.ttsRepeatInterval

        suppressCallbacks = true
        // round is needed because float division can land just under a whole number. For example,
        // 1.1 gives (1.1-0.8)/0.1 ≈ 3, so the progress is 3. A scale outside 0.8..1.3 pins to 0 or
        // 5.
        fontSizeSeekBar.progress = round((fontScale - 0.8f) / 0.1f).toInt().coerceIn(0, 5)
        (if (fontStyle == "traditional") rbTraditional else rbSimplified).isChecked = true
        (if (is24Hour) format24Radio else format12Radio).isChecked = true
        (if (isPreciseAlarm) preciseAlarmRadio else powerSavingAlarmRadio).isChecked = true
        // Truncating conversion: a rate of 1.0 gives 0.5/0.05 = 10, and 2.0 gives 30.
        ttsRateSeekBar.progress = ((ttsRate - 0.5f) / 0.05f).toInt().coerceIn(0, 30)
        // A pitch of 1.0 gives 0.5/0.075 ≈ 6.67, which truncates to progress 6.
        ttsPitchSeekBar.progress = ((ttsPitch - 0.5f) / 0.075f).toInt().coerceIn(0, 20)
        ttsIntervalSeekBar.progress = ttsInterval.coerceIn(1, 5)
        suppressCallbacks = false

        // 刷新动态标签
        refreshAlgorithmLabels()
        refreshDynamicTitles()
    }

    private fun setupListeners() {
        // Runs on every progress change, including programmatic ones, but persists and broadcasts
        // only when fromUser is true.
        fontSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 3 maps to 3*0.1+0.8 = 1.1.
                fontScale = computeFontScale(progress)
                refreshDynamicTitles()
                // 用户拖动时立即持久化并全局刷新
                if (fromUser) {
                    FontScaleUtil.persistScale(this@GeneralSettingsActivity, fontScale)
                    // applyGlobalDisplay sets the new default scale after rescaling visible text
                    applyGlobalDisplay()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 字体样式 radio: 简体/繁体两个 RadioButton 手动互斥
        rbSimplified.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !suppressCallbacks) {
                // The two buttons are kept exclusive by hand. Unchecking the other one fires its
                // listener with isChecked false, and the guard ignores it. commit writes
                // synchronously, so the new style is stored before applyGlobalDisplay runs.
                rbTraditional.isChecked = false
                fontPrefs.edit().putString("font_chinese_style", "simplified").commit()
                fontStyle = "simplified"
                applyGlobalDisplay()
            }
        }
        rbTraditional.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !suppressCallbacks) {
                rbSimplified.isChecked = false
                fontPrefs.edit().putString("font_chinese_style", "traditional").commit()
                fontStyle = "traditional"
                applyGlobalDisplay()
            }
        }

        // Any checked id other than format24Radio is treated as 12-hour.
        hourFormatGroup.setOnCheckedChangeListener { _, checkedId ->
            if (suppressCallbacks) return@setOnCheckedChangeListener
            val newIs24 = checkedId == R.id.format24Radio
            onHourFormatChanged(newIs24)
        }

        // 闹钟算法切换: 写入 SharedPreferences 并通知 UnifiedAlarmService
        alarmAlgorithmGroup.setOnCheckedChangeListener { _, checkedId ->
            if (suppressCallbacks) return@setOnCheckedChangeListener
            val newPreciseAlarm = checkedId == R.id.preciseAlarmRadio
            // Skips the write, service call and toast when the chosen mode is already active.
            if (newPreciseAlarm == isPreciseAlarm) return@setOnCheckedChangeListener
            isPreciseAlarm = newPreciseAlarm
            // Key "alarm_algorithm": true means precise, false means power-saving. It is written
            // synchronously before the service is notified.
            getSharedPreferences("com.renvoro.alarm_preferences", MODE_PRIVATE)
                .edit()
                .putBoolean("alarm_algorithm", newPreciseAlarm)
                .commit()
            try {
                // A failure in the service hook is swallowed, so the toast is still shown.
                UnifiedAlarmService.onAlarmAlgorithmChanged()
            } catch (_: Exception) {
            }
            // The message is converted to the current script before display.
            val msg = if (newPreciseAlarm) "已切换到精准闹钟模式" else "已切换到省电闹钟模式"
            Toast.makeText(
                this,
                ChineseScriptUtil.convertText(this, msg),
                Toast.LENGTH_SHORT
            ).show()
        }

        // TTS 滑块: 拖动时更新标签, 松手才持久化
        ttsRateSeekBar.setOnSeekBarChangeListener(ttsSeekBarListener { value ->
            ttsRate = ((value.coerceIn(0, 30) * 0.05f) + 0.5f).coerceIn(0.5f, 2.0f)
            // The rate above maps progress 10 to 1.0 and progress 30 to 2.0. Only the label
            // changes here; the value is saved when the finger lifts.
            refreshDynamicTitles()
        })
        // Progress 10 maps to 10*0.075+0.5 = 1.25, and progress 20 to 2.0.
        ttsPitchSeekBar.setOnSeekBarChangeListener(ttsSeekBarListener { value ->
            ttsPitch = ((value.coerceIn(0, 20) * 0.075f) + 0.5f).coerceIn(0.5f, 2.0f)
            refreshDynamicTitles()
        })
        // The interval is the progress itself, clamped to 1..5 seconds.
        ttsIntervalSeekBar.setOnSeekBarChangeListener(ttsSeekBarListener { value ->
            ttsInterval = value.coerceIn(1, 5)
            refreshDynamicTitles()
        })
    }

    /**
     * onProgress runs for every change. Persistence is tied to onStopTrackingTouch, so progress
     * changes that never end a touch drag are not saved.
     */
    private fun ttsSeekBarListener(onProgress: (Int) -> Unit): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                onProgress(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // 松手后再持久化
                persistTtsSettings()
            }
        }
    }

    /**
     * Progress 0 gives 0.8 and progress 5 gives 1.3; the outer clamp keeps float drift inside that
     * range.
     */
    private fun computeFontScale(progress: Int): Float =
        (progress.coerceIn(0, 5) * 0.1f + 0.8f).coerceIn(0.8f, 1.3f)

    /**
     * Every label goes through setStyledText so it follows the chosen script. The font scale uses
     * the default locale, while the TTS values use Locale.US so they always show a '.' decimal
     * point.
     */
    private fun refreshDynamicTitles() {
        val styleText = if (fontStyle == "traditional") "繁体" else "简体"
        ChineseScriptUtil.setStyledText(
            tvFontSizeTitle,
            this,
            String.format(Locale.getDefault(), "软件字体大小:%.1fx", fontScale)
        )
        ChineseScriptUtil.setStyledText(
            tvFontStyleTitle,
            this,
            "软件字体样式:$styleText"
        )
        ChineseScriptUtil.setStyledText(
            tvTtsRateTitle,
            this,
            String.format(Locale.US, "语速:%.2fx", ttsRate)
        )
        ChineseScriptUtil.setStyledText(
            tvTtsPitchTitle,
            this,
            String.format(Locale.US, "语调:%.2fx", ttsPitch)
        )
        ChineseScriptUtil.setStyledText(
            tvTtsIntervalTitle,
            this,
            String.format(Locale.US, "循环间隔:%d秒", ttsInterval)
        )
    }

    /**
     * 闹钟算法选项标题样式: 主文本 + 紫色 (#9C27B0) 10dp 小字说明.
     */
    private fun buildAlarmAlgorithmLabel(main: String, recTag: String): CharSequence {
        // The colour and size spans cover only the tag, from mainEnd to tagEnd.
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from inheriting them.
        val ssb = SpannableStringBuilder()
        ssb.append(main)
        val mainEnd = ssb.length
        ssb.append(recTag)
        val tagEnd = ssb.length
        ssb.setSpan(
            ForegroundColorSpan(Color.parseColor("#9C27B0")),
            mainEnd,
            tagEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ssb.setSpan(
            AbsoluteSizeSpan(10, true),
            mainEnd,
            tagEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return ssb
    }

    /**
     * 用 setStyledText 写入算法 RadioButton 标题, 兼容繁简切换.
     * 调用时机: loadSettings 初始化 / OnResume applyStyleChange 之后.
     */
    private fun refreshAlgorithmLabels() {
        ChineseScriptUtil.setStyledText(
            preciseAlarmRadio,
            this,
            buildAlarmAlgorithmLabel("精准闹钟", "(更准时但阻止系统休眠略耗电,推荐)")
        )
        ChineseScriptUtil.setStyledText(
            powerSavingAlarmRadio,
            this,
            buildAlarmAlgorithmLabel("省电闹钟", "(更省电但响铃可能会略有延迟,不推荐)")
        )
    }

    private fun onHourFormatChanged(newIs24: Boolean) {
        // is24Hour is updated before the asynchronous write, so a quick second toggle is compared
        // against the new value.
        if (newIs24 == is24Hour) return
        is24Hour = newIs24
        lifecycleScope.launch {
            try {
                // A failed write is ignored, and the display refresh below still runs.
                withContext(Dispatchers.IO) { alarmPreferences.updateIs24HourFormat(newIs24) }
            } catch (_: Exception) {}
            // lifecycleScope resumes on the main thread after the IO write, so UI work here is
            // allowed.
            applyGlobalDisplay()
            // 更新 RadioGroup UI: 在 suppressCallbacks 期间 setChecked, 避免 listener 循环触发
            suppressCallbacks = true
            (if (newIs24) format24Radio else format12Radio).isChecked = true
            suppressCallbacks = false
        }
    }

    private fun persistTtsSettings() {
        // The values are captured on the main thread at release time, so a later drag cannot
        // change what this write stores.
        val rate = ttsRate
        val pitch = ttsPitch
        val interval = ttsInterval
        lifecycleScope.launch { ttsWriteMutex.withLock { withContext(Dispatchers.IO) {
            // Copies the stored settings and replaces only the three TTS fields, so other fields
            // are kept. If the read fails, those other fields are written with AlarmSettings
            // defaults.
            val currentSettings = try {
                alarmPreferences.alarmSettings.first()
            } catch (_: Exception) {
                AlarmSettings()
            }
            val updatedSettings = currentSettings.copy(
                ttsSpeechRate = rate,
                ttsPitch = pitch,
                ttsRepeatInterval = interval
            )
            try {
                // A failed update is silently dropped, and the sliders keep their new positions.
                alarmPreferences.updateAlarmSettings(updatedSettings)
            } catch (_: Exception) {}
        } } }
    }

    /**
     * 显示设置修改后的全局刷新:
     *  1. AppDisplaySettings.notifyDisplayChanged 通知显示设置已变更
     *  2. refreshDynamicTitles 立即更新当前页面的标签
     *  3. markPendingRefresh 标记其他页面待刷新
     */
    private fun applyGlobalDisplay() {
        AppDisplaySettings.notifyDisplayChanged(this)
        refreshDynamicTitles()
        AppDisplaySettings.markPendingRefresh()
    }
}
