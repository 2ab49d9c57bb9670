/*
 * Lets the user edit a work schedule (start and end time, an optional lunch break and the weekdays
 * worked) and a battery monitor (an on/off switch plus a list of percentage thresholds), then
 * stores both through ToolsWorkSchedule and ToolsBatteryMonitor. Editing state lives in plain
 * fields that onCreate loads before any view is bound; every control writes to those fields and
 * then redraws through refreshUi, updatePreview or the battery render helpers. The lunch break is
 * edited on a RangeSlider in minutes of the day on a 10-minute grid, and each change is clamped
 * into working hours with a minimum gap before being copied back into the hour/minute fields.
 * Nothing is stored until the save button passes both validations; the schedule is then saved on
 * the main thread and the battery config on an IO coroutine, after which the screen finishes with
 * RESULT_OK.
 */
package com.renvoro.alarm.ui.tools

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.google.android.material.slider.RangeSlider
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.ImmersiveSystemBars
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.StatusBarInsets
import com.renvoro.alarm.utils.ToolsBatteryMonitor
import com.renvoro.alarm.utils.ToolsWorkSchedule
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * All visible text is passed through cs, so the same Chinese source strings are shown in whichever
 * script ChineseScriptUtil selects.
 */
class WorkScheduleSettingsActivity : AppCompatActivity() {

    /**
     * Bound in initViews; any use before onCreate has run initViews throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rowWorkStart: View
    private lateinit var rowWorkEnd: View
    private lateinit var dividerAfterLunchSwitch: View
    private lateinit var lunchBreakRangeContainer: View
    private lateinit var lunchBreakRangeSlider: RangeSlider
    private lateinit var tvLunchBreakRangeText: TextView
    private lateinit var tvPreviewValue: TextView
    private lateinit var tvPreviewHint: TextView
    private lateinit var switchBatteryMonitor: Switch
    private lateinit var switchLunchBreak: Switch
    private lateinit var layoutBatteryThresholdList: LinearLayout
    private lateinit var tvBatteryMonitorPreview: TextView
    private lateinit var tvBatteryMonitorHint: TextView

    private lateinit var toolsWorkDaysSelectAll: CheckBox
    /**
     * Filled in Monday-to-Sunday order by setupWorkDaysSelection; index i of this list mirrors
     * index i of workDays.
     */
    private val toolsWorkDayCheckboxes = mutableListOf<CheckBox>()

    /**
     * Working copy of the schedule as hour/minute pairs; these defaults are overwritten by
     * loadSchedule before any view reads them.
     */
    private var startHour = 9
    private var startMinute = 0
    private var lunchStartHour = 12
    private var lunchStartMinute = 0
    private var lunchEndHour = 13
    private var lunchEndMinute = 0
    private var endHour = 18
    private var endMinute = 0
    private var lunchBreakEnabled = true
    /**
     * Mutated in place by the checkbox listeners, so it holds a private copy of the loaded array
     * rather than the stored one.
     */
    private var workDays: BooleanArray = ToolsWorkSchedule.defaultWorkDays()
    /**
     * Re-entrancy guard: while true, the weekday and select-all listeners ignore the checked
     * changes that this code makes itself.
     */
    private var isUpdatingWorkDayChecks = false
    /**
     * Unsaved threshold list; kept free of duplicates by the picker, stored in insertion order and
     * sorted only when displayed.
     */
    private val batteryPercentages = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersiveSystemBars.enable(this)
        setContentView(R.layout.activity_tools_settings)

        // 标题栏：状态栏适配
        val headerPadding = (15 * resources.displayMetrics.density).toInt()
        // The header may be absent from the layout, so top padding is applied only when it exists;
        // e.g. 15 dp at density 3 becomes 45 px plus the status bar inset.
        val header = findViewById<View>(R.id.workScheduleTitleHeader)
        if (header != null) {
            StatusBarInsets.applyTopPadding(header, headerPadding)
        }

