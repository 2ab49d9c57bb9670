package com.renvoro.alarm.ui.alarm

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.RingThemePreferences
import dagger.hilt.android.AndroidEntryPoint
import java.util.Calendar

@AndroidEntryPoint
class AlarmAddActivity : AppCompatActivity() {

    private lateinit var titleEditText: TextInputEditText
    private var titleHintPlaceholder: CharSequence? = null
    private lateinit var timeTextView: TextView
    private lateinit var snoozeValueTextView: TextView
    private lateinit var ringDurationValueTextView: TextView
    private lateinit var alarmPeriodValueTextView: TextView
    private lateinit var volumeFadeRow: LinearLayout
    private lateinit var volumeFadeDividerAbove: View

    private var hour: Int = 7
    private var minute: Int = 0
    private var snoozeDuration: Int = 0
    private var ringDuration: Int = 0
    private var currentRepeatMode = 0 // 0:按周, 1:指定日期, 2:每月, 3:每年
    private var currentCalendarType = 0 // 0:阳历, 1:农历
    private var ringtoneEnabled = false
    private var selectedRingTheme: RingTheme? = null
    
    private lateinit var btnSelectMonthlyDay: MaterialButton
    private lateinit var btnSelectYearlyDate: MaterialButton
    /**
     * 0 means no day chosen, and the summary and button show the unselected text.
     */
    internal var monthlyDay: Int = 0
    /**
     * The yearly date counts as set only when both month and day are positive.
     */
    internal var yearlyMonth: Int = 0
    internal var yearlyDay: Int = 0
    private var repeatDays = BooleanArray(7)
    private val selectedSpecificDates = mutableListOf<String>()

