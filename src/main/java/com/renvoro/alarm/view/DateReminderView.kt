/*
 * Shows a card that lists date reminders with countdowns and lets the user add, edit, delete and
 * copy them, with its own lunar and solar date pickers. Construction inflates the card, wires the
 * adapter and buttons, then calls loadReminders, which picks stored reminders from
 * DateReminderManager or two built-in examples and refreshes the adapter and the summary line. The
 * add and edit dialogs keep the chosen year, month, day and leap flag in local variables that the
 * picker dialogs overwrite through callbacks. Confirming checks the note, writes through
 * DateReminderManager and calls loadReminders again. isUserActivated decides whether real data is
 * shown and whether adding may go on.
 */
package com.renvoro.alarm.view

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.renvoro.alarm.R
import com.renvoro.alarm.adapter.DateReminderAdapter
import com.renvoro.alarm.data.DateReminder
import com.renvoro.alarm.ui.dialog.DeleteConfirmDialog
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.ButtonClickChecker
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.DateReminderManager
import com.renvoro.alarm.utils.DebounceUtils
import com.renvoro.alarm.utils.PaymentManager

/**
 * 纪念日倒计时卡片视图
 * 支持农历/阳历日期提醒，多提醒并可复制列表
 */
class DateReminderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * These lateinit views are assigned in initView, which runs from init, so no other method may
     * touch them before construction has finished.
     */
    private lateinit var tvDateReminderTitle: TextView
    private lateinit var tvDateReminderSummary: TextView
    private lateinit var btnAddDateReminder: Button
    private lateinit var btnCopyDateReminder: Button
    private lateinit var rvDateReminders: RecyclerView
    /**
     * The adapter is built over the reminders list field below and is refreshed only through
     * updateData in loadReminders.
     */
    private lateinit var adapter: DateReminderAdapter

    // 当前显示的日期提醒列表
    private val reminders = mutableListOf<DateReminder>()

    // 中文简繁体转换辅助函数
    private fun cs(text: String) = ChineseScriptUtil.convertText(context, text)

    /**
     * initView runs inside the constructor, so the card inflates and loads its data as soon as it
     * is created, whether it comes from code or from XML through the JvmOverloads constructors.
     */
    init {
        initView()
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // With attachToRoot set to true, the layout's children are added straight into this
        // ConstraintLayout, which is why the findViewById calls below can find them on this view.
        LayoutInflater.from(context).inflate(R.layout.layout_date_reminder_card, this, true)

        // 初始化控件
        tvDateReminderTitle = findViewById(R.id.tvDateReminderTitle)
        // 设置标题（简繁体转换）
        tvDateReminderTitle.text = cs("纪念日倒计时")
        // The summary text is not set here; updateSummary fills it when loadReminders runs at the
        // end of initView.
        tvDateReminderSummary = findViewById(R.id.tvDateReminderSummary)
        btnAddDateReminder = findViewById(R.id.btnAddDateReminder)
        btnCopyDateReminder = findViewById(R.id.btnCopyDateReminder)
        rvDateReminders = findViewById(R.id.rvDateReminders)

        // 初始化RecyclerView
        rvDateReminders.layoutManager = LinearLayoutManager(context)
        // Both row callbacks open dialogs on this view, so delete and edit always return through
        // loadReminders to refresh the list.
        adapter = DateReminderAdapter(reminders,
            onDeleteClickListener = { reminder ->
                showDeleteConfirmDialog(reminder)
            },
            onEditClickListener = { reminder ->
                showEditReminderDialog(reminder)
            })
        // The layout manager is set before the adapter, so the list has a vertical linear layout
        // from the first bind.
        rvDateReminders.adapter = adapter
        // 隐藏垂直滚动条
        rvDateReminders.isVerticalScrollBarEnabled = false
        // Fading scrollbars matter only if scrollbars are turned on again, since the vertical bar
        // is disabled on the line before.
        rvDateReminders.isScrollbarFadingEnabled = true
        // 设置列表高度
        val params = rvDateReminders.layoutParams
        // The list takes a fixed height from a dimension resource instead of its XML height, so
        // longer lists scroll inside the card rather than making the card taller.
        params.height = resources.getDimensionPixelSize(R.dimen.date_reminder_list_height)
        rvDateReminders.layoutParams = params

        // 设置按钮点击监听
        DebounceUtils.setOnClickListener(btnAddDateReminder) {
            // DebounceUtils wraps the click listener, so rapid repeated taps do not stack several
            // add dialogs.
            showAddReminderDialog()
        }

        // 设置复制按钮点击监听
        DebounceUtils.setOnClickListener(btnCopyDateReminder) {
            // Copy goes through the same debounced listener as add.
            copyRemindersToClipboard()
        }

        // 加载提醒列表
        loadReminders()
    }

    /**
     * Converts each decimal digit to a Chinese numeral by its offset from '0', so 2025 becomes
     * 二零二五; it writes digits and does not spell out place values.
     */
    private fun formatChineseYear(year: Int): String {
        val chineseNum = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        // Each character is used as an index into chineseNum, so this expects the year's string to
        // contain only digits.
        return year.toString().map { chineseNum[it - '0'] }.joinToString("")
    }

    /**
     * 加载并显示所有日期提醒
     * 未激活时显示示例内容（不显示真实用户数据）
     */
    fun loadReminders() {
        // The activation check runs on every reload, so a change in payment or trial state shows
        // up the next time the list is loaded.
        val activated = isUserActivated()
        val displayed = if (!activated) {
            // 未激活：始终显示两条示例（国庆节、我的生日），隐藏真实用户数据
            listOf(createNationalDayExample(), createBirthdayExample())
        } else {
            // getSortedReminders supplies the order the list shows; this view does not sort
            // anything itself.
            val reminders = DateReminderManager.getSortedReminders(context)
            // An activated user with no saved reminders sees the same two examples as an inactive
            // user, so the card is never empty.
            if (reminders.isEmpty()) listOf(createNationalDayExample(), createBirthdayExample()) else reminders
        }
        // The adapter is updated before the summary, and both use the same displayed list, so the
        // counts always match the rows shown.
        adapter.updateData(displayed)
        // When examples are displayed, the summary counts the examples and not the user's stored
        // reminders.
        updateSummary(displayed)
    }

    /**
     * 更新摘要信息（未激活时按显示内容统计）
     */
    private fun updateSummary(displayed: List<DateReminder>) {
        // totalCount is just the number of displayed rows, which is 2 whenever the examples are
        // used.
        val totalCount = displayed.size
        // Only a strictly positive day count counts as upcoming: a reminder due today (0) or
        // already past is left out, and any exception from the calculation also counts as not
        // upcoming. With both examples in the future the text reads 共 2 个 · 2 个待到来.
        val upcomingCount = displayed.count { try { DateReminderManager.calculateDaysToReminder(it) > 0 } catch (e: Exception) { false } }
        val summaryText = "📅 共 $totalCount 个纪念日 · $upcomingCount 个待到来"
        // setStyledText takes the raw string, so the script conversion and styling are left to
        // ChineseScriptUtil rather than to cs.
        ChineseScriptUtil.setStyledText(tvDateReminderSummary, context, summaryText)
    }

    /**
     * 创建国庆节示例（10月1日，每年提醒）
     */
    private fun createNationalDayExample(): DateReminder {
        // The example's year follows the device's current date, so the example moves to next
        // year's date as the calendar moves on.
        val now = org.joda.time.DateTime.now()
        // For example, on 2 September the example targets October 1 of this year.
        val currentYear = now.year
        // From October 1 through December 31 the month is 10 or more, so the target becomes next
        // year's October 1; October 1 itself is in that range.
        val currentMonth = now.monthOfYear

        // 判断当前日期，确定应该显示哪一年的国庆节
        // 如果当前月份已到10月或之后，显示下一年的国庆节
        val targetYear = if (currentMonth >= 10) {
            currentYear + 1
        } else {
            currentYear
        }

        // The fixed id marks this row as the example; it is rebuilt with a new createTime on every
        // load and is never saved by this method.
        return DateReminder(
            id = "national_day_example",
            note = "国庆节倒计时",
            year = targetYear,
            month = 10,
            day = 1,
            isLunar = false,
            isRepeat = true, // 每年提醒
            createTime = System.currentTimeMillis()
        )
    }

    /**
     * 创建生日示例（1月1日，每年提醒）
     */
    private fun createBirthdayExample(): DateReminder {
        // The example's year again follows the device's current date.
        val now = org.joda.time.DateTime.now()
        val currentYear = now.year
        val currentMonth = now.monthOfYear
        // The day of the month is needed here because the target date is the first day of a month.
        val currentDay = now.dayOfMonth

        // 判断当前日期，确定应该显示哪一年的生日
        // 如果当前日期已经过了1月1日，显示下一年的生日
        val targetYear = if (currentMonth > 1 || (currentMonth == 1 && currentDay > 1)) {
            currentYear + 1
        } else {
            currentYear
        }

        // The birthday example has its own fixed id, separate from the national day example.
        return DateReminder(
            id = "birthday_example",
            note = "我的生日(示例)",
            year = targetYear,
            month = 1,
            day = 1,
            isLunar = false,
            isRepeat = true, // 每年提醒
            createTime = System.currentTimeMillis()
        )
    }

    /**
     * 显示添加提醒对话框
     */
    private fun showAddReminderDialog() {
        // 检查激活状态（支付模式下检查试用期）
        if (!isUserActivated()) {
            // When the user is not activated, a true result from checkAndShowPaymentDialog ends
            // the add flow here; a false result lets the dialog open anyway.
            if (ButtonClickChecker.checkAndShowPaymentDialog(context, ButtonClickChecker.ButtonType.DATE_REMINDER)) {
                // Returning here means neither the add dialog nor any date picker is shown.
                return
            }
        }

        // 填充对话框布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_date_reminder, null)

        // 创建对话框
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 设置对话框宽度为屏幕宽度的90%
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // Copying the window's current attributes first keeps its other settings, so only
            // width and height change.
            val layoutParams = WindowManager.LayoutParams().apply {
                copyFrom(window.attributes)
                // Width is 90% of the screen's pixel width, so a 1080 px wide screen gives a 972
                // px dialog; height wraps its content.
                width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            // The new attributes are applied to the window before show is called at the end of the
            // method.
            window.attributes = layoutParams
        }

        // 初始化控件
        val etReminderNote = dialogView.findViewById<TextInputEditText>(R.id.etReminderNote)
        // The radio group is only listened to for relabelling; the calendar type is read from
        // rbLunar each time it is needed.
        val rgCalendarType = dialogView.findViewById<RadioGroup>(R.id.rgCalendarType)
        // rbLunar.isChecked is the single test for lunar mode in the label, the picker choice and
        // the saved isLunar.
        val rbLunar = dialogView.findViewById<RadioButton>(R.id.rbLunar)
        val btnSelectDate = dialogView.findViewById<Button>(R.id.btnSelectDate)
        val cbRepeat = dialogView.findViewById<CheckBox>(R.id.cbRepeat)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        // The same layout serves both add and edit; add leaves its title and initial fields as the
        // layout defines them.
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)

        // 设置初始状态
        var selectedYear: Int? = null
        // The date stays null until a picker confirms, which is what lets the confirm handler
        // below reject a save with no date.
        var selectedMonth: Int? = null
        var selectedDay: Int? = null
        // The leap flag only has meaning for a lunar pick; the solar picker callback always resets
        // it to false.
        var selectedLeap = false

        // 更新日期按钮文本的函数
        fun updateAddDateButtonText() {
            // All three parts must be set before a date label is built; otherwise the button shows
            // the prompt.
            if (selectedYear != null && selectedMonth != null && selectedDay != null) {
                // The label follows the radio button checked now, not the calendar the date was
                // picked in, so switching type relabels the same numbers without converting them.
                if (rbLunar.isChecked) { // 使用 rbLunar.isChecked 判断
                    // Month numbers from 1 to LUNAR_MONTH's size map to its Chinese names; any
                    // other number falls back to plain digits.
                    val monthName = if (selectedMonth!! - 1 in ChineseDateUtils.LUNAR_MONTH.indices) {
                        ChineseDateUtils.LUNAR_MONTH[selectedMonth!! - 1]
                    } else {
                        // This fallback prints the bare number for a month outside the name table.
                        selectedMonth.toString()
                    }
                    // Day numbers map into LUNAR_DAY the same way, and days outside the table are
                    // shown as 第N天.
                    val dayName = if (selectedDay!! - 1 in ChineseDateUtils.LUNAR_DAY.indices) {
                        // Index day minus one, because the table is zero-based and lunar days
                        // start at 1.
                        ChineseDateUtils.LUNAR_DAY[selectedDay!! - 1]
                    } else {
                        "第${selectedDay}天"
                    }
                    // The lunar label spells the year digit by digit through formatChineseYear.
                    val yearName = formatChineseYear(selectedYear!!)
                    // A leap pick puts 闰 before the month name, so leap month 4 on the 15th of
                    // 2023 reads with 闰 in front of the fourth month's name.
                    btnSelectDate.text = "${yearName}年 ${if (selectedLeap) "闰" else ""}${monthName}月$dayName"
                } else {
                    // The solar label is plain digits, such as 2025年 10月1号.
                    btnSelectDate.text = "${selectedYear}年 ${selectedMonth}月${selectedDay}号"
                }
            } else {
                // The prompt is shown both at first and whenever any of the three date parts is
                // still null.
                btnSelectDate.text = cs("请选择日期")
            }
        }

        // 初始化日期按钮文本
        updateAddDateButtonText()

        // 日期选择按钮点击事件
        btnSelectDate.setOnClickListener {
            // The picker is chosen by the radio button at tap time, and the current selection,
            // which may be null, becomes its starting value.
            if (rbLunar.isChecked) { // 使用 rbLunar.isChecked 判断
                // Lunar results arrive as the real month number plus a separate leap flag, not as
                // the picker's raw position.
                showLunarDatePickerDialog(selectedYear, selectedMonth, selectedDay, selectedLeap) { year, month, day, leap ->
                    selectedYear = year
                    // All four variables are overwritten together, so a new pick never mixes with
                    // parts of an older one.
                    selectedMonth = month
                    // The day is set along with the year and month.
                    selectedDay = day
                    // The leap flag comes from the lunar picker's result.
                    selectedLeap = leap
                    // The label is refreshed right after each pick.
                    updateAddDateButtonText()
                }
            } else {
                // A solar pick gives no leap flag, so selectedLeap is cleared below.
                showSolarDatePickerDialog(selectedYear, selectedMonth, selectedDay) { year, month, day ->
                    selectedYear = year
                    // The month is stored as it comes from the solar picker.
                    selectedMonth = month
                    // The day is stored as it comes from the solar picker.
                    selectedDay = day
                    // Clearing the flag keeps a leap marker from an earlier lunar pick off a solar
                    // date.
                    selectedLeap = false
                    // The label is refreshed right after each pick.
                    updateAddDateButtonText()
                }
            }
        }

        // 取消按钮点击事件
        btnCancel.setOnClickListener {
            // Cancel only closes the dialog; nothing has been saved yet.
            dialog.dismiss()
        }

        // 确认按钮点击事件
        btnConfirm.setOnClickListener {
            // The note is trimmed first, so surrounding spaces neither pass the empty check nor
            // count toward the 10-character limit.
            val note = etReminderNote.text.toString().trim()
            // The checks run in order: empty note, length, duplicate name, then missing date; the
            // first one that fails stops the save.
            if (note.isEmpty()) {
                // Setting error marks the field inline and keeps the dialog open for correction.
                etReminderNote.error = cs("请输入提醒内容")
                return@setOnClickListener
            }

            // 检查备注名称长度是否超过10个字
            if (note.length > 10) {
                // The inline error is set here, and a toast below repeats the same message.
                etReminderNote.error = cs("备注名称最多10个字符")
                // The toast shows the same text as the field error.
                Toast.makeText(context, cs("备注名称最多10个字符"), Toast.LENGTH_SHORT).show()
                // Returning keeps the dialog open with the user's input intact.
                return@setOnClickListener
            }

            // 检查是否已存在相同备注名称
            val existingReminders = DateReminderManager.getReminders(context)
            // Notes must match exactly after trimming to count as duplicates.
            val hasDuplicateName = existingReminders.any { it.note == note }
            // A duplicate blocks the save with both an inline error and a toast.
            if (hasDuplicateName) {
                // The inline error marks the note field.
                etReminderNote.error = cs("已存在相同备注名称的提醒")
                // The toast repeats the inline error.
                Toast.makeText(context, cs("已存在相同备注名称的提醒"), Toast.LENGTH_SHORT).show()
                // The dialog stays open so the note can be changed.
                return@setOnClickListener
            }

            // This check comes after the note checks, so a missing date is only reported once the
            // note is valid.
            if (selectedYear == null || selectedMonth == null || selectedDay == null) {
                // Only a toast is shown, because no text field belongs to the date.
                Toast.makeText(context, cs("请选择日期"), Toast.LENGTH_SHORT).show()
                // The dialog stays open so a date can be picked.
                return@setOnClickListener
            }

            // 创建DateReminder对象
            // 保存时强制 isLunar 为用户明确选择的值
            val isLunar = rbLunar.isChecked // 使用 rbLunar.isChecked 判断

            // 构建提醒对象
            val reminder = DateReminder(
                note = note,
                year = selectedYear!!,
                month = selectedMonth!!,
                day = selectedDay!!,
                isLunar = isLunar,
                isRepeat = cbRepeat.isChecked,
                isLeapMonth = isLunar && selectedLeap
            )

            // 保存提醒
            DateReminderManager.addReminder(context, reminder)
            // Reloading after the add pulls the new reminder back through DateReminderManager
            // instead of inserting it into the adapter directly.
            loadReminders()

            // 关闭对话框
            dialog.dismiss()

            // 滚动到顶部显示新添加的提醒
            rvDateReminders.post {
                // The scroll is posted so it runs after the current click handling, once the
                // reloaded data has been handed to the adapter; it assumes the new reminder is
                // sorted to the top.
                rvDateReminders.scrollToPosition(0)
            }
        }

        // 单选按钮切换时，已选日期则更新按钮文本
        rgCalendarType.setOnCheckedChangeListener { _, _ ->
            if (selectedYear != null && selectedMonth != null && selectedDay != null) {
                // Relabelling here only changes how the stored numbers read; it does not convert
                // the date between calendars.
                updateAddDateButtonText()
            }
        }

        // Every listener is set before show, so no input can arrive before the dialog is wired.
        dialog.show()
    }

    /**
     * 展示删除确认对话框
     */
    private fun showDeleteConfirmDialog(reminder: DateReminder) {
        // Deletion happens only in onConfirm, by the reminder's id, and the list is then reloaded
        // from storage; the last argument is passed as null.
        DeleteConfirmDialog(
            context = context,
            title = cs("确认删除"),
            content = cs("是否删除这条倒计时提醒？"),
            confirmText = cs("确认"),
            cancelText = cs("取消"),
            onConfirm = {
                DateReminderManager.deleteReminder(context, reminder.id)
                loadReminders()
            },
            null
        ).show()
    }

    /**
     * 复制提醒列表到剪贴板（始终复制完整信息）
     */
    private fun copyRemindersToClipboard() {
        // 复制当前展示的内容
        val displayRemindersSnapshot = reminders.toList()
        // An empty snapshot gives a toast, and the clipboard is left unchanged.
        if (displayRemindersSnapshot.isEmpty()) {
            // The toast tells the user there is nothing to copy.
            Toast.makeText(context, cs("暂无提醒可复制"), Toast.LENGTH_SHORT).show()
            // Returning here skips the clipboard write entirely.
            return
        }

        // Each reminder becomes a block of note, date, repeat mode and countdown, ending with a
        // blank line.
        val content = buildString {
            // The header passes through cs like the other fixed labels.
            append(cs("===== 日期倒计时列表 =====\n"))

            // Each reminder's countdown is worked out again here rather than taken from the
            // summary.
            displayRemindersSnapshot.forEach { reminder ->
                val daysToReminder = DateReminderManager.calculateDaysToReminder(reminder)
                // The calendar type label is added at the end of the date line.
                val calendarType = if (reminder.isLunar) cs("农历") else cs("阳历")
                // The repeat text is chosen first and then converted as one string.
                val repeatText = cs(if (reminder.isRepeat) "循环:每年提醒" else "循环:单次提醒")
                // The label and the bracketed note are appended separately, so the user's own note
                // is not passed through cs.
                append(cs("备注:"))
                // The note sits inside 【】 brackets on its own line.
                append("【${reminder.note}】\n")
                // The date label is converted by cs on its own.
                append(cs("日期:"))
                // Lunar dates use the same name tables and fallbacks as the dialog button, while
                // solar dates are written as digits with 日.
                val dateText = if (reminder.isLunar) {
                    // The lunar year is spelled digit by digit, as on the dialog button.
                    val yearName = formatChineseYear(reminder.year)
                    // 获取农历月份名称
                    val monthName = if (reminder.month - 1 in ChineseDateUtils.LUNAR_MONTH.indices) {
                        // Zero-based lookup of the month name for months inside the table.
                        ChineseDateUtils.LUNAR_MONTH[reminder.month - 1]
                    } else {
                        // Months outside the name table are written as plain digits.
                        reminder.month.toString()
                    }
                    // 获取农历日期名称
                    val dayName = if (reminder.day - 1 in ChineseDateUtils.LUNAR_DAY.indices) {
                        // Zero-based lookup of the day name for days inside the table.
                        ChineseDateUtils.LUNAR_DAY[reminder.day - 1]
                    } else {
                        "第${reminder.day}天"
                    }
                    "${yearName}年${if (reminder.isLeapMonth) "闰" else ""}${monthName}月$dayName (${calendarType})"
                } else {
                    "${reminder.year}年${reminder.month}月${reminder.day}日 (${calendarType})"
                }
                // The date line carries its calendar type in brackets.
                append("$dateText\n")
                // The repeat mode has its own line.
                append("${repeatText}\n")
                // The countdown label is converted separately from the message that follows it.
                val countdownLabel = cs("倒计时:")
                // The countdown message is appended right after the label.
                append(countdownLabel)
                // The three cases cover every value: zero, positive and negative.
                when {
                    // A result of exactly 0 counts as today.
                    daysToReminder == 0 -> append(cs("今天是提醒日\n"))
                    // A positive result is written as days remaining, for example 距离提醒日还有12天.
                    daysToReminder > 0 -> append(cs("距离提醒日还有${daysToReminder}天\n"))
                    else -> append(cs("提醒日已过\n"))
                }
                // The blank line separates one reminder's block from the next.
                append("\n")
            }

            // 获取真实提醒数量（包括未激活用户的本地保存数据）
            val realReminders = DateReminderManager.getReminders(context)
            // When examples are shown to an inactive user who has saved reminders, a closing note
            // gives the count of hidden stored reminders, such as 3.
            if (!isUserActivated() && realReminders.isNotEmpty()) {
                // The count in this message comes from getReminders, not from the displayed list.
                append(cs("提示：纪念日倒计时需激活后使用。您本地已保存 ${realReminders.size} 条，激活后可查看与管理。\n"))
            }
        }

        // The clipboard is reached as a system service through the view's context.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is converted by cs, and the body is the text built above.
        val clip = ClipData.newPlainText(cs("日期提醒列表"), content)
        // Setting the primary clip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(clip)

        // The confirmation toast is shown only after the clip has been set.
        Toast.makeText(context, cs("已复制到剪贴板"), Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示编辑提醒对话框
     */
    private fun showEditReminderDialog(reminder: DateReminder) {
        // 填充对话框布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_date_reminder, null)

        // 创建对话框
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 设置对话框宽度为屏幕宽度的90%
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // The window setup is the same as in the add dialog: current attributes, 90% of screen
            // width, height wrapping the content.
            val layoutParams = WindowManager.LayoutParams().apply {
                // Copying the window's current attributes keeps its other settings.
                copyFrom(window.attributes)
                // For example, a 1080 px wide screen gives a 972 px dialog.
                width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
                // The height wraps the content.
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            // The attributes are applied before show is called.
            window.attributes = layoutParams
        }

        // The shared layout's title is replaced here; the add dialog leaves it as the layout
        // defines it.
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tvDialogTitle)
        // The title text is converted by cs.
        tvDialogTitle.text = cs("编辑纪念日倒计时")

        // 初始化控件
        val etReminderNote = dialogView.findViewById<TextInputEditText>(R.id.etReminderNote)
        // As in the add dialog, the group is only listened to; rbLunar decides the mode.
        val rgCalendarType = dialogView.findViewById<RadioGroup>(R.id.rgCalendarType)
        // rbSolar is needed only to preselect a solar reminder.
        val rbSolar = dialogView.findViewById<RadioButton>(R.id.rbSolar)
        // rbLunar decides the mode everywhere in this dialog.
        val rbLunar = dialogView.findViewById<RadioButton>(R.id.rbLunar)
        // The date button's label is set by updateEditDateButtonText.
        val btnSelectDate = dialogView.findViewById<Button>(R.id.btnSelectDate)
        // The repeat checkbox is preset from the reminder below.
        val cbRepeat = dialogView.findViewById<CheckBox>(R.id.cbRepeat)
        // The cancel button only closes the dialog.
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        // The confirm button runs the checks and saves.
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)

        // 设置初始值
        etReminderNote.setText(reminder.note)
        // The radio button is set before any listener is attached, so preselecting it does not
        // trigger relabelling.
        if (reminder.isLunar) {
            // A lunar reminder opens with the lunar button checked.
            rbLunar.isChecked = true // 设置为 rbLunar
        } else {
            // A solar reminder opens with the solar button checked.
            rbSolar.isChecked = true
        }
        // The repeat checkbox starts from the stored value.
        cbRepeat.isChecked = reminder.isRepeat

        // 设置初始日期
        var selectedYear = reminder.year
        // Unlike the add dialog, these start from the stored reminder, so they are never null and
        // no missing-date check is needed.
        var selectedMonth = reminder.month
        // The day also comes from the stored reminder.
        var selectedDay = reminder.day
        // The stored leap flag is carried so a lunar leap date reopens on its leap month position.
        var selectedLeap = reminder.isLeapMonth

        // 更新日期按钮文本的函数
        fun updateEditDateButtonText() {
            // The label follows the radio button, so switching calendars relabels the same numbers
            // without converting them.
            if (rbLunar.isChecked) { // 使用 rbLunar.isChecked 判断
                // Month numbers inside LUNAR_MONTH get names, and other numbers fall back to
                // digits.
                val monthName = if (selectedMonth - 1 in ChineseDateUtils.LUNAR_MONTH.indices) {
                    // Zero-based lookup, since months start at 1.
                    ChineseDateUtils.LUNAR_MONTH[selectedMonth - 1]
                } else {
                    // Fallback for a month outside the table.
                    selectedMonth.toString()
                }
                // Day numbers inside LUNAR_DAY get names, and other days read as 第N天.
                val dayName = if (selectedDay - 1 in ChineseDateUtils.LUNAR_DAY.indices) {
                    // Zero-based lookup, since days start at 1.
                    ChineseDateUtils.LUNAR_DAY[selectedDay - 1]
                } else {
                    "第${selectedDay}天"
                }
                // The year is spelled digit by digit.
                val yearName = formatChineseYear(selectedYear)
                // A leap date shows 闰 before the month name.
                btnSelectDate.text = "${yearName}年 ${if (selectedLeap) "闰" else ""}${monthName}月$dayName"
            } else {
                // Solar dates read as plain digits, such as 2025年 10月1号.
                btnSelectDate.text = "${selectedYear}年 ${selectedMonth}月${selectedDay}号"
            }
        }

        // 初始化日期按钮文本
        updateEditDateButtonText()

        // 日期选择按钮点击事件
        btnSelectDate.setOnClickListener {
            // The picker opens on the current selection, which starts as the stored date.
            if (rbLunar.isChecked) { // 使用 rbLunar.isChecked 判断
                // The lunar picker gets the leap flag so it can place the month on its leap
                // position.
                showLunarDatePickerDialog(
                    initialYear = selectedYear,
                    initialMonth = selectedMonth,
                    initialDay = selectedDay,
                    initialLeap = selectedLeap
                ) { year, month, day, leap ->
                    selectedYear = year
                    // All four values are replaced together.
                    selectedMonth = month
                    // The day is replaced along with the month.
                    selectedDay = day
                    // The leap flag is taken from the picker.
                    selectedLeap = leap
                    // The label is refreshed after the pick.
                    updateEditDateButtonText()
                }
            } else {
                // The solar picker gives no leap flag.
                showSolarDatePickerDialog(
                    initialYear = selectedYear,
                    initialMonth = selectedMonth,
                    initialDay = selectedDay
                ) { year, month, day ->
                    selectedYear = year
                    // The month is stored as returned by the picker.
                    selectedMonth = month
                    // The day is stored as returned by the picker.
                    selectedDay = day
                    // Clearing the flag keeps a solar pick from carrying a leap marker.
                    selectedLeap = false
                    // The label is refreshed after the pick.
                    updateEditDateButtonText()
                }
            }
        }

        // 取消按钮点击事件
        btnCancel.setOnClickListener {
            // Cancel closes the dialog without saving any edit.
            dialog.dismiss()
        }

        // 确认按钮点击事件
        btnConfirm.setOnClickListener {
            // The note is trimmed before the checks, as in the add dialog.
            val note = etReminderNote.text.toString().trim()
            // An empty note is refused with an inline error.
            if (note.isEmpty()) {
                // The error is shown on the field, and the dialog stays open.
                etReminderNote.error = cs("请输入提醒内容")
                // Nothing is saved.
                return@setOnClickListener
            }

            // 检查备注名称长度是否超过10个字
            if (note.length > 10) {
                // The inline error marks the note field.
                etReminderNote.error = cs("备注名称最多10个字符")
                // The toast repeats the inline error.
                Toast.makeText(context, cs("备注名称最多10个字符"), Toast.LENGTH_SHORT).show()
                // The dialog stays open.
                return@setOnClickListener
            }

            // 检查是否已存在相同备注名称（排除当前编辑的提醒）
            val existingReminders = DateReminderManager.getReminders(context)
            // The reminder's own id is excluded, so saving with an unchanged note is allowed,
            // while matching another reminder's note is not.
            val hasDuplicateName = existingReminders.any { it.note == note && it.id != reminder.id }
            // A clash with another reminder blocks the save.
            if (hasDuplicateName) {
                // The inline error marks the note field.
                etReminderNote.error = cs("已存在相同备注名称的提醒")
                // The toast repeats the inline error.
                Toast.makeText(context, cs("已存在相同备注名称的提醒"), Toast.LENGTH_SHORT).show()
                // The dialog stays open.
                return@setOnClickListener
            }

            // 保存原始ID
            val reminderId = reminder.id

            // 更新提醒
            // 保存时强制 isLunar 为用户明确选择的值
            val isLunar = rbLunar.isChecked // 使用 rbLunar.isChecked 判断
            // Reusing the original id lets updateReminder find and replace the stored entry rather
            // than add a new one.
            val updatedReminder = DateReminder(
                id = reminderId,
                note = note,
                year = selectedYear,
                month = selectedMonth,
                day = selectedDay,
                isLunar = isLunar,
                isRepeat = cbRepeat.isChecked,
                isLeapMonth = isLunar && selectedLeap
            )

            // 保存更新后的提醒
            DateReminderManager.updateReminder(context, updatedReminder)
            // Reloading after the update shows the stored result, including any change in sort
            // order.
            loadReminders()

            // 关闭对话框
            dialog.dismiss()

            // 显示成功提示
            Toast.makeText(context, cs("提醒已更新"), Toast.LENGTH_SHORT).show()
        }

        // 单选按钮切换事件
        rgCalendarType.setOnCheckedChangeListener { _, _ ->
            updateEditDateButtonText() // 切换后也更新按钮文本
        }

        // Every listener is set before show.
        dialog.show()
    }

    /**
     * 显示农历日期选择器对话框
     */
    private fun showLunarDatePickerDialog(
        initialYear: Int?,
        initialMonth: Int?,
        initialDay: Int?,
        initialLeap: Boolean = false,
        onDateSelected: (Int, Int, Int, Boolean) -> Unit
    ) {
        // 初始化日期
        val now = org.joda.time.DateTime.now()
        // With no starting value, today's solar year, month and day are used as the first lunar
        // year, month and day.
        val currentYear = initialYear ?: now.year
        // The month falls back to today's month.
        val currentMonth = initialMonth ?: now.monthOfYear
        // The day falls back to today's day of the month.
        val currentDay = initialDay ?: now.dayOfMonth

        // 填充对话框布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_lunar_date_picker, null)

        // 创建对话框
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 设置对话框宽度为屏幕宽度的90%
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // The window setup is the same 90%-width pattern as the edit dialogs.
            val layoutParams = WindowManager.LayoutParams().apply {
                // Copying the current attributes keeps the window's other settings.
                copyFrom(window.attributes)
                // For example, a 1080 px wide screen gives a 972 px picker dialog.
                width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
                // The height wraps the content.
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            // The attributes are applied before show.
            window.attributes = layoutParams
        }

        // 初始化年份选择器
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        // Years run from 1900 to 2100, and the lunar helpers below are only asked about years in
        // that range.
        yearPicker.minValue = 1900
        // The maximum year is 2100.
        yearPicker.maxValue = 2100
        // The value is set after the range, so the picker keeps it within 1900 to 2100.
        yearPicker.value = currentYear
        // 设置年份显示为中文数字格式（如一九九零年）
        // 明确指定显示值，确保每个年份都显示
        val chineseNum = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        // The label array needs one entry per year, so 2100 minus 1900 plus 1 gives 201 labels.
        val yearRange = yearPicker.maxValue - yearPicker.minValue + 1
        val displayedValues = Array(yearRange) { index ->
            val year = yearPicker.minValue + index
            // 将年份转换为字符串，然后逐个数字转为中文，最后加"年"
            val yearStr = year.toString()
            // Each digit maps to a numeral, so 1990 is labelled 一九九零 followed by 年.
            val chineseYear = yearStr.map { chineseNum[it - '0'] }.joinToString("")
            cs("${chineseYear}年")
        }
        // With displayedValues set, the picker shows labels but its value remains the numeric
        // year.
        yearPicker.displayedValues = displayedValues

        // 初始化月份选择器
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        // 初始化日期选择器
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)

        // 更新月份选择器的显示值（根据当前年份更新）
        fun updateLunarMonthPicker() {
            // The year is read from the picker at call time, so this also serves the year-change
            // listener.
            val currentYear = yearPicker.value
            // A positive result is taken as that year's leap month number; zero or less means no
            // leap month.
            val leapMonth = ChineseDateUtils.getLeapMonth(currentYear)

            // Leap years get 13 positions; other years get 12.
            if (leapMonth > 0) {
                // 有闰月，显示13个月，闰月在正常月份之后
                monthPicker.displayedValues = null // 清除之前的显示值
                // displayedValues was cleared on the line before, so the range can change without
                // an old label array that does not match it.
                monthPicker.minValue = 1
                // The 13th position exists only because one extra position holds the leap month.
                monthPicker.maxValue = 13 // 12个正常月 + 1个闰月

                // 设置显示值：从1到leapMonth显示正常月，leapMonth+1显示"闰"+对应的月份
                val monthNames = Array(13) { index ->
                    when {
                        // With leap month 4, positions 1 to 4 are the normal months one to four.
                        index + 1 <= leapMonth -> {
                            // 正常月份（例如：1-4月）
                            cs(ChineseDateUtils.LUNAR_MONTH[index] + "月")
                        }
                        // Position 5 is the leap month and reuses the name of month 4, at index 3,
                        // with 闰 in front.
                        index + 1 == leapMonth + 1 -> {
                            // 闰月（例如：第5个，闰4月）
                            // 取 LUNAR_MONTH[index-1]，即闰月所对应的月份
                            cs("闰" + ChineseDateUtils.LUNAR_MONTH[index - 1] + "月")
                        }
                        else -> {
                            // 闰月之后的月份（例如：第6-13个，为5-12月，取LUNAR_MONTH[index-1]）
                            cs(ChineseDateUtils.LUNAR_MONTH[index - 1] + "月")
                        }
                    }
                }
                // Labels are set only after min and max, so the array length matches the new
                // range.
                monthPicker.displayedValues = monthNames
            } else {
                // 没有闰月，显示12个月
                monthPicker.displayedValues = null // 清除之前的显示值
                // The range is reset to 12 positions with the labels cleared.
                monthPicker.minValue = 1
                // The maximum is month 12.
                monthPicker.maxValue = 12

                // Without a leap month, position n is simply month n.
                val monthNames = Array(12) { index ->
                    cs(ChineseDateUtils.LUNAR_MONTH[index] + "月")
                }
                // Labels are set after the new range.
                monthPicker.displayedValues = monthNames
            }

            // 确保当前选择的月份值在有效范围内
            if (monthPicker.value > monthPicker.maxValue) {
                // For example, moving from a leap year at position 13 to a year without one clamps
                // the position to 12.
                monthPicker.value = monthPicker.maxValue
            }
        }

        // 更新日期选择器的显示值（根据当前年份和月份更新显示格式）
        fun updateLunarDayPicker() {
            // The year and month are read from the pickers, so this must run after
            // updateLunarMonthPicker has settled the month range.
            val currentYear = yearPicker.value
            // This value is the picker position, not necessarily the month number.
            val selectedMonthIndex = monthPicker.value
            // The leap month is looked up for the picked year.
            val leapMonth = ChineseDateUtils.getLeapMonth(currentYear)

            // 判断当前选择的是否是闰月
            val isLeapMonth = if (leapMonth > 0) {
                // Only the position right after the leap month is the leap month itself.
                selectedMonthIndex == leapMonth + 1
            } else {
                // A year without a leap month has no leap position.
                false
            }

            // 计算实际月份值（用于getLunarMonthDays）
            val actualMonth = when {
                // With leap month 4, position 7 stands for month 6, so one is subtracted past the
                // leap position.
                leapMonth > 0 && selectedMonthIndex > leapMonth + 1 -> selectedMonthIndex - 1
                // The leap position is mapped to its own month number; the day count then comes
                // from the leap-month query instead.
                isLeapMonth -> leapMonth
                else -> selectedMonthIndex
            }

            // 根据实际月份计算该月的天数
            val daysInMonth = if (isLeapMonth) {
                // 闰月的天数
                ChineseDateUtils.getLeapMonthDays(currentYear)
            } else {
                // 正常月的天数
                ChineseDateUtils.getLunarMonthDays(currentYear, actualMonth)
            }
            // The old day is kept before the range changes, so 30 becomes 29 when the new month
            // has 29 days.
            var currentValue = dayPicker.value

            // 确保当前值在新范围内
            if (currentValue > daysInMonth) {
                // The day is lowered to the last valid day.
                currentValue = daysInMonth
            }

            // 清除之前的显示值
            dayPicker.displayedValues = null

            // 设置新的范围
            dayPicker.minValue = 1
            // The maximum is the new month's day count.
            dayPicker.maxValue = daysInMonth

            // 更新显示值
            val dayNames = Array(daysInMonth) { index ->
                val day = index + 1
                // Days within LUNAR_DAY use its names, and any day past its end is labelled 第N天.
                if (day <= ChineseDateUtils.LUNAR_DAY.size) {
                    // Zero-based lookup of the day name.
                    cs(ChineseDateUtils.LUNAR_DAY[day - 1])
                } else {
                    // Fallback label for a day past the table.
                    cs("第${day}天")
                }
            }
            // Labels are set after the range, so the array matches it.
            dayPicker.displayedValues = dayNames

            // 设置当前值
            dayPicker.value = currentValue
        }

        // 初始化月份选择器
        updateLunarMonthPicker()
        // The leap month of the starting year decides which picker position the starting month
        // lands on.
        val initialLeapMonth = ChineseDateUtils.getLeapMonth(yearPicker.value)
        // A month after the leap month, or the leap month itself when initialLeap is set, moves up
        // one position: with leap month 4, month 5 goes to position 6 and leap month 4 goes to
        // position 5.
        monthPicker.value = if (initialLeapMonth > 0 && (currentMonth > initialLeapMonth || (initialLeap && currentMonth == initialLeapMonth))) currentMonth + 1 else currentMonth

        // 初始化日期选择器
        updateLunarDayPicker()
        // The starting day is set after the day range exists and is capped at the month's length.
        dayPicker.value = currentDay.coerceAtMost(dayPicker.maxValue)

        // 年份改变时，更新月份和日期选择器的范围（因为不同年份的闰月和月份天数可能不同）
        yearPicker.setOnValueChangedListener { _, _, _ ->
            updateLunarMonthPicker()
            // The month range must be rebuilt first, because the day count depends on the month
            // position it settles on.
            updateLunarDayPicker()
        }

        // 月份改变时，更新日期选择器的范围
        monthPicker.setOnValueChangedListener { _, _, _ ->
            updateLunarDayPicker()
        }

        // 确认按钮点击事件
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        // Confirm works out the month from the positions the pickers hold now, not from the
        // starting values.
        btnConfirm.setOnClickListener {
            // The year comes straight from the picker.
            val selectedYear = yearPicker.value
            // This is the position, which may differ from the month number.
            val selectedMonthIndex = monthPicker.value
            // The day comes straight from the picker.
            val selectedDay = dayPicker.value

            // The leap month is looked up again for the picked year.
            val leapMonth = ChineseDateUtils.getLeapMonth(selectedYear)
            // The leap position is the one right after the leap month.
            val isLeapMonth = if (leapMonth > 0) {
                selectedMonthIndex == leapMonth + 1
            } else {
                // A year without a leap month has no leap position.
                false
            }

            // 计算实际的月份值
            // 如果有闰月且选择的是闰月（第5个），则实际月份是闰4月（存储为4）
            // 如果有闰月且选择的是闰月之后的月份（例如第6个），则实际月份是5月（存储为原值-1）
            // 如果没有闰月，直接使用选择的月份值
            val actualMonth = when {
                // Maps the picker position back to a month number. With leap month 4 the positions
                // are 1–4 for months 1–4, 5 for 闰四月 and 6–13 for months 5–12, so position 6 gives
                // 5 and position 13 gives 12. The leap position returns the leap month's own
                // number with the leap flag, so 闰四月 is passed on as 4 + leap.
                leapMonth > 0 && selectedMonthIndex > leapMonth + 1 -> selectedMonthIndex - 1 // 闰月之后的月份，减去闰月的位置
                // The leap position is stored as the leap month's own number.
                isLeapMonth -> leapMonth // 闰月就是选择的那个月份
                else -> selectedMonthIndex // 正常月份，直接使用
            }

            // The callback gets the real month number and a separate leap flag, which the add and
            // edit dialogs store as they are.
            onDateSelected(selectedYear, actualMonth, selectedDay, isLeapMonth)
            // The picker closes only after the callback has run.
            dialog.dismiss()
        }

        // 取消按钮点击事件
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        // Cancel closes the picker without calling onDateSelected, so the caller's selection stays
        // as it was.
        btnCancel.setOnClickListener {
            // Nothing is passed back on cancel.
            dialog.dismiss()
        }

        // The picker opens on top of the dialog that called it.
        dialog.show()
    }

    /**
     * 显示公历日期选择器对话框
     * 使用年月日的 NumberPicker，而不是系统的 DatePicker
     */
    private fun showSolarDatePickerDialog(
        initialYear: Int?,
        initialMonth: Int?,
        initialDay: Int?,
        onDateSelected: (Int, Int, Int) -> Unit
    ) {
        // 初始化日期
        val now = org.joda.time.DateTime.now()
        // Missing starting values fall back to today's date.
        val currentYear = initialYear ?: now.year
        // The month falls back to today's month.
        val currentMonth = initialMonth ?: now.monthOfYear
        // The day falls back to today's day.
        val currentDay = initialDay ?: now.dayOfMonth

        // 填充对话框布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_solar_date_picker, null)

        // 创建对话框
        val dialog = MaterialAlertDialogBuilder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // 设置对话框宽度为屏幕宽度的90%
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            // The window setup is the same 90%-width pattern as the other dialogs.
            val layoutParams = WindowManager.LayoutParams().apply {
                // Copying the current attributes keeps the window's other settings.
                copyFrom(window.attributes)
                // For example, a 1080 px wide screen gives a 972 px dialog.
                width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
                // The height wraps the content.
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            // The attributes are applied before show.
            window.attributes = layoutParams
        }

        // 初始化年份、月份、日期选择器
        val yearPicker = dialogView.findViewById<NumberPicker>(R.id.yearPicker)
        // The month picker is set up below with a fixed range of 1 to 12.
        val monthPicker = dialogView.findViewById<NumberPicker>(R.id.monthPicker)
        // The day picker's range depends on the year and month.
        val dayPicker = dialogView.findViewById<NumberPicker>(R.id.dayPicker)

        // 设置年份选择器
        yearPicker.minValue = 1900
        // The year range, 1900 to 2100, is the same as in the lunar picker.
        yearPicker.maxValue = 2100
        // The value is set after the range, so it stays within 1900 to 2100.
        yearPicker.value = currentYear
        // 设置年份显示格式（如1990年、2025年）
        // 明确指定显示值，确保每个年份都显示
        val yearRange = yearPicker.maxValue - yearPicker.minValue + 1
        // Any labels from the layout are cleared before the new set is applied.
        yearPicker.displayedValues = null
        // There are 201 labels, one per year, such as 1990年; the value remains the numeric year.
        yearPicker.displayedValues = Array(yearRange) { index ->
            val year = yearPicker.minValue + index
            // Each label is the year's digits followed by 年.
            cs("${year}年")
        }

        // 设置月份选择器
        monthPicker.minValue = 1
        // The month range is fixed at 1 to 12.
        monthPicker.maxValue = 12
        // The value is set after the range, so it is kept within 1 to 12.
        monthPicker.value = currentMonth
        // The labels are cleared before the new ones are set.
        monthPicker.displayedValues = null
        // The labels run from 1月 to 12月, one per position.
        monthPicker.displayedValues = Array(12) { index ->
            cs("${index + 1}月")
        }

        // 更新日期选择器的显示值
        fun updateSolarDayPicker() {
            // The year and month are read from the pickers at call time, so the same function
            // serves both change listeners.
            val currentYear = yearPicker.value
            // The month picker's value is the month number itself.
            val currentMonth = monthPicker.value
            
            // 计算该月的天数
            val daysInMonth = when (currentMonth) {
                // Months with 31 days.
                1, 3, 5, 7, 8, 10, 12 -> 31
                // Months with 30 days.
                4, 6, 9, 11 -> 30
                // Gregorian leap rule: 2024 gives 29, 1900 gives 28 because it is divisible by
                // 100, and 2000 gives 29 because it is divisible by 400.
                2 -> if (currentYear % 4 == 0 && (currentYear % 100 != 0 || currentYear % 400 == 0)) 29 else 28
                else -> 30
            }

            // 保存当前值
            val savedValue = dayPicker.value

            // 清除之前的显示值
            dayPicker.displayedValues = null

            // 设置新的范围
            dayPicker.minValue = 1
            // The maximum becomes the month's day count, clearing the old labels first so they
            // never mismatch the range.
            dayPicker.maxValue = daysInMonth

            // 恢复之前的值（如果在有效范围内）
            dayPicker.value = if (savedValue in 1..daysInMonth) savedValue else daysInMonth

            // 更新显示值
            dayPicker.displayedValues = Array(daysInMonth) { index ->
                cs("${index + 1}号")
            }
        }

        // 初始化日期选择器
        updateSolarDayPicker()
        // The starting day is set after the range exists and is capped, so 31 in April becomes 30.
        dayPicker.value = currentDay.coerceAtMost(dayPicker.maxValue)

        // 年份改变时，更新日期选择器的范围（因为不同年份2月天数可能不同）
        yearPicker.setOnValueChangedListener { _, _, _ ->
            updateSolarDayPicker()
        }

        // 月份改变时，更新日期选择器的范围
        monthPicker.setOnValueChangedListener { _, _, _ ->
            updateSolarDayPicker()
        }

        // 确认按钮点击事件
        val btnConfirm = dialogView.findViewById<ImageButton>(R.id.btnConfirm)
        // The picked values are returned as they are.
        btnConfirm.setOnClickListener {
            // The year comes from the picker.
            val selectedYear = yearPicker.value
            // The month comes from the picker.
            val selectedMonth = monthPicker.value
            // The day comes from the picker.
            val selectedDay = dayPicker.value
            // The callback runs before dismiss.
            onDateSelected(selectedYear, selectedMonth, selectedDay)
            // The dialog closes after the callback.
            dialog.dismiss()
        }

        // 取消按钮点击事件
        val btnCancel = dialogView.findViewById<ImageButton>(R.id.btnCancel)
        // Cancel returns nothing, so the caller's selection is unchanged.
        btnCancel.setOnClickListener {
            // The dialog closes without calling onDateSelected.
            dialog.dismiss()
        }

        // The solar picker opens on top of the dialog that called it.
        dialog.show()
    }

    /**
     * 检查用户是否已激活功能（用于限制输入等功能）
     * 只有激活用户返回 true
     */
    private fun isUserActivated(): Boolean {
        // Access counts as activated if any one of three things holds: paid, in a free trial, or
        // payment not required according to the cached global setting, which is read without a
        // network call.
        val paymentManager = PaymentManager.getInstance(context)
        // 读取缓存的全局付费状态
        val isGlobalFree = !AppUpdateChecker.isPaymentRequiredCached(context)
        // 1. 已付费（在任何模式下）或 2. 在试用期内（开启支付模式后） 或 3. 全局状态为免费
        return paymentManager.isPaid() || paymentManager.isInFreeTrial() || isGlobalFree
    }
}
