package com.renvoro.alarm.ui.alarm

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import com.renvoro.alarm.R
import com.renvoro.alarm.utils.ChineseDateUtils
import dagger.hilt.android.AndroidEntryPoint

// Repeat-type radio buttons, the custom weekday checkboxes and the list of specific dates
// shown for an alarm.
// Declared in other parts of this class:
//   fun cs(text: String): String
//   private fun setupListenersHandleRepeatChecked(customWeekdaysContainer: FrameLayout, activity: AlarmAddActivity, checkedId: Int)
//   fun updateAlarmPeriodValueText()
//   fun updateMonthlyButtonText()
//   fun updateYearlyButtonText()
@AndroidEntryPoint
class AlarmAddActivity : BaseThemeActivity() {
    /**
     * Entries are "year-month-day" strings without zero padding, e.g. "2024-3-5"; a two-part
     * "month-day" form is also read by monthDayPart and formatSpecificDate.
     */
    private val selectedSpecificDates = mutableListOf<String>()
    /**
     * Index 0 is Monday through index 6 for Sunday, matching the checkbox order in
     * setupCustomWeekdaysSelection and getRepeatDaysFromSelection.
     */
    private var repeatDays = BooleanArray(7)

    private fun setupListenersRepeatRadioChanged(
        allRepeatRadios: List<RadioButton?>,
        customWeekdaysContainer: FrameLayout,
        activity: AlarmAddActivity,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // Only the newly checked button acts. Unchecking the others re-enters here with isChecked
        // false and does nothing, so the handler runs once per change.
        if (isChecked) {
            // 取消其他选中
            for (rb in allRepeatRadios) {
                if (rb !== buttonView) rb!!.isChecked = false
            }
            setupListenersHandleRepeatChecked(customWeekdaysContainer, activity, buttonView!!.id)
        }
    }

    private fun setupRepeatTypeSelection() {
        val dailyRadio = findViewById<RadioButton>(R.id.dailyRadio)
        val onceRadio = findViewById<RadioButton>(R.id.onceRadio)
        val customWeekdaysRadio = findViewById<RadioButton>(R.id.customWeekdaysRadio)
        val customWeekdaysContainer = findViewById<FrameLayout>(R.id.customWeekdaysContainer)

        // 初始化具体星期选择器
        setupCustomWeekdaysSelection()
        
        // Any mode other than the three constants, including the initial 0, is derived from
        // repeatDays: none set means once, all seven means daily, otherwise custom weekdays.
        when (currentRepeatMode) {
            REPEAT_MODE_SPECIFIC_DAYS -> {
                specificDateRadio.isChecked = true
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                refreshSpecificDatesUi()
            }

            REPEAT_MODE_MONTHLY -> {
                monthlyRadio.isChecked = true
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = View.GONE
                yearlyContainer.visibility = View.GONE
                monthlyContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                updateMonthlyButtonText()
            }

            REPEAT_MODE_YEARLY -> {
                yearlyRadio.isChecked = true
                customWeekdaysContainer.visibility = View.GONE
                specificDatesContainer.visibility = View.GONE
                monthlyContainer.visibility = View.GONE
                yearlyContainer.visibility = if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                updateYearlyButtonText()
            }

            else -> {
                // A shown container always requires isAlarmPeriodExpanded as well, so a collapsed
                // period section stays hidden whatever mode is selected.
                if (repeatDays.none { it }) {
                    onceRadio.isChecked = true
                    customWeekdaysContainer.visibility = View.GONE
                } else if (repeatDays.all { it }) {
                    dailyRadio.isChecked = true
                    customWeekdaysContainer.visibility = View.GONE
                } else {
                    customWeekdaysRadio.isChecked = true
                    customWeekdaysContainer.visibility =
                        if (isAlarmPeriodExpanded) View.VISIBLE else View.GONE
                }
            }
        }
    }