    private fun showTimePicker() {
        val pickerCalendar = Calendar.getInstance()
        pickerCalendar.set(Calendar.HOUR_OF_DAY, hour)
        pickerCalendar.set(Calendar.MINUTE, minute)

        val dialogBg = ContextCompat.getColor(this, R.color.picker_dialog_bg)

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

        val dialog = pvTimeLocal.dialog
        // The bottom-sheet layout and slide animation apply only when the picker provides a
        // dialog; otherwise it shows with its own defaults.
        if (dialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            // Zeroing the margins lets the rounded container span the full screen width.
            params.leftMargin = 0
            params.rightMargin = 0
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

    private fun updateTimeDisplay() {
        // Pads to two digits, so 7 and 5 display as "07:05".
        val hourStr = if (hour < 10) "0$hour" else "$hour"
        val minuteStr = if (minute < 10) "0$minute" else "$minute"
        timeTextView.text = "$hourStr:$minuteStr"
    }

    private fun updateSnoozeValueText() {
        snoozeValueTextView.text = cs("$snoozeDuration 分钟")
    }

    private fun updateRingDurationValueText() {
        ringDurationValueTextView.text = cs("$ringDuration 分钟")
    }

    internal fun updateAlarmPeriodValueText() {
        val summary = when {
            currentRepeatMode == 1 -> {
                val typeStr = if (currentCalendarType == 1) "阴历" else "阳历"
                val count = selectedSpecificDates.size
                if (count == 0) cs("指定日期·$typeStr") else cs("指定日期·$typeStr($count)")
            }
            currentRepeatMode == 2 -> {
                cs(if (monthlyDay > 0) "每月 $monthlyDay 号" else "每月(未选日期)")
            }
            currentRepeatMode == 3 -> {
                cs(if (yearlyMonth > 0 && yearlyDay > 0) "每年 ${yearlyMonth}月${yearlyDay}日" else "每年(未选日期)")
            }
            // Modes 1–3 are checked first, so the weekday flags are ignored in those modes. The
            // every-day test comes before the never test, so an empty repeatDays array would match
            // this branch.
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

    private fun getCustomWeekdaySummary(): String {
        // Index 0 of repeatDays maps to the first label and index 6 to the last. getOrNull drops
        // any flag beyond the seventh instead of throwing.
        val labels = listOf("一", "二", "三", "四", "五", "六", "周日").map { cs(it) }
        val selected = repeatDays.mapIndexedNotNull { index, isSelected ->
            if (isSelected) labels.getOrNull(index) else null
        }
        // This only runs when no day is selected. updateAlarmPeriodValueText already handles that
        // case, so this line matters only for other callers.
        if (selected.isEmpty()) return cs("只响一次")
        val sep = cs("、")
        return selected.joinToString(sep)
    }

    private lateinit var ringThemeSummaryTextView: TextView

    private fun updateRingThemeEditorUi() {
        // This can be called before the summary view is assigned; the guard avoids the lateinit
        // access exception.
        if (!::ringThemeSummaryTextView.isInitialized) return
        ringThemeSummaryTextView.text = cs(RingThemeUi.titleText(selectedRingTheme))
        updateAlarmRingtonePickVisibility()
    }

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
        val bottomBar = findViewById<View>(R.id.layoutBottomActions) ?: return
        val dm = resources.displayMetrics
        // The base is kept separate from the view's current padding, so repeated inset dispatches
        // replace the bottom padding instead of stacking. For example, density 2.75 gives 49px,
        // and a 66px navigation bar makes the total 115px.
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
        // This forces the listener to run even if insets were dispatched before it was attached.
        ViewCompat.requestApplyInsets(bottomBar)
    }

    private fun showRingThemePickDialog() {
        val root = layoutInflater.inflate(R.layout.bottom_sheet_ring_theme_pick, null)
        
        root.findViewById<TextView>(R.id.bottom_sheet_ring_theme_title).text = cs("选择响铃界面主题")
        root.findViewById<TextView>(R.id.ring_theme_pick_hint).text = cs("共 ${RingThemeUi.ORDER.size} 套，点选一行即可应用。")
        val rowsContainer = root.findViewById<LinearLayout>(R.id.ring_theme_pick_container)
        // Clears any children already in the layout so each theme appears once.
        rowsContainer.removeAllViews()
        val inflater = layoutInflater

        val density = resources.displayMetrics.density
        // The dialog is created before the rows so their click listeners can dismiss it.
        val dialog = Dialog(this, R.style.DialogTheme)

        // 主题设置按钮：点击关闭弹窗并跳转到主题面板
        root.findViewById<View>(R.id.btn_ring_theme_pick_settings).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, RingThemePanelActivity::class.java))
        }

        RingThemeUi.ORDER.forEach { theme ->
                val row = inflater.inflate(
                    R.layout.item_ring_theme_info_row,
                    rowsContainer,
                    false
                )
                row.findViewById<TextView>(R.id.theme_row_title).text = cs(RingThemeUi.titleText(theme))
                val descView = row.findViewById<TextView>(R.id.theme_row_desc)
                val mutedColor = ContextCompat.getColor(this, R.color.fruit_muted_foreground)
                
                val hasCustom = RingThemePreferences.hasCustomAppearance(this, theme)
                val desc = cs(RingThemeUi.catalogDescText(theme))
                if (hasCustom) {
                    val suffix = cs("(已自定义)")
                    val fullText = "$desc $suffix"
                    val spannable = SpannableString(fullText)
                    // The span starts at desc.length + 1 to skip the single space that joins desc
                    // and the suffix, so only the suffix is colored. For example, a 10-character
                    // desc colors indices 11 through fullText.length.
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
                // If the row root is not a MaterialCardView, the card styling is skipped but the
                // row stays clickable.
                val card = row as? com.google.android.material.card.MaterialCardView
                val isSelected = theme == selectedRingTheme
                
                if (isSelected) {
                    card?.setCardBackgroundColor(ContextCompat.getColor(this, R.color.fruit_bg_3))
                    card?.setStrokeWidth((3 * density).toInt())
                    card?.setStrokeColor(ContextCompat.getColor(this, R.color.fruit_purple))
                    card?.cardElevation = 8f
                } else {
                    card?.setCardBackgroundColor(ContextCompat.getColor(this, R.color.fruit_background))
                    // At densities below 1, such as 0.75, the width would truncate to 0; the
                    // minimum keeps a 1px border.
                    card?.setStrokeWidth((1 * density).toInt().coerceAtLeast(1))
                    card?.setStrokeColor(ContextCompat.getColor(this, R.color.fruit_border))
                    card?.cardElevation = 1f
                }

                row.isClickable = true
                row.isFocusable = true
                row.setOnClickListener {
                    selectedRingTheme = theme
                    updateRingThemeEditorUi()
                    dialog.dismiss()
                }
                rowsContainer.addView(row)
        }

        // This must be called before setContentView, or the window feature request fails.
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
        
        // This runs after show so the dialog's text views are attached and visible. Any exception
        // is discarded, and the dialog stays open.
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, this)
        } catch (e: Exception) { }
    }

    private fun configureTitleHintBehavior() {
        // The original hint is captured once. While the field is focused and empty the hint is
        // blanked, and it is restored on blur if the field is still empty. When the field has
        // text, the hint is left unchanged.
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
}
