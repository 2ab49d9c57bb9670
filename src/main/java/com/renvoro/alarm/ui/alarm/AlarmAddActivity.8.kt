package com.renvoro.alarm.ui.alarm

import android.view.View
import android.widget.Toast
import com.renvoro.alarm.R
import com.renvoro.alarm.data.AlarmRingtoneCatalog
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.utils.AlarmTtsHelper
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AlarmAddActivity : BaseActivity() {

    /**
     * This is the UI choice, separate from the stored RingtoneType. DEFAULT, SYSTEM and TTS are
     * all stored as RingtoneType.SYSTEM.
     */
    private enum class AlarmRingtoneSelection {
        DEFAULT,
        SYSTEM,
        LOCAL,
        TTS
    }

    private var ringtoneType: RingtoneType = RingtoneType.SYSTEM
    private var ringtonePath: String = DEFAULT_ALARM_RINGTONE_RELATIVE_PATH
    
    private var customRingtonePath: String? = null

    private var customRingtoneName: String? = null

    private lateinit var layoutAlarmRingtonePickGroup: View

    private lateinit var textAlarmRingtoneSummary: android.widget.TextView

    private lateinit var alarmRingtoneOptionSystem: View

    private lateinit var alarmRingtoneOptionLocal: View

    private lateinit var alarmRingtoneOptionDefault: View

    private lateinit var alarmRingtoneOptionTts: View
    private lateinit var alarmRingtoneTtsHotBadge: View
    private lateinit var alarmRingtoneTtsTitle: android.widget.TextView
    private var ttsTitleGradientAnimator: android.animation.ValueAnimator? = null
    private var ttsTitleGradient: android.graphics.LinearGradient? = null
    private var ttsTitleGradientMatrix: android.graphics.Matrix? = null

    private var alarmRingtoneSelection: AlarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT

    private var ttsText: String = ""

    private var ringtoneEnabled: Boolean = false

    private lateinit var selectedRingTheme: RingTheme

    private fun setupAlarmRingtonePickUi() {
        alarmRingtoneOptionSystem.setOnClickListener { showAlarmSystemRingtonePicker() }
        alarmRingtoneOptionLocal.setOnClickListener { requestLocalRingtonePicker() }
        alarmRingtoneOptionDefault.setOnClickListener { applyDefaultAlarmRingtone() }
        alarmRingtoneOptionTts.setOnClickListener {
            // Returns before any field changes, so the current selection stays when TTS is
            // unavailable.
            if (!ensureTtsAvailable()) return@setOnClickListener
            // Blank text is replaced with the default text, so choosing TTS always starts with
            // something to read.
            if (ttsText.isBlank()) {
                ttsText = getString(R.string.tts_default_text)
            }
            alarmRingtoneSelection = AlarmRingtoneSelection.TTS
            // TTS is stored as SYSTEM with an empty path; only alarmRingtoneSelection marks it as
            // TTS.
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

    private fun updateAlarmRingtonePickVisibility() {
        // This can run before the views are bound. Past this guard, selectedRingTheme must already
        // be set.
        if (!::layoutAlarmRingtonePickGroup.isInitialized) return
        val ttsGroup = layoutAlarmRingtonePickGroup
        // The TTS option is shown only for the default ring style with the ringtone enabled.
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
    
    private fun startTtsHotBadgeAnimation(hotBadge: View) {
        // Cancels any running set first so repeated calls never stack animators. The set is kept
        // in the view tag so the stop method can find it.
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
        hotBadge.setTag(R.id.tag_tts_hot_badge, arrayOf(scaleX, scaleY, alpha))
    }
    
    private fun stopTtsHotBadgeAnimation(hotBadge: View) {
        val tags = hotBadge.getTag(R.id.tag_tts_hot_badge)
        if (tags is Array<*>) {
            tags.forEach { (it as? android.animation.ObjectAnimator)?.cancel() }
        }
        hotBadge.setTag(R.id.tag_tts_hot_badge, null)
        // Cancelling leaves the badge at mid-pulse values, so it is reset to its rest state.
        hotBadge.scaleX = 1f
        hotBadge.scaleY = 1f
        hotBadge.alpha = 1f
    }

    private fun startTtsTitleGradient() {
        alarmRingtoneTtsTitle.post {
            try {
                val width = alarmRingtoneTtsTitle.width
                // Width is 0 until the title has been laid out, so this retries every 50 ms until
                // a real width is known.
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
                ttsTitleGradient = android.graphics.LinearGradient(
                    0f, 0f, width.toFloat(), 0f,
                    colors, null, android.graphics.Shader.TileMode.MIRROR
                )
                ttsTitleGradientMatrix = android.graphics.Matrix()
                alarmRingtoneTtsTitle.paint.shader = ttsTitleGradient
                // startTtsTitleGradient runs on every visibility update, so the previous animator
                // is cancelled first to keep only one running.
                ttsTitleGradientAnimator?.cancel()
                // The gradient spans one title width with MIRROR tiling and is shifted by 0..width
                // every 5 s. For example, at 300 px wide it moves 60 px per second.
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

    private fun stopTtsTitleGradient() {
        try {
            ttsTitleGradientAnimator?.cancel()
            ttsTitleGradientAnimator = null
            ttsTitleGradientMatrix = null
            ttsTitleGradient = null
            // Removing the shader brings back the plain text colour.
            alarmRingtoneTtsTitle.paint.shader = null
            alarmRingtoneTtsTitle.invalidate()
        } catch (_: Exception) { }
    }

    private fun syncAlarmRingtoneSelectionFromFields() {
        alarmRingtoneSelection = when {
            // TTS is sticky here. A TTS pick leaves ringtoneType SYSTEM with an empty path, so
            // without this branch it would be read back as SYSTEM. To leave TTS, assign the
            // selection directly, as applyDefaultAlarmRingtone does.
            alarmRingtoneSelection == AlarmRingtoneSelection.TTS -> AlarmRingtoneSelection.TTS
            ringtoneType == RingtoneType.CUSTOM ->
                AlarmRingtoneSelection.LOCAL
            // DEFAULT is recognised only by path equality, so a built-in pick of that same file
            // also shows as DEFAULT.
            ringtonePath == DEFAULT_ALARM_RINGTONE_RELATIVE_PATH ->
                AlarmRingtoneSelection.DEFAULT
            else ->
                AlarmRingtoneSelection.SYSTEM
        }
        updateAlarmRingtoneSelectionUi()
    }

    private fun updateAlarmRingtoneSummary() {
        if (!::textAlarmRingtoneSummary.isInitialized) return
        val tv = textAlarmRingtoneSummary
        tv.text = cs(
            when (alarmRingtoneSelection) {
                AlarmRingtoneSelection.DEFAULT -> {
                    val fileName =
                        DEFAULT_ALARM_RINGTONE_RELATIVE_PATH.substringAfterLast('/')
                    val title = AlarmRingtoneCatalog.displayNameForAssetFile(fileName)
                    "当前：默认 · $title"
                }
                AlarmRingtoneSelection.SYSTEM -> {
                    val fileName = ringtonePath.substringAfterLast('/')
                    val title = AlarmRingtoneCatalog.displayNameForAssetFile(fileName)
                    "当前：内置 · $title"
                }
                AlarmRingtoneSelection.LOCAL -> {
                    // Falls back from the stored name to the last path segment after any ':'. For
                    // example, ".../document/primary:song.mp3" gives "song.mp3", and the fixed
                    // label is used when both are null.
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

    enum class RingtoneType {
        SYSTEM,
        CUSTOM
    }

    private fun updateAlarmRingtoneSelectionUi() {
        if (!::alarmRingtoneOptionSystem.isInitialized) return
        alarmRingtoneOptionSystem.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.SYSTEM
        alarmRingtoneOptionLocal.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.LOCAL
        alarmRingtoneOptionDefault.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.DEFAULT
        alarmRingtoneOptionTts.isSelected = alarmRingtoneSelection == AlarmRingtoneSelection.TTS
    }

    private fun applyDefaultAlarmRingtone() {
        ringtoneType = RingtoneType.SYSTEM
        ringtonePath = DEFAULT_ALARM_RINGTONE_RELATIVE_PATH
        customRingtonePath = null
        customRingtoneName = null
        // Clears the text, so a later TTS pick starts again from the default text.
        ttsText = ""
        alarmRingtoneSelection = AlarmRingtoneSelection.DEFAULT
        updateAlarmRingtoneSummary()
        updateAlarmRingtoneSelectionUi()
    }

}