    private fun refreshSpecificDatesUi() {
        val flowContainer = specificDatesChipContainer
        // Rows are rebuilt from scratch on every change, so each delete listener captures the
        // entry string it was built for.
        flowContainer.removeAllViews()
        if (selectedSpecificDates.isEmpty()) {
            tvNoSpecificDate.visibility = View.VISIBLE
            specificDatesChipContainer.visibility = View.GONE
        } else {
            tvNoSpecificDate.visibility = View.GONE
            specificDatesChipContainer.visibility = View.VISIBLE
            // 8dp in pixels, e.g. density 2.0 gives 16px between rows.
            val dp8 = (resources.displayMetrics.density * 8).toInt()
            for (entry in selectedSpecificDates) {
                val row = layoutInflater.inflate(R.layout.item_specific_date, specificDatesChipContainer, false)
                row.findViewById<TextView>(R.id.tvDate)?.text = formatSpecificDate(entry)
                row.findViewById<View?>(R.id.btnDelete)?.setOnClickListener {
                    // Removes the first equal string. Month-day duplicates are rejected on add, so
                    // there is at most one match.
                    selectedSpecificDates.remove(entry)
                    refreshSpecificDatesUi()
                    updateAlarmPeriodValueText()
                }
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.bottomMargin = dp8
                row.layoutParams = lp
                specificDatesChipContainer.addView(row)
            }
        }
    }

    fun addSpecificDate(year: Int, month: Int, day: Int) {
        val entry = "$year-$month-$day"
        // 不允许同月同日重复
        val md = monthDayPart(entry)
        // Duplicates are matched on month and day only, ignoring the year, so "2024-3-5" and
        // "2025-3-5" count as the same date.
        if (selectedSpecificDates.any { monthDayPart(it) == md }) {
            Toast.makeText(this, cs("该日期已添加"), Toast.LENGTH_SHORT).show()
            return
        }
        selectedSpecificDates.add(entry)
        refreshSpecificDatesUi()
        updateAlarmPeriodValueText()
    }

    private fun monthDayPart(entry: String): String {
        val p = entry.split("-")
        // Takes the last two parts, so "2024-3-5" and "3-5" both give "3-5". A string with no dash
        // is returned unchanged.
        return if (p.size >= 2) "${p[p.size - 2]}-${p.last()}" else entry
    }

    private fun formatSpecificDate(entry: String): String {
        val p = entry.split("-")
        val hasYear = p.size >= 3
        val year = if (hasYear) p[0].toIntOrNull() else null
        // Any part that is not a number returns the raw entry instead of throwing.
        val m = p[if (hasYear) 1 else 0].toIntOrNull() ?: return entry
        val d = p.last().toIntOrNull() ?: return entry
        val y = if (year != null) "${year}年" else ""
        return if (currentCalendarType == CALENDAR_TYPE_LUNAR) {
            // Lunar month and day names are looked up by 1-based position. Out-of-range values
            // fall back to the number, e.g. day 31 gives "第31天".
            val monthName = ChineseDateUtils.LUNAR_MONTH.getOrNull(m - 1) ?: m.toString()
            val dayName = ChineseDateUtils.LUNAR_DAY.getOrNull(d - 1) ?: "第${d}天"
            "${y}农历${monthName}月$dayName"
        } else {
            "${y}${m}月${d}日"
        }
    }

