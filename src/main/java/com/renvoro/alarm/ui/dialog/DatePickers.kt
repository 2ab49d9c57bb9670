/*
 * Shows bottom or centred dialogs that let the user pick a lunar date, a solar date, a day of the
 * month, or a month and day of the year, and hands the choice back through a callback. Each public
 * function inflates a layout, sizes its window, fills NumberPicker wheels with range and labels,
 * and wires listeners so changing an upper wheel rebuilds the wheels below it. The lunar dialog
 * keeps months as picker slots, where a year with a leap month gets 13 slots, and converts slots
 * to real months and back. State lives only in the pickers of the open dialog, and after show()
 * each dialog runs a saved style pass on its visible text.
 */
package com.renvoro.alarm.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvoro.alarm.R
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ChineseDateUtils
import org.joda.time.DateTime

object DatePickers {
    /**
     * Every label and title in these dialogs goes through this wrapper, so a change to how text is
     * converted reaches all four pickers at once.
     */
    private fun convertScript(context: Context, text: String): String =
        ChineseScriptUtil.convertText(context, text)
    /**
     * 显示农历日期选择器对话框
     */
    fun showLunarDatePicker(
        context: Context,
        initialYear: Int? = null,
        initialMonth: Int? = null,
        initialDay: Int? = null,
        onDateSelected: (year: Int, month: Int, day: Int) -> Unit
    ) {
        // Only read when the initial values are incomplete; it is then turned into a lunar date
        // for the default selection.
        val today = DateTime.now()
        
        // 如果提供了初始值，使用初始值，否则使用今天的日期
        val currentLunarYear: Int
        val currentLunarMonth: Int
        val currentLunarDay: Int
        val currentIsLeapMonth: Boolean
        // All three values must be non-null to be used; if any one is null, all three fall back to
        // today's lunar date together.
        if (initialYear != null && initialMonth != null && initialDay != null) {
            // 使用初始值（农历）
            currentLunarYear = initialYear
            currentLunarMonth = initialMonth
            currentLunarDay = initialDay
            // No leap flag comes in with the initial values. An initial month equal to that year's
            // leap month is taken to be the ordinary month, so it preselects the ordinary slot
            // rather than the leap one.
            currentIsLeapMonth = false
        } else {
            // 使用今天的日期
            val todayLunar = ChineseDateUtils.solar2Lunar(today)
            currentLunarYear = todayLunar.lunarYear
            currentLunarMonth = todayLunar.lunarMonth
            currentLunarDay = todayLunar.lunarDay
            currentIsLeapMonth = todayLunar.isLeap
        }
        
        // Inflated with a null root, so the layout's own root layout params are not applied; the
        // window size is set explicitly below.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_lunar_date_picker, null)
        val dialog: AlertDialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        
        // 设置对话框背景为透明
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // 设置对话框宽度
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(attributes)
            // The dialog takes 90% of the screen width, for example 1080 px wide gives 972 px.
            layoutParams.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            attributes = layoutParams
        }
        
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)
        
        // 设置年份选择器（农历年份范围）
        yearPicker.minValue = 1900
        yearPicker.maxValue = 2100
        // The value is set before the labels; displayedValues index 0 belongs to minValue, so year
        // Y shows the label at index Y - 1900.
        yearPicker.value = currentLunarYear
        // 设置年份显示格式 - 使用中文数字
        yearPicker.displayedValues = (yearPicker.minValue..yearPicker.maxValue).map { year ->
            val yearStr = year.toString()
            val chineseNumbers = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
            // it - '0' turns each digit character into an index into the table above, so 2024
            // becomes the entries at indexes 2, 0, 2, 4 followed by the converted year suffix.
            yearStr.map { chineseNumbers[it - '0'] }.joinToString("") + convertScript(context, "年")
        }.toTypedArray()
        
        // 设置农历月份选择器
        updateLunarMonthPicker(yearPicker, monthPicker, context)
        
        // 设置月份值：如果初始值是闰月，需要找到对应的索引
        val leapMonth = ChineseDateUtils.getLeapMonth(currentLunarYear)
        // Slots run 1..L for months 1..L, L+1 for the leap month, and L+2..13 for months L+1..12.
        // With leap month 4, an ordinary month 5 goes to slot 6 and a leap month goes to slot 5;
        // with no leap month (0) the slot equals the month.
        val monthValue = if (currentIsLeapMonth) {
            // 如果是闰月，找到闰月在列表中的位置
            leapMonth + 1  // 闰月在列表位置 (leapMonth+1)
        } else {
            // 如果是普通月，需要考虑闰月的影响
            if (leapMonth > 0 && currentLunarMonth > leapMonth) {
                currentLunarMonth + 1
            } else {
                currentLunarMonth
            }
        }
        // The month picker must be rebuilt for the initial year first, so slot 13 is within range
        // when that year has a leap month.
        monthPicker.value = monthValue
        
        // 设置农历日期选择器
        updateLunarDayPicker(yearPicker, monthPicker, dayPicker, context)
        // The day is clamped to the month's length, so an initial day 30 in a 29-day month selects
        // 29.
        dayPicker.value = currentLunarDay.coerceAtMost(dayPicker.maxValue)
        
        // 年份改变时更新月份和日期
        yearPicker.setOnValueChangedListener { _, _, _ ->
            updateLunarMonthPicker(yearPicker, monthPicker, context)
            // Months are rebuilt before days because the day range is read from the month slot
            // after it may have been clamped.
            updateLunarDayPicker(yearPicker, monthPicker, dayPicker, context)
        }
        
        // 月份改变时更新日期
        monthPicker.setOnValueChangedListener { _, _, _ ->
            updateLunarDayPicker(yearPicker, monthPicker, dayPicker, context)
        }
        
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        
        btnConfirm.setOnClickListener {
            // 确定时，需要将选择器的值转换为实际的农历月份
            val selectedYear = yearPicker.value
            val selectedMonthPickerValue = monthPicker.value
            val selectedDay = dayPicker.value
            
            val confirmLeapMonth = ChineseDateUtils.getLeapMonth(selectedYear)
            // The reverse of the slot mapping: with leap month 4, slot 5 gives month 4 as leap,
            // slot 6 gives month 5, and slots up to 4 are the month itself.
            val isLeapMonth = confirmLeapMonth > 0 && selectedMonthPickerValue == confirmLeapMonth + 1
            val actualLunarMonth = if (confirmLeapMonth > 0 && selectedMonthPickerValue > confirmLeapMonth + 1) {
                selectedMonthPickerValue - 1
            } else if (isLeapMonth) {
                confirmLeapMonth  // 闰月的实际月份
            } else {
                selectedMonthPickerValue
            }
            // Only the real month number is passed on, so the leap month and the ordinary month of
            // the same number reach the callback as the same values.
            onDateSelected(selectedYear, actualLunarMonth, selectedDay)
            dialog.dismiss()
        }
        
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
        // 显示后应用一次，确保弹窗中的文本能按用户样式显示
        try {
            // Runs after show() so the dialog's views are attached to the window; any exception is
            // swallowed and the dialog stays open.
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) {}
    }
    
    /**
     * 更新农历月份选择器
     */
    private fun updateLunarMonthPicker(
        yearPicker: NumberPicker,
        monthPicker: NumberPicker,
        context: Context
    ) {
        val year = yearPicker.value
        // A result above 0 means the year has a leap month after that month number; 0 means twelve
        // months.
        val leapMonth = ChineseDateUtils.getLeapMonth(year)
        
        if (leapMonth > 0) {
            // 闰年：显示12个月 + 闰月 = 13个选项
            monthPicker.displayedValues = null
            // The old labels are cleared before the range changes, so the picker never holds a
            // label array shorter than its range while switching between 12 and 13 slots.
            monthPicker.minValue = 1
            monthPicker.maxValue = 13
            // With leap month 4, slots 1..4 use LUNAR_MONTH[0..3], slot 5 repeats LUNAR_MONTH[3]
            // with the leap prefix, and slots 6..13 use LUNAR_MONTH[4..11], the index lagging the
            // slot by one after the leap slot.
            monthPicker.displayedValues = (1..13).map { i ->
                if (i <= leapMonth) {
                    convertScript(context, "${ChineseDateUtils.LUNAR_MONTH[i - 1]}月")
                } else if (i == leapMonth + 1) {
                    convertScript(context, "闰${ChineseDateUtils.LUNAR_MONTH[i - 2]}月")
                } else {
                    convertScript(context, "${ChineseDateUtils.LUNAR_MONTH[i - 2]}月")
                }
            }.toTypedArray()
        } else {
            // 非闰年：显示12个月
            monthPicker.displayedValues = null
            monthPicker.minValue = 1
            monthPicker.maxValue = 12
            monthPicker.displayedValues = (1..12).map { i ->
                convertScript(context, "${ChineseDateUtils.LUNAR_MONTH[i - 1]}月")
            }.toTypedArray()
        }
        
        // 确保当前值在有效范围内
        if (monthPicker.value > monthPicker.maxValue) {
            // Moving from a 13-slot year to a 12-slot year pulls slot 13 back to 12. The slot
            // number itself is kept, so the month it names can change, for example slot 6 is month
            // 5 after leap month 4 but month 6 in a year with no leap month.
            monthPicker.value = monthPicker.maxValue
        }
    }
    
    /**
     * 更新农历日期选择器
     */
    private fun updateLunarDayPicker(
        yearPicker: NumberPicker,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        context: Context
    ) {
        val year = yearPicker.value
        val monthPickerValue = monthPicker.value
        val leapMonth = ChineseDateUtils.getLeapMonth(year)
        // The same slot-to-month mapping as on confirm, so the day count always matches the month
        // that will be returned.
        val isLeapMonth = leapMonth > 0 && monthPickerValue == leapMonth + 1

        // 根据当前年份和月份确定实际的农历月份
        val actualLunarMonth = if (leapMonth > 0 && monthPickerValue > leapMonth + 1) {
            monthPickerValue - 1
        } else if (isLeapMonth) {
            leapMonth  // 闰月的实际月份
        } else {
            monthPickerValue
        }

        // 获取天数
        val daysInMonth = if (isLeapMonth) {
            // A leap month takes its length from a separate lookup by year alone, since its number
            // is shared with the ordinary month.
            ChineseDateUtils.getLeapMonthDays(year)
        } else {
            ChineseDateUtils.getLunarMonthDays(year, actualLunarMonth)
        }

        // 设置日期范围
        val currentDay = if (dayPicker.value in 1..daysInMonth) dayPicker.value else daysInMonth

        // 先清除显示值，然后更新范围和显示值
        dayPicker.displayedValues = null
        // The day was read before the range changes; if it no longer fits, for example 30 in a
        // 29-day month, the last day is chosen instead.
        dayPicker.minValue = 1
        dayPicker.maxValue = daysInMonth
        dayPicker.displayedValues = (1..daysInMonth).map { day ->
            if (day <= ChineseDateUtils.LUNAR_DAY.size) {
                convertScript(context, ChineseDateUtils.LUNAR_DAY[day - 1])
            } else {
                convertScript(context, "第${day}天")
            }
        }.toTypedArray()

        // 恢复之前的值
        dayPicker.value = currentDay
    }
    
    /**
     * 显示公历日期选择器对话框
     */
    fun showSolarDatePicker(
        context: Context,
        initialYear: Int? = null,
        initialMonth: Int? = null,
        initialDay: Int? = null,
        onDateSelected: (year: Int, month: Int, day: Int) -> Unit
    ) {
        val today = DateTime.now()
        // Each missing initial value falls back to today on its own, unlike the lunar dialog,
        // which needs all three.
        val currentYear = initialYear ?: today.year
        val currentMonth = initialMonth ?: today.monthOfYear
        val currentDay = initialDay ?: today.dayOfMonth
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_solar_date_picker, null)
        val dialog: AlertDialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // 让对话框从底部弹出
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(attributes)
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            // Full width and bottom gravity make this dialog sit as a bottom sheet rather than
            // centred at 90% width like the lunar one.
            layoutParams.gravity = android.view.Gravity.BOTTOM
            attributes = layoutParams
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)
        yearPicker.minValue = 1900
        yearPicker.maxValue = 2100
        yearPicker.value = currentYear
        // 设置年份面板（使用本地化繁简显示）
        yearPicker.displayedValues = null
        // Years here show plain digits with a suffix rather than the digit-by-digit table used for
        // lunar years.
        yearPicker.displayedValues = (yearPicker.minValue..yearPicker.maxValue).map { year ->
            convertScript(context, "${year}年")
        }.toTypedArray()
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        monthPicker.value = currentMonth
        // 设置月份面板（使用本地化繁简显示）
        monthPicker.displayedValues = null
        monthPicker.displayedValues = (1..12).map { month ->
            convertScript(context, "${month}月")
        }.toTypedArray()
        // 辅助函数：公历闰年判断
        fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)
        // Gregorian leap rule: 2024 gives 29 days in February, 1900 gives 28 (divisible by 100 but
        // not 400) and 2000 gives 29. The else branch is not reached from the 1..12 month picker.
        fun daysInMonth(year: Int, month: Int): Int = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> if (isLeapYear(year)) 29 else 28
            else -> 30
        }
        fun updateDayPicker() {
            val y = yearPicker.value
            val m = monthPicker.value
            val max = daysInMonth(y, m)
            // A day that no longer fits the new month moves to its last day, for example 31
            // becomes 30 when switching to April or 28 when switching to February 2023.
            val target = dayPicker.value.takeIf { it in 1..max } ?: max
            dayPicker.displayedValues = null
            dayPicker.minValue = 1
            dayPicker.maxValue = max
            dayPicker.value = target
            // 恢复为“X日”显示，应用繁简样式
            dayPicker.displayedValues = (1..max).map { d -> convertScript(context, "${d}日") }.toTypedArray()
        }
        // The first call runs while the day picker still holds its default value, which is outside
        // 1..max, so it selects the last day; the next line then places the real initial day.
        updateDayPicker()
        // An initial day 31 in a 30-day month is shown as 30.
        dayPicker.value = currentDay.coerceAtMost(dayPicker.maxValue)
        // Both year and month changes rebuild the days, since February's length depends on the
        // year.
        yearPicker.setOnValueChangedListener { _, _, _ -> updateDayPicker() }
        monthPicker.setOnValueChangedListener { _, _, _ -> updateDayPicker() }
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        btnConfirm.setOnClickListener {
            // The picker values are already calendar numbers, so no slot conversion is needed
            // here.
            onDateSelected(yearPicker.value, monthPicker.value, dayPicker.value)
            dialog.dismiss()
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) {}
    }
    
    /**
     * 显示每月指定公历几号的选择器（仅日，无年月）
     */
    fun showMonthlyDayPicker(
        context: Context,
        initialDay: Int? = null,
        onDaySelected: (day: Int) -> Unit
    ) {
        val today = DateTime.now()
        val currentDay = initialDay ?: today.dayOfMonth
        // Reuses the solar layout and hides the wheels it does not need instead of using a layout
        // of its own.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_solar_date_picker, null)
        val dialog: AlertDialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // 让对话框从底部弹出
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(attributes)
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = android.view.Gravity.BOTTOM
            attributes = layoutParams
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
        // 更新标题为“选择每月几号”
        dialogView.findViewById<TextView>(R.id.tvSolarPickerTitle)?.text = convertScript(context, "选择每月几号")
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)
        // 隐藏年月选择器，只保留日
        yearPicker.visibility = View.GONE
        // The hidden year and month pickers are never given ranges or read, so only the day wheel
        // matters here.
        monthPicker.visibility = View.GONE
        // 日选择器 1..31
        dayPicker.minValue = 1
        dayPicker.maxValue = 31
        // A fixed 1..31 range with no month context, so the initial day is only clamped into that
        // range, for example 0 becomes 1.
        dayPicker.value = currentDay.coerceIn(1, 31)
        // 显示“X号”格式
        dayPicker.displayedValues = null
        // Labels here use a different day suffix from the solar date picker's day wheel.
        dayPicker.displayedValues = (1..31).map { d ->
            convertScript(context, "${d}号")
        }.toTypedArray()
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        btnConfirm.setOnClickListener {
            // Returns the bare day number; whether a month has that day is left to the caller.
            onDaySelected(dayPicker.value)
            dialog.dismiss()
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
        try {
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) {}
    }
    
    /**
     * 显示每年指定月日的选择器（仅月日，无年）
     */
    fun showYearlyDatePicker(
        context: Context,
        initialMonth: Int? = null,
        initialDay: Int? = null,
        onMonthDaySelected: (month: Int, day: Int) -> Unit
    ) {
        val today = DateTime.now()
        // Falls back to today's month and day when no initial value is given.
        val currentMonth = initialMonth ?: today.monthOfYear
        val currentDay = initialDay ?: today.dayOfMonth
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_solar_date_picker, null)
        val dialog: AlertDialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // 让对话框从底部弹出
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(attributes)
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.gravity = android.view.Gravity.BOTTOM
            attributes = layoutParams
            setWindowAnimations(android.R.style.Animation_InputMethod)
        }
        // 标题改为“选择每年日期”
        dialogView.findViewById<TextView>(R.id.tvSolarPickerTitle)?.text = convertScript(context, "选择每年日期")
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)
        // 隐藏年份，只保留月日
        yearPicker.visibility = View.GONE
        // 月份 1..12
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        // The initial month is clamped to 1..12 before it selects a label.
        monthPicker.value = currentMonth.coerceIn(1, 12)
        monthPicker.displayedValues = null
        monthPicker.displayedValues = (1..12).map { m -> convertScript(context, "${m}月") }.toTypedArray()
        // 日期根据月份变化更新（使用固定每年长度，2月按29天）
        fun daysInYearlyMonth(month: Int): Int = when (month) {
            // Month lengths take no year into account and February always allows 29, so a yearly
            // date of February 29 can be chosen.
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> 29 // 允许选择2月29日
            else -> 30
        }
        fun updateDayPicker() {
            val m = monthPicker.value
            val max = daysInYearlyMonth(m)
            // Switching from 31 to a 30-day month moves day 31 to 30; switching to February moves
            // 30 or 31 to 29.
            val target = dayPicker.value.takeIf { it in 1..max } ?: max
            dayPicker.displayedValues = null
            dayPicker.minValue = 1
            dayPicker.maxValue = max
            dayPicker.value = target
            dayPicker.displayedValues = (1..max).map { d -> convertScript(context, "${d}日") }.toTypedArray()
        }
        // As in the solar dialog, the first call lands on the last day because the picker still
        // holds its default value, and the next line sets the clamped initial day.
        updateDayPicker()
        dayPicker.value = currentDay.coerceAtMost(dayPicker.maxValue)
        // Only the month wheel has a listener, since the year wheel is hidden and the day count
        // ignores the year.
        monthPicker.setOnValueChangedListener { _, _, _ -> updateDayPicker() }
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        btnConfirm.setOnClickListener {
            // Returns month and day as shown on the wheels, with no year attached.
            onMonthDaySelected(monthPicker.value, dayPicker.value)
            dialog.dismiss()
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
        try {
            // Runs after show(), as in the other dialogs, with any exception swallowed so the
            // picker remains usable.
            ChineseScriptUtil.applySavedStyleToVisibleText(dialog.window?.decorView, context)
        } catch (_: Exception) {}
    }
}
