/*
 * Shows a list of date reminders as RecyclerView rows. onCreateViewHolder inflates
 * item_date_reminder, and onBindViewHolder passes each reminder and the two click callbacks to
 * ReminderViewHolder.bind. bind fills the note, date, repeat and countdown texts, picking which
 * year to show for yearly repeats. It then styles the countdown pill by the day count from
 * DateReminderManager.calculateDaysToReminder. Holders are reused, so bind first undoes the pulse
 * and background that an earlier bind may have set. updateData and removeAt change the adapter's
 * own list in place and notify the adapter so rows redraw.
 */
package com.renvoro.alarm.adapter

import android.animation.ObjectAnimator
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renvoro.alarm.R
import com.renvoro.alarm.data.DateReminder
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ChineseDateUtils
import com.renvoro.alarm.utils.DateReminderManager
import org.joda.time.DateTime

class DateReminderAdapter(
    private var reminders: MutableList<DateReminder>,
    private val onDeleteClickListener: (DateReminder) -> Unit,
    private val onEditClickListener: (DateReminder) -> Unit
) : RecyclerView.Adapter<DateReminderAdapter.ReminderViewHolder>() {

    /**
     * ViewHolder class for the date reminder list items
     */
    class ReminderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val itemRoot: View = itemView.findViewById(R.id.dateReminderItemRoot)
        private val actions: View = itemView.findViewById(R.id.dateReminderActions)
        private val tvReminderNote: TextView = itemView.findViewById(R.id.tvReminderNote)
        private val tvReminderDate: TextView = itemView.findViewById(R.id.tvReminderDate)
        private val tvReminderRepeat: TextView = itemView.findViewById(R.id.tvReminderRepeat)
        private val tvReminderCountdown: TextView = itemView.findViewById(R.id.tvReminderCountdown)
        private val btnEditReminder: ImageButton = itemView.findViewById(R.id.btnEditReminder)
        private val btnDeleteReminder: ImageButton = itemView.findViewById(R.id.btnDeleteReminder)
        /**
         * Holds the running pulse, if any, so stopPillPulse can cancel it when the holder is
         * rebound to another reminder.
         */
        private var pillAnimator: ObjectAnimator? = null

        private fun convertScript(input: String): String {
            return ChineseScriptUtil.convertText(itemView.context, input)
        }

        fun bind(
            reminder: DateReminder,
            onDeleteClickListener: (DateReminder) -> Unit,
            onEditClickListener: (DateReminder) -> Unit
        ) {
            // Must run before any styling, or a pulse started for a reminder within 7 days would
            // keep running on a recycled row that shows a different reminder.
            stopPillPulse()
            // Resets the card background because the today branch below replaces it, and a reused
            // row would otherwise keep that look.
            itemRoot.setBackgroundResource(R.drawable.bg_date_reminder_item_card)

            tvReminderNote.text = convertScript("${reminderEmoji(reminder.note)} 备注:${reminder.note}")

            // Format the date
            var displayYear = reminder.year
            val now = DateTime.now()
            if (reminder.isRepeat) {
                val isDatePassed = if (reminder.isLunar) {
                    // For lunar dates the manager's day count decides the test: a negative count
                    // means the date counts as passed.
                    val daysToReminder = DateReminderManager.calculateDaysToReminder(reminder)
                    daysToReminder < 0
                } else {
                    // Solar test compares month then day against today; for example, today month 5
                    // day 10 and a reminder on month 5 day 3 counts as passed, so the next year is
                    // shown.
                    now.monthOfYear > reminder.month || (now.monthOfYear == reminder.month && now.dayOfMonth > reminder.day)
                }

                // If the date has passed this year, and it's a repeating reminder,
                // display the next occurrence in the following year.
                if (isDatePassed) {
                    displayYear = now.year + 1
                } else {
                    // If the date is upcoming in the current year, display the current year.
                    displayYear = now.year
                }

                // If the reminder's own year is later than the current year and the date
                // has not passed yet, keep the reminder's own year.
                if (reminder.year > now.year && !isDatePassed) {
                    // A repeating reminder whose stored year is still ahead keeps that year when
                    // its date has not passed; a passed date keeps next year.
                    displayYear = reminder.year
                }

                // A lunar date shows the lunar year of the occurrence that the countdown counts to.
                if (reminder.isLunar) {
                    val daysToReminder = DateReminderManager.calculateDaysToReminder(reminder)
                    // Only a count from zero up to, but not including, Int.MAX_VALUE is used;
                    // otherwise the year picked above stays.
                    if (daysToReminder in 0 until Int.MAX_VALUE) {
                        // Adds the day count to the start of today and converts that day to lunar,
                        // so the shown year matches the occurrence the countdown counts to.
                        displayYear = ChineseDateUtils.solar2Lunar(now.withTimeAtStartOfDay().plusDays(daysToReminder)).lunarYear
                    }
                }
            }

            val dateType = if (reminder.isLunar) convertScript("农历") else convertScript("阳历")
            // 如果是农历日期，需要转换为中文农历文本
            if (reminder.isLunar) {
                // 使用 ChineseDateUtils 中的农历月份和日期名称
                val monthStr = if (reminder.month - 1 in ChineseDateUtils.LUNAR_MONTH.indices)
                    // Stored months are 1-based, so month 1 reads index 0; a month outside the
                    // table falls back to its plain number.
                    ChineseDateUtils.LUNAR_MONTH[reminder.month - 1]
                else
                    reminder.month.toString()
                val dayStr = if (reminder.day - 1 in ChineseDateUtils.LUNAR_DAY.indices)
                    ChineseDateUtils.LUNAR_DAY[reminder.day - 1]
                else
                    "第${reminder.day}天"

                // 将年份转换为中文，例如：2026 -> 二零二六
                val yearChars = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
                // Maps each decimal digit of the year to its character by offset from '0'; for
                // example, 2026 becomes four characters, one per digit.
                val yearStr = displayYear.toString().map { yearChars[it - '0'] }.joinToString("")

                // The leap-month marker is inserted before the month name only when isLeapMonth is
                // set.
                tvReminderDate.text = convertScript("📅 日期:${yearStr}年${if (reminder.isLeapMonth) "闰" else ""}${monthStr}月${dayStr} (${dateType})")
            } else {
                // 公历日期按数字年月日显示
                tvReminderDate.text = convertScript("📅 日期:${displayYear}年${reminder.month}月${reminder.day}日 (${dateType})")
            }

            // Format repeat information
            val repeatText = convertScript(if (reminder.isRepeat) {
                "是(每年)"
            } else {
                "否"
            })
            tvReminderRepeat.text = convertScript("🔁 循环:${repeatText}")

            // Calculate days to reminder
            val daysToReminder = DateReminderManager.calculateDaysToReminder(reminder)

            // Day count ranges: 0 means today, positive means upcoming, negative means already
            // past.
            when {
                // Today matches reminder date
                daysToReminder == 0 -> {
                    itemRoot.setBackgroundResource(R.drawable.bg_date_reminder_item_today)
                    applyPill(R.drawable.bg_holiday_pill_urgent, R.color.bottom_nav_item_color)
                    tvReminderCountdown.text = convertScript("🎊 今天是提醒日")
                }
                // Future reminder
                daysToReminder > 0 -> {
                    val (backgroundRes, textColorRes) = when {
                        // Thresholds are inclusive: 5 days gives the urgent pill and the pulse, 20
                        // gives the soon pill, and 45 gives the far pill.
                        daysToReminder <= 7 -> R.drawable.bg_holiday_pill_urgent to R.color.bottom_nav_item_color
                        daysToReminder <= 30 -> R.drawable.bg_holiday_pill_soon to R.color.fruit_green
                        else -> R.drawable.bg_holiday_pill_far to R.color.fruit_green
                    }
                    applyPill(backgroundRes, textColorRes)
                    val emoji = if (daysToReminder <= 7) "🔥 " else "⏳ "
                    tvReminderCountdown.text = buildCountdown(emoji, convertScript("距离提醒日还有"), daysToReminder, convertScript("天"))
                    if (daysToReminder <= 7) {
                        startPillPulse()
                    }
                }
                // Past reminder
                else -> {
                    // Past reminders show the magnitude, so -3 is displayed as 3 days.
                    val absDays = Math.abs(daysToReminder)
                    applyPill(R.drawable.bg_holiday_pill_past, R.color.black)
                    tvReminderCountdown.text = buildCountdown("✓ ", convertScript("提醒日已过去"), absDays, convertScript("天"))
                }
            }

            // Check if it's example data
            val isExampleData = reminder.id == "national_day_example" ||
                    reminder.id == "birthday_example" ||
                    reminder.note.contains("(示例)")

            // Rows are treated as examples by either of two fixed ids or by the marker text in the
            // note; these rows get no edit or delete actions.
            if (isExampleData) {
                btnEditReminder.visibility = View.GONE
                btnDeleteReminder.visibility = View.GONE
                actions.visibility = View.GONE
                // Appends the marker only when the note lacks it, so the marker is never shown
                // twice.
                if (!reminder.note.contains("(示例)")) {
                    tvReminderNote.text = convertScript("${reminderEmoji(reminder.note)} 备注:${reminder.note} (示例)")
                }
            } else {
                btnEditReminder.visibility = View.VISIBLE
                btnDeleteReminder.visibility = View.VISIBLE
                actions.visibility = View.VISIBLE
            }

            // Listeners are set again on every bind so each click reports the reminder currently
            // shown, not one from an earlier binding.
            btnEditReminder.setOnClickListener {
                onEditClickListener(reminder)
            }

            btnDeleteReminder.setOnClickListener {
                onDeleteClickListener(reminder)
            }
        }

        private fun applyPill(backgroundRes: Int, textColorRes: Int) {
            tvReminderCountdown.setBackgroundResource(backgroundRes)
            tvReminderCountdown.setTextColor(ContextCompat.getColor(itemView.context, textColorRes))
        }

        private fun buildCountdown(emojiPrefix: String, verb: String, days: Int, unit: String): CharSequence {
            val number = days.toString()
            val fullText = "$emojiPrefix$verb$number$unit"
            val spannable = SpannableString(fullText)
            // Offsets count UTF-16 units, so an emoji outside the basic plane counts as two; the
            // bold and larger spans then cover exactly the digits.
            val numberStart = (emojiPrefix + verb).length
            val numberEnd = numberStart + number.length
            spannable.setSpan(StyleSpan(Typeface.BOLD), numberStart, numberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(RelativeSizeSpan(1.2f), numberStart, numberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }

        private fun startPillPulse() {
            // Fades alpha from 1 to 0.62 over 900 ms, reversing and repeating with no end until
            // cancelled.
            val animator = ObjectAnimator.ofFloat(tvReminderCountdown, "alpha", 1f, 0.62f).apply {
                duration = 900
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
            animator.start()
            pillAnimator = animator
        }

        private fun stopPillPulse() {
            pillAnimator?.cancel()
            pillAnimator = null
            // Cancelling can leave alpha mid-fade, so it is set back to fully opaque.
            tvReminderCountdown.alpha = 1f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_date_reminder, parent, false)
        return ReminderViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {
        val reminder = reminders[position]
        holder.bind(reminder, onDeleteClickListener, onEditClickListener)
    }

    override fun getItemCount(): Int = reminders.size

    /**
     * Update the data in the adapter
     */
    fun updateData(newReminders: List<DateReminder>) {
        // Clears and refills the adapter's list object in place, then redraws every row.
        reminders.clear()
        reminders.addAll(newReminders)
        notifyDataSetChanged()
    }

    /**
     * 根据索引移除项目
     */
    fun removeAt(position: Int) {
        // Positions outside the list are ignored, so a stale index neither throws nor sends a
        // notification.
        if (position in 0 until reminders.size) {
            reminders.removeAt(position)
            notifyItemRemoved(position)
        }
    }
}