    private fun setupCustomWeekdaysSelection() {
        val selectAllWeekdaysCheckbox = findViewById<CheckBox>(R.id.selectAllWeekdaysCheckbox)
        val mondayCheckBox = findViewById<CheckBox>(R.id.mondayCheckBox)
        val tuesdayCheckBox = findViewById<CheckBox>(R.id.tuesdayCheckBox)
        val wednesdayCheckBox = findViewById<CheckBox>(R.id.wednesdayCheckBox)
        val thursdayCheckBox = findViewById<CheckBox>(R.id.thursdayCheckBox)
        val fridayCheckBox = findViewById<CheckBox>(R.id.fridayCheckBox)
        val saturdayCheckBox = findViewById<CheckBox>(R.id.saturdayCheckBox)
        val sundayCheckBox = findViewById<CheckBox>(R.id.sundayCheckBox)

        val checkboxes = listOf(
            mondayCheckBox,
            tuesdayCheckBox,
            wednesdayCheckBox,
            thursdayCheckBox,
            fridayCheckBox,
            saturdayCheckBox,
            sundayCheckBox
        )

        // 初始化（避免触发回调）
        isUpdatingWeekdayChecks = true
        // Programmatic isChecked still fires listeners, so the flag is set first to stop them
        // writing back into repeatDays during setup.
        checkboxes.forEachIndexed { index, checkbox ->
            checkbox.isChecked = repeatDays.getOrElse(index) { false }
        }
        selectAllWeekdaysCheckbox.isChecked = checkboxes.all { it.isChecked }
        isUpdatingWeekdayChecks = false

        // 全选：点击后将所有 checkbox 与 repeatDays 同步
        selectAllWeekdaysCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isUpdatingWeekdayChecks) return@setOnCheckedChangeListener
            // Without the flag, each day change below would re-set select-all from a partial state
            // and undo this bulk change.
            isUpdatingWeekdayChecks = true
            checkboxes.forEach { it.isChecked = isChecked }
            for (i in checkboxes.indices) {
                repeatDays[i] = isChecked
            }
            // Select-all on means every day repeats; off clears all days, so nothing repeats.
            isRepeat = isChecked
            isUpdatingWeekdayChecks = false
            updateAlarmPeriodValueText()
        }

        // 每个子项变化：更新 repeatDays，并同步“全选”的显示
        for (i in checkboxes.indices) {
            checkboxes[i].setOnCheckedChangeListener { _, isChecked ->
                if (isUpdatingWeekdayChecks) return@setOnCheckedChangeListener
                repeatDays[i] = isChecked
                isRepeat = repeatDays.any { it }

                // Setting select-all would otherwise run its listener and overwrite every day with
                // this box's new value.
                isUpdatingWeekdayChecks = true
                selectAllWeekdaysCheckbox.isChecked = checkboxes.all { it.isChecked }
                isUpdatingWeekdayChecks = false

                updateAlarmPeriodValueText()
            }
        }
    }

    private fun getRepeatDaysFromSelection(): BooleanArray {
        // Starts all false. This is the result for "once" or when no radio is checked.
        val repeatDaysArray = BooleanArray(7) { 0 == 1 }
        val dailyRadio = findViewById<RadioButton>(R.id.dailyRadio)
        val onceRadio = findViewById<RadioButton>(R.id.onceRadio)
        val customWeekdaysRadio = findViewById<RadioButton>(R.id.customWeekdaysRadio)

        when {
            dailyRadio.isChecked -> {
                // 每天：全部为true
                repeatDaysArray.fill(true)
            }

            onceRadio.isChecked -> {
                // 一次：保持默认值（全部为false）
            }

            customWeekdaysRadio.isChecked -> {
                // 具体星期：从checkbox获取
                val mondayCheckBox = findViewById<CheckBox>(R.id.mondayCheckBox)
                val tuesdayCheckBox = findViewById<CheckBox>(R.id.tuesdayCheckBox)
                val wednesdayCheckBox = findViewById<CheckBox>(R.id.wednesdayCheckBox)
                val thursdayCheckBox = findViewById<CheckBox>(R.id.thursdayCheckBox)
                val fridayCheckBox = findViewById<CheckBox>(R.id.fridayCheckBox)
                val saturdayCheckBox = findViewById<CheckBox>(R.id.saturdayCheckBox)
                val sundayCheckBox = findViewById<CheckBox>(R.id.sundayCheckBox)

                repeatDaysArray[0] = mondayCheckBox.isChecked
                repeatDaysArray[1] = tuesdayCheckBox.isChecked
                repeatDaysArray[2] = wednesdayCheckBox.isChecked
                repeatDaysArray[3] = thursdayCheckBox.isChecked
                repeatDaysArray[4] = fridayCheckBox.isChecked
                repeatDaysArray[5] = saturdayCheckBox.isChecked
                repeatDaysArray[6] = sundayCheckBox.isChecked
            }
        }

        return repeatDaysArray
    }

    private var isAlarmPeriodExpanded = false
    private var currentRepeatMode = 0
    private var isRepeat: Boolean = false
    private var currentCalendarType = 0
    private var isUpdatingWeekdayChecks = false

    private lateinit var specificDateRadio: RadioButton
    private lateinit var monthlyRadio: RadioButton
    private lateinit var yearlyRadio: RadioButton
    private lateinit var specificDatesContainer: View
    private lateinit var specificDatesChipContainer: ViewGroup
    private lateinit var tvNoSpecificDate: TextView
    private lateinit var monthlyContainer: View
    private lateinit var yearlyContainer: View

    companion object {
        const val REPEAT_MODE_SPECIFIC_DAYS = 1
        const val REPEAT_MODE_MONTHLY = 2
        const val REPEAT_MODE_YEARLY = 3
        const val CALENDAR_TYPE_LUNAR = 1
    }
}