        // Order matters: state is loaded before initViews because initViews reads
        // lunchBreakEnabled and workDays, and listeners are attached after the views exist so the
        // initial isChecked assignments fire no callbacks.
        loadSchedule()
        loadBatteryConfig()
        initViews()
        setupListeners()
        setupBottomInsets()
        refreshUi()
    }

    /**
     * Runs after onCreate and on every return to the screen, re-applying script conversion and
     * redrawing all text.
     */
    override fun onResume() {
        super.onResume()
        // 刷新电量监控开关状态
        val config = ToolsBatteryMonitor.loadConfig(this)
        // Only the enabled flag is re-read from storage here, so an unsaved toggle is replaced by
        // the stored value while unsaved thresholds are kept; the change fires the checked
        // listener, which refreshes the battery preview.
        switchBatteryMonitor.isChecked = config.enabled

        // Any exception from the style change is swallowed so that refreshLocalizedText below
        // still runs.
        try {
            val rootView = window.decorView
            ChineseScriptUtil.applyStyleChange(rootView, this)
        } catch (e: Exception) {
            // Ignore
        }
        refreshLocalizedText()
    }

    /**
     * Shorthand used for every user-visible string so text follows the script chosen in
     * ChineseScriptUtil.
     */
    private fun cs(value: String): String = ChineseScriptUtil.convertText(this, value)

    private fun interceptRestrictedSettings(): Boolean {
        return false
    }

    /**
     * Copies the stored schedule field by field into the editing state; nothing is written back
     * until saveAllSettings.
     */
    private fun loadSchedule() {
        val s = ToolsWorkSchedule.load(this)
        startHour = s.startHour
        startMinute = s.startMinute
        lunchStartHour = s.lunchStartHour
        lunchStartMinute = s.lunchStartMinute
        lunchEndHour = s.lunchEndHour
        lunchEndMinute = s.lunchEndMinute
        endHour = s.endHour
        endMinute = s.endMinute
        lunchBreakEnabled = s.lunchBreakEnabled
        // Copied so that later checkbox edits do not reach the array held by the loaded schedule.
        workDays = s.workDays.copyOf()
    }

    /**
     * Replaces the whole threshold list with the stored one; the enabled flag is read separately
     * into the switch in initViews and onResume.
     */
    private fun loadBatteryConfig() {
        val config = ToolsBatteryMonitor.loadConfig(this)
        batteryPercentages.clear()
        batteryPercentages.addAll(config.percentages)
    }

    /**
     * Binds views, then pushes the loaded state into the switches, checkboxes and slider before
     * any listener is attached.
     */
    private fun initViews() {
        rowWorkStart = findViewById(R.id.rowWorkStart)
        rowWorkEnd = findViewById(R.id.rowWorkEnd)
        rowWorkStart.findViewById<ImageView>(R.id.ivWorkScheduleRowIcon)?.setImageResource(R.drawable.ic_work_start)
        rowWorkEnd.findViewById<ImageView>(R.id.ivWorkScheduleRowIcon)?.setImageResource(R.drawable.ic_work_end)
        dividerAfterLunchSwitch = findViewById(R.id.dividerAfterLunchSwitch)
        lunchBreakRangeContainer = findViewById(R.id.lunchBreakRangeContainer)
        lunchBreakRangeSlider = findViewById(R.id.lunchBreakRangeSlider)
        tvLunchBreakRangeText = findViewById(R.id.tvLunchBreakRangeText)
        tvPreviewValue = findViewById(R.id.tvWorkSchedulePreviewValue)
        tvPreviewHint = findViewById(R.id.tvWorkSchedulePreviewHint)
        switchBatteryMonitor = findViewById(R.id.switchBatteryMonitor)
        switchLunchBreak = findViewById(R.id.switchLunchBreak)
        layoutBatteryThresholdList = findViewById(R.id.layoutBatteryThresholdList)
        tvBatteryMonitorPreview = findViewById(R.id.tvBatteryMonitorPreview)
        tvBatteryMonitorHint = findViewById(R.id.tvBatteryMonitorHint)

        // 初始化电量监控开关
        val config = ToolsBatteryMonitor.loadConfig(this)
        switchBatteryMonitor.isChecked = config.enabled

        switchLunchBreak.isChecked = lunchBreakEnabled
        // Slider styling and bounds must be set before syncLunchRangeSliderFromState assigns
        // values, and the visibility update hides the range when the lunch break is off.
        setupWorkDaysSelection()
        setupLunchRangeSlider()
        updateLunchBreakVisibility()
        syncLunchRangeSliderFromState()
    }

    /**
     * Each editing listener first asks interceptRestrictedSettings; when it returns true the edit
     * is dropped before any state changes.
     */
    private fun setupListeners() {
        findViewById<View>(R.id.workScheduleBackButton).setOnClickListener { finish() }

        findViewById<View>(R.id.btnSaveWorkSchedule).setOnClickListener {
            // When ButtonClickChecker returns true for WORK_SCHEDULE_SAVE, nothing is validated or
            // saved.
            if (ButtonClickChecker.checkAndShowPaymentDialog(this, ButtonClickChecker.ButtonType.WORK_SCHEDULE_SAVE)) {
                return@setOnClickListener
            }
            saveAllSettings()
        }

        // A picked time only updates the fields; refreshUi then re-binds the row text and
        // re-clamps the lunch range into the new working hours.
        rowWorkStart.setOnClickListener {
            if (interceptRestrictedSettings()) return@setOnClickListener
            showTimePicker("选择上班时间", startHour, startMinute) { hour, minute ->
                startHour = hour
                startMinute = minute
                refreshUi()
            }
        }

        rowWorkEnd.setOnClickListener {
            if (interceptRestrictedSettings()) return@setOnClickListener
            showTimePicker("选择下班时间", endHour, endMinute) { hour, minute ->
                endHour = hour
                endMinute = minute
                refreshUi()
            }
        }

        findViewById<View>(R.id.btnAddBatteryThreshold).setOnClickListener {
            if (interceptRestrictedSettings()) return@setOnClickListener
            showBatteryPercentPicker()
        }

        // Consuming ACTION_DOWN (returning true) stops the switch from receiving the tap, so it
        // never toggles; returning false lets normal handling continue.
        switchBatteryMonitor.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && interceptRestrictedSettings()) {
                return@setOnTouchListener true
            }
            false
        }
        // The battery switch only affects the preview text; its value is read again at save time.
        switchBatteryMonitor.setOnCheckedChangeListener { _, _ ->
            updateBatteryPreview()
        }

        switchLunchBreak.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && interceptRestrictedSettings()) {
                return@setOnTouchListener true
            }
            false
        }
        // Turning the lunch break on re-syncs the slider because its bounds and values are not
        // updated while it is hidden; turning it off keeps the stored lunch times.
        switchLunchBreak.setOnCheckedChangeListener { _, isChecked ->
            lunchBreakEnabled = isChecked
            updateLunchBreakVisibility()
            if (isChecked) {
                syncLunchRangeSliderFromState()
            }
            updatePreview()
        }
    }

    /**
     * Wires the select-all box and seven weekday boxes to workDays, using isUpdatingWorkDayChecks
     * to stop each listener from reacting to the other's programmatic changes.
     */
    private fun setupWorkDaysSelection() {
        toolsWorkDaysSelectAll = findViewById(R.id.toolsWorkDaysSelectAll)
        toolsWorkDayCheckboxes.clear()
        toolsWorkDayCheckboxes.addAll(
            listOf<CheckBox>(
                findViewById(R.id.toolsWorkDayMon),
                findViewById(R.id.toolsWorkDayTue),
                findViewById(R.id.toolsWorkDayWed),
                findViewById(R.id.toolsWorkDayThu),
                findViewById(R.id.toolsWorkDayFri),
                findViewById(R.id.toolsWorkDaySat),
                findViewById(R.id.toolsWorkDaySun)
            )
        )
        // Initial state is pushed before listeners exist, so it cannot write back into workDays.
        syncWorkDayCheckboxesFromState()

        toolsWorkDaysSelectAll.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN && interceptRestrictedSettings()) {
                return@setOnTouchListener true
            }
            false
        }
        // Checking select-all sets every day and every box; the guard stops each box's own
        // listener from firing in between.
        toolsWorkDaysSelectAll.setOnCheckedChangeListener { _, isChecked ->
            if (isUpdatingWorkDayChecks) return@setOnCheckedChangeListener
            isUpdatingWorkDayChecks = true
            toolsWorkDayCheckboxes.forEach { it.isChecked = isChecked }
            for (i in workDays.indices) {
                workDays[i] = isChecked
            }
            isUpdatingWorkDayChecks = false
            updatePreview()
        }

        // A weekday toggle writes its own slot, then recomputes select-all under the guard, so
        // unchecking one day clears select-all without clearing the other days.
        toolsWorkDayCheckboxes.forEachIndexed { index, checkBox ->
            checkBox.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN && interceptRestrictedSettings()) {
                    return@setOnTouchListener true
                }
                false
            }
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isUpdatingWorkDayChecks) return@setOnCheckedChangeListener
                workDays[index] = isChecked
                isUpdatingWorkDayChecks = true
                toolsWorkDaysSelectAll.isChecked = toolsWorkDayCheckboxes.all { it.isChecked }
                isUpdatingWorkDayChecks = false
                updatePreview()
            }
        }
    }

    /**
     * Pushes workDays into the checkboxes; an index missing from workDays reads as unchecked
     * because getOrNull returns null, which is not equal to true.
     */
    private fun syncWorkDayCheckboxesFromState() {
        isUpdatingWorkDayChecks = true
        toolsWorkDayCheckboxes.forEachIndexed { i, cb ->
            cb.isChecked = workDays.getOrNull(i) == true
        }
        // Select-all is checked only when all seven day boxes are checked.
        toolsWorkDaysSelectAll.isChecked = toolsWorkDayCheckboxes.all { it.isChecked }
        isUpdatingWorkDayChecks = false
    }

    /**
     * Weekday labels are applied by position, so WEEKDAY_LABELS must follow the same Monday-first
     * order as the checkbox list; extra labels are skipped by getOrNull.
     */
    private fun refreshWorkDaysLocalizedText() {
        findViewById<TextView>(R.id.tvToolsWorkCycleTitle)?.text = cs("上班周期")
        toolsWorkDaysSelectAll.text = cs("全选")
        ToolsWorkSchedule.WEEKDAY_LABELS.forEachIndexed { i, label ->
            toolsWorkDayCheckboxes.getOrNull(i)?.text = cs(label)
        }
    }

    /**
     * Styles the range slider from theme colours and installs the listener that snaps, clamps and
     * orders every change before storing it.
     */
    private fun setupLunchRangeSlider() {
        val typedArray = obtainStyledAttributes(
            intArrayOf(android.R.attr.colorControlActivated, android.R.attr.colorControlNormal)
        )
        // Fallback colours are used only when the theme does not define the attribute.
        val activeColor = typedArray.getColor(0, 0xFF6200EE.toInt())
        val normalColor = typedArray.getColor(1, 0xFF757575.toInt())
        typedArray.recycle()

        // 轨道使用“未激活色 50% 浓度”
        val alpha = (Color.alpha(normalColor) / 2).coerceIn(0, 255)
        // Same RGB as the normal control colour with half its alpha; an opaque colour with alpha
        // 255 becomes alpha 127.
        val fadedInactive = Color.argb(
            alpha,
            Color.red(normalColor),
            Color.green(normalColor),
            Color.blue(normalColor)
        )

        val density = resources.displayMetrics.density

        // 两端点标识区域：不使用中间刻度只显示两点
        lunchBreakRangeSlider.trackTintList = ColorStateList.valueOf(fadedInactive)
        // Track height and thumb radius are given in dp and converted to whole pixels; 2 dp and 6
        // dp at density 2.5 become 5 px and 15 px.
        lunchBreakRangeSlider.trackActiveTintList = ColorStateList.valueOf(activeColor)
        lunchBreakRangeSlider.thumbTintList = ColorStateList.valueOf(activeColor)
        lunchBreakRangeSlider.trackHeight = (2f * density).toInt()
        lunchBreakRangeSlider.thumbRadius = (6f * density).toInt()

        // 关闭中间刻度（只保留两端点）
        lunchBreakRangeSlider.isTickVisible = false

        // Values are minutes since midnight; a user drag is normalised and, if the result differs,
        // written back to the slider, which fires this listener again with fromUser false.
        lunchBreakRangeSlider.addOnChangeListener { slider, _, fromUser ->
            if (fromUser && interceptRestrictedSettings()) {
                syncLunchRangeSliderFromState()
                return@addOnChangeListener
            }
            val values = slider.values
            // A range slider normally holds two values; anything fewer is ignored so the indexing
            // below cannot fail.
            if (values.size < 2) return@addOnChangeListener

            var rawStart = values[0].toInt()
            var rawEnd = values[1].toInt()

            // With a same-day working period the lunch is kept strictly inside it; otherwise (end
            // at or before start) the values are only snapped and ordered within the slider's
            // fallback bounds.
            if (workEndMinutes() > workStartMinutes()) {
                val clamped = clampLunchRange(rawStart, rawEnd)
                rawStart = clamped.first
                rawEnd = clamped.second
            } else {
                rawStart = snapToStep(rawStart)
                rawEnd = snapToStep(rawEnd)
                val ordered = orderedRange(rawStart, rawEnd, slider.valueFrom.toInt(), slider.valueTo.toInt())
                rawStart = ordered.first
                rawEnd = ordered.second
            }

            // A second ordering pass against the slider's own range keeps the values inside
            // valueFrom..valueTo, even when clampLunchRange returns an end beyond
            // maxLunchEndMinutes for a very short working period.
            val ordered = orderedRange(rawStart, rawEnd, slider.valueFrom.toInt(), slider.valueTo.toInt())
            rawStart = ordered.first
            rawEnd = ordered.second

            // Writing back only for user changes stops the programmatic update from looping; List
            // equality compares the two floats element by element.
            if (fromUser && listOf(rawStart.toFloat(), rawEnd.toFloat()) != values) {
                slider.values = listOf(rawStart.toFloat(), rawEnd.toFloat())
            }
            // Also stores the result for the disabled-work-hours case, where
            // syncLunchRangeSliderFromState would leave the stored lunch untouched.
            applyLunchRangeMinutes(rawStart, rawEnd)
            updatePreview()
        }
    }

    /**
     * Minutes since midnight, e.g. 12:30 becomes 750.
     */
    private fun toMinutes(hour: Int, minute: Int): Int = hour * 60 + minute

    /**
     * Rounds down to a multiple of 10 for non-negative input; 755 becomes 750 and 759 becomes 750.
     */
    private fun snapToStep(minutes: Int): Int =
        (minutes / LUNCH_RANGE_STEP_MINUTES) * LUNCH_RANGE_STEP_MINUTES

    private fun workStartMinutes(): Int = toMinutes(startHour, startMinute)

    private fun workEndMinutes(): Int = toMinutes(endHour, endMinute)

    /** 午休起点下限：严格晚于上班时间的第一个步进刻度 */
    private fun minLunchStartMinutes(): Int {
        // Returns the first multiple of 10 strictly after work start: 9:00 (540) gives 550, 9:05
        // (545) gives 550, and 9:09 (549) gives 550 because snapToStep(550) is already later than
        // 549.
        val workStart = workStartMinutes()
        val floorStart = snapToStep(workStart + 1)
        return if (floorStart <= workStart) {
            floorStart + LUNCH_RANGE_STEP_MINUTES
        } else {
            floorStart
        }
    }

    /** 午休终点上限：严格早于下班时间的最后一个步进刻度 */
    private fun maxLunchEndMinutes(): Int {
        // Returns the last multiple of 10 strictly before work end: 18:00 (1080) gives 1070, and
        // 18:05 (1085) gives 1080.
        val workEnd = workEndMinutes()
        return snapToStep(workEnd - 1)
    }

    /**
     * Widens the working period outward to whole steps: bounds 545..1085 give valueFrom 540 and
     * valueTo 1090, so the span and every step sit on the 10-minute grid the slider's stepSize
     * expects.
     */
    private fun updateLunchSliderBounds() {
        val (bound0, bound1) = validLunchSliderBounds()
        val from = snapToStep(bound0)
        val to = snapToStep(bound1 + LUNCH_RANGE_STEP_MINUTES - 1)
        lunchBreakRangeSlider.valueFrom = from.toFloat()
        lunchBreakRangeSlider.valueTo = to.toFloat()
        lunchBreakRangeSlider.stepSize = LUNCH_RANGE_STEP_MINUTES.toFloat()
        // Minimum separation equals one step, so the two thumbs can never be placed on the same
        // value.
        lunchBreakRangeSlider.setMinSeparationValue(MIN_LUNCH_GAP_MINUTES.toFloat())
    }

    /**
     * Falls back to 9:00..18:00 when end is not after start (an overnight or zero-length period),
     * giving the slider a usable range.
     */
    private fun validLunchSliderBounds(): Pair<Int, Int> {
        val workStart = workStartMinutes()
        val workEnd = workEndMinutes()
        if (workEnd <= workStart) {
            return 9 * 60 to 18 * 60
        }
        return workStart to workEnd
    }

    /**
     * Sorts the two endpoints, clamps both into bound0..bound1, then enforces the minimum gap,
     * first by pushing the end up and, if it hits bound1, by pulling the start down.
     */
    private fun orderedRange(rawStartMin: Int, rawEndMin: Int, bound0: Int, bound1: Int): Pair<Int, Int> {
        val lo = minOf(rawStartMin, rawEndMin).coerceIn(bound0, bound1)
        val hi = maxOf(rawStartMin, rawEndMin).coerceIn(bound0, bound1)
        var start = lo
        var end = hi
        val gap = MIN_LUNCH_GAP_MINUTES
        // Example with bounds 540..1080: (700, 700) becomes (700, 710); (1080, 1080) first keeps
        // end at 1080, then moves start to 1070.
        if (end - start < gap) {
            end = (start + gap).coerceAtMost(bound1)
            if (end - start < gap) {
                start = (end - gap).coerceAtLeast(bound0)
            }
        }
        return start to end
    }

    /**
     * Snaps both endpoints and keeps them between the first step after work start and the last
     * step before work end, with at least the minimum gap between them.
     */
    private fun clampLunchRange(rawStartMin: Int, rawEndMin: Int): Pair<Int, Int> {
        val minStart = minLunchStartMinutes()
        val maxEnd = maxLunchEndMinutes()
        // When working hours are too short to fit a gap (e.g. 9:00 to 9:15 gives 550 and 550), the
        // result is (550, 560), whose end lies beyond maxEnd; callers re-bound it with
        // orderedRange.
        if (minStart + MIN_LUNCH_GAP_MINUTES > maxEnd) {
            return minStart to maxEnd.coerceAtLeast(minStart + MIN_LUNCH_GAP_MINUTES)
        }
        // Example for 9:00 to 18:00 (limits 550 and 1070): raw (500, 1100) becomes (550, 1070),
        // and raw (743, 745) snaps to (740, 740), then the end moves to 750.
        var start = snapToStep(rawStartMin).coerceIn(minStart, maxEnd - MIN_LUNCH_GAP_MINUTES)
        var end = snapToStep(rawEndMin).coerceIn(minStart + MIN_LUNCH_GAP_MINUTES, maxEnd)
        val gap = MIN_LUNCH_GAP_MINUTES
        if (end - start < gap) {
            end = (start + gap).coerceAtMost(maxEnd)
        }
        if (end - start < gap) {
            start = (end - gap).coerceAtLeast(minStart)
        }
        return start to end
    }

    /**
     * Splits minutes since midnight back into the hour/minute fields, e.g. 750 becomes 12:30, and
     * refreshes the range label.
     */
    private fun applyLunchRangeMinutes(startMin: Int, endMin: Int) {
        lunchStartHour = startMin / 60
        lunchStartMinute = startMin % 60
        lunchEndHour = endMin / 60
        lunchEndMinute = endMin % 60
        updateLunchRangeText()
    }

    private fun updateLunchRangeText() {
        val start = formatClock(lunchStartHour, lunchStartMinute)
        val end = formatClock(lunchEndHour, lunchEndMinute)
        tvLunchBreakRangeText.text = "$start - $end"
    }

    /**
     * Re-fits the stored lunch to the current working hours and pushes it into the slider; it does
     * nothing while the lunch break is off.
     */
    private fun syncLunchRangeSliderFromState() {
        if (!lunchBreakEnabled) return
        // Bounds are updated first so that the values assigned at the end lie inside the slider's
        // new range.
        updateLunchSliderBounds()
        val (sliderFrom, sliderTo) = validLunchSliderBounds()

        // Only a same-day working period writes the clamped range back into state; otherwise the
        // stored lunch is kept and the slider shows an ordered copy within the fallback bounds.
        val canApplyLunch = workEndMinutes() > workStartMinutes()
        var startMin = toMinutes(lunchStartHour, lunchStartMinute)
        var endMin = toMinutes(lunchEndHour, lunchEndMinute)
        if (canApplyLunch) {
            val clamped = clampLunchRange(startMin, endMin)
            startMin = clamped.first
            endMin = clamped.second
        }
        val ordered = orderedRange(startMin, endMin, sliderFrom, sliderTo)
        startMin = ordered.first
        endMin = ordered.second
        if (canApplyLunch) {
            applyLunchRangeMinutes(startMin, endMin)
        } else {
            updateLunchRangeText()
        }
        // Assigning values fires the change listener with fromUser false, which normalises and
        // stores them again.
        lunchBreakRangeSlider.values = listOf(startMin.toFloat(), endMin.toFloat())
    }

    /**
     * The divider and range container are shown or removed together with the lunch break switch.
     */
    private fun updateLunchBreakVisibility() {
        val visibility = if (lunchBreakEnabled) View.VISIBLE else View.GONE
        dividerAfterLunchSwitch.visibility = visibility
        lunchBreakRangeContainer.visibility = visibility
    }

    /**
     * Adds the navigation bar height to the bottom bar's padding so the save button stays above
     * it.
     */
    private fun setupBottomInsets() {
        val bottomBar = findViewById<View>(R.id.layoutWorkScheduleBottomActions) ?: return
        // Captured once so repeated inset dispatches add to the original padding instead of piling
        // up.
        val initialPaddingBottom = bottomBar.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { view, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                initialPaddingBottom + navBars.bottom
            )
            insets
        }
        // Forces an inset pass right away so the padding is applied on first layout.
        ViewCompat.requestApplyInsets(bottomBar)
    }

    /**
     * Called from onResume; repeats what refreshUi does and also re-applies script conversion to
     * titles and hints.
     */
    private fun refreshLocalizedText() {
        findViewById<TextView>(R.id.workScheduleTitleText)?.text = cs("工具设置")
        refreshWorkDaysLocalizedText()
        // Re-pushes workDays into the checkboxes under the guard, so their text refresh cannot
        // alter state.
        syncWorkDayCheckboxesFromState()
        bindRow(rowWorkStart, "上班时间", startHour, startMinute)
        bindRow(rowWorkEnd, "下班时间", endHour, endMinute)
        findViewById<TextView>(R.id.tvWorkSchedulePreviewTitle)?.text = cs("计划工时")
        tvPreviewHint.text = cs(
            if (lunchBreakEnabled) "计划工时 = 上班至下班总时长 − 午休时长" else "计划工时 = 上班至下班总时长"
        )
        tvBatteryMonitorHint.text = cs("开启后，当电量达到设定阈值时自动语音播报")
        updateLunchBreakVisibility()
        if (lunchBreakEnabled) {
            syncLunchRangeSliderFromState()
        }
        updatePreview()
        renderBatteryThresholds()
        updateBatteryPreview()
    }

    /**
     * Full redraw used after onCreate and after each time pick; it is safe to repeat because each
     * step only re-derives views from the fields.
     */
    private fun refreshUi() {
        refreshWorkDaysLocalizedText()
        syncWorkDayCheckboxesFromState()
        bindRow(rowWorkStart, "上班时间", startHour, startMinute)
        bindRow(rowWorkEnd, "下班时间", endHour, endMinute)
        updateLunchBreakVisibility()
        if (lunchBreakEnabled) {
            syncLunchRangeSliderFromState()
        }
        updatePreview()
        renderBatteryThresholds()
        updateBatteryPreview()
    }

    /**
     * Fills a row's label and value; the row's child views may be absent, in which case that text
     * is skipped.
     */
    private fun bindRow(row: View, title: String, hour: Int, minute: Int) {
        row.findViewById<TextView>(R.id.tvWorkScheduleRowLabel)?.text = cs(title)
        row.findViewById<TextView>(R.id.tvWorkScheduleRowValue)?.text = formatClock(hour, minute)
    }

    /**
     * Shows net planned minutes, or "--" with the validation message in the hint when
     * ToolsWorkSchedule rejects the current schedule.
     */
    private fun updatePreview() {
        val schedule = currentSchedule()
        val error = ToolsWorkSchedule.validationMessage(schedule)
        // The hint is reused for errors, so a valid schedule restores the formula text that
        // matches the lunch setting.
        if (error != null) {
            tvPreviewValue.text = cs("--")
            tvPreviewHint.text = cs(error)
            return
        }
        tvPreviewHint.text = cs(
            if (lunchBreakEnabled) "计划工时 = 上班至下班总时长 − 午休时长" else "计划工时 = 上班至下班总时长"
        )
        tvPreviewValue.text = cs(
            ToolsWorkSchedule.formatDurationMinutes(ToolsWorkSchedule.netWorkMinutes(schedule))
        )
    }

    /**
     * Rebuilds the threshold rows from scratch in ascending order each time the list changes.
     */
    private fun renderBatteryThresholds() {
        layoutBatteryThresholdList.removeAllViews()
        val sorted = batteryPercentages.sorted()
        val inflater = LayoutInflater.from(this)
        for (percent in sorted) {
            val row = inflater.inflate(R.layout.item_battery_threshold_row, layoutBatteryThresholdList, false)
            row.findViewById<TextView>(R.id.tvBatteryThresholdPercent)?.text = "$percent%"
            row.findViewById<ImageView>(R.id.btnDeleteBatteryThreshold)?.setOnClickListener {
                if (interceptRestrictedSettings()) return@setOnClickListener
                // Removes by value (Int element, not index), which is unambiguous because the
                // picker prevents duplicates.
                batteryPercentages.remove(percent)
                renderBatteryThresholds()
                updateBatteryPreview()
            }
            layoutBatteryThresholdList.addView(row)
        }
    }

    /**
     * Shows one of three states: monitoring off, on with no thresholds, or on with the sorted
     * percentages joined by an ideographic comma, e.g. 20%、50%.
     */
    private fun updateBatteryPreview() {
        val enabled = switchBatteryMonitor.isChecked
        tvBatteryMonitorPreview.text = when {
            !enabled -> cs("未开启电量监控")
            batteryPercentages.isEmpty() -> cs("请添加至少一个监控电量")
            else -> cs("将监控 ${batteryPercentages.sorted().joinToString("、") { "$it%" }}")
        }
    }

    /**
     * Builds a snapshot for validation and saving; workDays is copied so later checkbox edits
     * cannot change a schedule already handed out.
     */
    private fun currentSchedule(): ToolsWorkSchedule.Schedule =
        ToolsWorkSchedule.Schedule(
            startHour = startHour,
            startMinute = startMinute,
            endHour = endHour,
            endMinute = endMinute,
            lunchStartHour = lunchStartHour,
            lunchStartMinute = lunchStartMinute,
            lunchEndHour = lunchEndHour,
            lunchEndMinute = lunchEndMinute,
            lunchBreakEnabled = lunchBreakEnabled,
            workDays = workDays.copyOf()
        )

    /**
     * Validates the schedule and then the battery settings, showing the first error as a toast;
     * nothing is stored unless both pass.
     */
    private fun saveAllSettings() {
        // 保存上班参数
        val schedule = currentSchedule()
        val workError = ToolsWorkSchedule.validationMessage(schedule)
        if (workError != null) {
            Toast.makeText(this, cs(workError), Toast.LENGTH_SHORT).show()
            return
        }

        // 保存电量监控配置
        val batteryEnabled = switchBatteryMonitor.isChecked
        // A copy is passed on so the IO coroutine does not read the list while the UI thread may
        // change it.
        val percentages = batteryPercentages.toList()
        val batteryError = ToolsBatteryMonitor.validationMessage(batteryEnabled, percentages)
        if (batteryError != null) {
            Toast.makeText(this, cs(batteryError), Toast.LENGTH_SHORT).show()
            return
        }

        // The schedule is written on the main thread before the battery work is started.
        ToolsWorkSchedule.save(this, schedule)

        // Level and charging state are read only for the log line below.
        val level = ToolsBatteryMonitor.getCurrentLevel(this)
        val isCharging = ToolsBatteryMonitor.isCharging(this)

        LogUtils.d(
            "WorkScheduleSettings",
            "点击【保存并应用】：电量监控 enabled=$batteryEnabled, 阈值=${percentages.joinToString(",")}, 当前电量=${level}%, 充电=$isCharging"
        )

        // 后台线程保存电量配置并应用
        lifecycleScope.launch(Dispatchers.IO) {
            // Saving and applying the battery config run on the IO dispatcher; the launch is tied
            // to lifecycleScope and is cancelled if the activity is destroyed first.
            ToolsBatteryMonitor.saveConfig(this@WorkScheduleSettingsActivity, batteryEnabled, percentages)
            ToolsBatteryMonitor.applyMonitoringState()

            // The toast, result and finish go back to the UI thread only after both battery calls
            // return.
            runOnUiThread {
                Toast.makeText(this@WorkScheduleSettingsActivity, cs("设置已保存"), Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Shows a bottom-sheet dialog with a SeekBar; any exception while building or showing it
     * becomes a toast.
     */
    private fun showBatteryPercentPicker() {
        try {
            val dialogView = layoutInflater.inflate(R.layout.dialog_battery_percent_picker, null)

            dialogView.findViewById<TextView>(R.id.tvBatteryPickerTitle)?.text = cs("选择监控电量")

            val tvValue = dialogView.findViewById<TextView>(R.id.tvBatteryPercentValue)
            val seekBar = dialogView.findViewById<SeekBar>(R.id.seekBatteryPercent)
            val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
            val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)

            seekBar.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Progress is shifted by one so progress 0 means 1%; the same offset is
                        // applied on confirm.
                        val percent = progress + 1
                        tvValue?.text = "$percent%"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                }
            )

            // The window is made full width, anchored to the bottom and transparent so the
            // layout's own background shows through.
            val dialog = Dialog(this, R.style.DialogTheme)
            dialog.setContentView(dialogView)

            val window = dialog.window
            if (window != null) {
                window.setGravity(Gravity.BOTTOM)
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                window.setWindowAnimations(R.style.picker_view_slide_anim)
                window.setBackgroundDrawableResource(android.R.color.transparent)
            }

            btnCancel.setOnClickListener { dialog.dismiss() }
            btnConfirm.setOnClickListener {
                val percent = seekBar.progress + 1
                // A duplicate is rejected with a toast and the dialog stays open so another value
                // can be chosen.
                if (batteryPercentages.contains(percent)) {
                    Toast.makeText(this, cs("该电量百分比已存在"), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                batteryPercentages.add(percent)
                renderBatteryThresholds()
                updateBatteryPreview()
                dialog.dismiss()
            }

            dialog.show()
        } catch (e: Exception) {
            Toast.makeText(this, cs("无法打开电量选择器"), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens a bottom-anchored hour/minute picker preset to the given time and reports the chosen
     * hour and minute through onPicked.
     */
    private fun showTimePicker(title: String, hour: Int, minute: Int, onPicked: (Int, Int) -> Unit) {
        // Only the hour and minute are set; the date part stays today's and is ignored by the
        // callback.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        val pickerBgColor = ContextCompat.getColor(this, R.color.picker_dialog_bg)
        // The type flags are ordered year, month, day, hour, minute, second, so only the hour and
        // minute columns are shown, matching the order of the labels below.
        val pvTime = TimePickerBuilder(this) { date, _ ->
            val picked = Calendar.getInstance().apply { time = date }
            onPicked(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE))
        }
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel(cs("年"), cs("月"), cs("日"), cs("时"), cs("分"), cs("秒"))
            .setTitleText(cs(title))
            .isDialog(true)
            .setTitleBgColor(pickerBgColor)
            .setBgColor(pickerBgColor)
            .setDate(calendar)
            .build()

        // Because isDialog is true the picker lives in a dialog; its container is stretched full
        // width at the bottom with rounded top corners.
        val dialog = pvTime.dialog
        if (dialog != null) {
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            params.leftMargin = 0
            params.rightMargin = 0
            val dialogContainerLayout = pvTime.dialogContainerLayout
            dialogContainerLayout.layoutParams = params
            dialogContainerLayout.setBackgroundResource(R.drawable.bg_time_picker_top_corners)
            val window = dialog.window
            if (window != null) {
                window.setGravity(Gravity.BOTTOM)
                window.setWindowAnimations(R.style.picker_view_slide_anim)
                window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }
        }
        pvTime.show()
    }

    /**
     * Zero-pads both parts, e.g. (9, 5) gives "09:05".
     */
    private fun formatClock(hour: Int, minute: Int): String = String.format("%02d:%02d", hour, minute)

    companion object {
        // Step and minimum gap are both 10 minutes, so the smallest possible lunch break is
        // exactly one slider step.
        private const val LUNCH_RANGE_STEP_MINUTES = 10
        private const val MIN_LUNCH_GAP_MINUTES = 10
    }
}
