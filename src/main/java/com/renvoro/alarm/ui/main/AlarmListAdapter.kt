/*
 * Shows each alarm as a RecyclerView row with its time, repeat rule, ringtone, theme and a live
 * countdown, and sends row actions (edit, preview, delete, enable switch) through payment and
 * activation checks first. A list submitted to the ListAdapter goes through AlarmDiffCallback,
 * whose Bundle payloads let the payload-aware onBindViewHolder update only the parts that changed.
 * Without payloads, bindAlarmData and then setupClickListeners rebuild the whole row. Every bind
 * registers a countdown refresher under the alarm id; recycling removes it, and updateCountdowns
 * runs all of them. The switch listener is always detached before isChecked is set in code, so
 * only user taps reach onAlarmToggle.
 */
package com.renvoro.alarm.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.data.repository.AlarmRepository
import com.renvoro.alarm.receiver.AlarmScheduler
import com.renvoro.alarm.ui.alarm.AlarmAddActivity
import com.renvoro.alarm.ui.alarm.AlarmRingActivity
import com.renvoro.alarm.ui.dialog.DeleteConfirmDialog
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.ActivationRestrictionManager
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.PaymentDialog
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.RingThemePreferences

import java.util.Arrays

/**
 * onAlarmToggle receives the alarm as it was bound plus the requested checked state, and is called
 * only after the expiry and activation checks pass.
 */
class AlarmListAdapter(
    private val context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val alarmRepository: AlarmRepository,
    private val alarmListViewModel: AlarmListViewModel,
    private val onAlarmToggle: (Alarm, Boolean) -> Unit
) : ListAdapter<Alarm, AlarmListAdapter.AlarmViewHolder>(AlarmDiffCallback()) {
    /**
     * Every string shown in a row goes through this conversion using the adapter's context,
     * including labels built from alarm fields.
     */
    private fun convertText(text: String) = ChineseScriptUtil.convertText(context, text)
    
    /**
     * Refreshers keyed by alarm id; each redraws one row's countdown from the alarm snapshot
     * captured when it was registered.
     */
    private val countdownUpdateCallbacks = mutableMapOf<Long, () -> Unit>()

    /** Holder whose refresher is currently registered for each alarm id. */
    private val countdownOwners = mutableMapOf<Long, AlarmViewHolder>()

    /**
     * Removes a recycled holder's refresher so updateCountdowns stops writing into a view that may
     * be rebound to another alarm.
     */
    override fun onViewRecycled(holder: AlarmViewHolder) {
        super.onViewRecycled(holder)
        // 视图回收时释放 ID 对应的引用，防止内存泄漏
        holder.boundAlarmId?.let { alarmId ->
            if (countdownOwners[alarmId] === holder) {
                countdownUpdateCallbacks.remove(alarmId)
                countdownOwners.remove(alarmId)
            }
        }
        // Clearing the id keeps the next bindAlarmData from removing a refresher that belongs to
        // someone else.
        holder.boundAlarmId = null
    }

    // 添加 PaymentManager 实例
    private val paymentManager = PaymentManager.getInstance(context)
    /**
     * One dialog instance is reused for every blocked action in every row.
     */
    private val paymentDialog = PaymentDialog(context)

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.alarm_item, parent, false)
        return AlarmViewHolder(view)
    }

    /**
     * Data is bound before listeners on purpose. bindAlarmData sets the switch state with the
     * listener detached, and setupClickListeners installs listeners that capture this alarm. The
     * reverse order would fire the old listener with a stale alarm.
     */
    override fun onBindViewHolder(holder: AlarmViewHolder, position: Int) {
        val alarm = getItem(position)
        bindAlarmData(holder, alarm)
        setupClickListeners(holder, alarm)
        itemCount
    }

    /**
     * Partial bind driven by the Bundle keys from AlarmDiffCallback.getChangePayload. Several keys
     * can be present together, so more than one branch may run for one payload.
     */
    override fun onBindViewHolder(holder: AlarmViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) {
            val alarm = getItem(position)
            for (payload in payloads) {
                // Payloads that are not a Bundle are ignored.
                if (payload is Bundle) {
                    // 处理开关状态等部分更新
                    if (payload.containsKey("isEnabled")) {
                        val isEnabled = payload.getBoolean("isEnabled")
                        // 更新开关和透明度等视觉反馈
                        holder.alarmSwitch.setOnCheckedChangeListener(null)
                        holder.alarmSwitch.isChecked = isEnabled
                        holder.countdownTextView.visibility = View.VISIBLE
                        // Uses the alarm from getItem, which already holds the new isEnabled, so
                        // the countdown shows either "未开启" or the time left.
                        updateAlarmItemCountdown(holder.countdownTextView, alarm)
                        
                        // 更新背景
                        holder.itemView.setBackgroundResource(
                            if (isEnabled) R.drawable.bg_alarm_item_ripple else R.drawable.bg_alarm_item_disabled_ripple
                        )
                        holder.disabledOverlay.visibility = if (isEnabled) View.GONE else View.VISIBLE
                        holder.timePrimaryTextView.setBackgroundResource(
                            if (isEnabled) R.drawable.date_badge_background else R.drawable.date_badge_background_disabled
                        )
                        
                        // 重新绑定开关监听器以反映新状态
                        countdownOwners[alarm.id] = holder
                        // Points the refresher at this holder and the current alarm snapshot;
                        // without this the ticker would keep drawing from the old enabled state.
                        countdownUpdateCallbacks[alarm.id] = {
                            updateAlarmItemCountdown(holder.countdownTextView, alarm)
                        }
                        // Same checks as the switch listener in setupClickListeners, but capturing
                        // the updated alarm, so a revert restores the new isEnabled instead of the
                        // old one.
                        holder.alarmSwitch.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked && alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE) {
                                // A specific-date alarm with no future occurrence cannot be turned
                                // on; turning it off skips this check.
                                val nextTime = AlarmScheduler.getNextAlarmTime(alarm)
                                if (nextTime == null) {
                                    holder.alarmSwitch.setOnCheckedChangeListener(null)
                                    holder.alarmSwitch.isChecked = false
                                    // After the switch is forced off, this replacement listener
                                    // makes the same checks on the next tap. When it reverts, it
                                    // calls setupClickListeners to put back the full set of
                                    // listeners.
                                    holder.alarmSwitch.setOnCheckedChangeListener { _, isChecked ->
                                        if (isChecked && alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE) {
                                            val nextTime = AlarmScheduler.getNextAlarmTime(alarm)
                                            if (nextTime == null) {
                                                holder.alarmSwitch.setOnCheckedChangeListener(null)
                                                holder.alarmSwitch.isChecked = false
                                                setupClickListeners(holder, alarm)
                                                Toast.makeText(context, "该指定日期闹钟已过期，无法启用", Toast.LENGTH_SHORT).show()
                                                return@setOnCheckedChangeListener
                                            }
                                        }
                                        val canToggle = ActivationRestrictionManager.canToggleAlarm(alarm, context, paymentManager)
                                        if (!canToggle) {
                                            holder.alarmSwitch.setOnCheckedChangeListener(null)
                                            holder.alarmSwitch.isChecked = alarm.isEnabled
                                            setupClickListeners(holder, alarm)
                                            showPaymentDialog()
                                        } else {
                                            onAlarmToggle(alarm, isChecked)
                                            holder.countdownTextView.visibility = View.VISIBLE
                                            updateAlarmItemCountdown(holder.countdownTextView, alarm.copy(isEnabled = isChecked))
                                        }
                                    }
                                    Toast.makeText(context, "该指定日期闹钟已过期，无法启用", Toast.LENGTH_SHORT).show()
                                    return@setOnCheckedChangeListener
                                }
                            }
                            // Activation is checked for both on and off. If it is denied, the
                            // switch goes back to the alarm's stored state with the listener
                            // detached, and the listeners are reinstalled afterwards.
                            if (!ActivationRestrictionManager.canToggleAlarm(alarm, context, paymentManager)) {
                                holder.alarmSwitch.setOnCheckedChangeListener(null)
                                holder.alarmSwitch.isChecked = alarm.isEnabled
                                setupClickListeners(holder, alarm)
                                showPaymentDialog()
                                return@setOnCheckedChangeListener
                            }
                            // The countdown uses a copy with the requested state because the bound
                            // alarm stays stale until the updated list comes back through
                            // DiffUtil.
                            onAlarmToggle(alarm, isChecked)
                            holder.countdownTextView.visibility = View.VISIBLE
                            updateAlarmItemCountdown(holder.countdownTextView, alarm.copy(isEnabled = isChecked))
                        }
                    }
                    // 如果时间或其他属性发生变化，进行较全面的绑定
                    if (payload.containsKey("hour") || payload.containsKey("minute") || 
                        payload.containsKey("snoozeDuration") || payload.containsKey("ringDuration") || 
                        payload.containsKey("title") || payload.containsKey("repeatDays") ||
                        payload.containsKey("repeatMode") || payload.containsKey("ringtoneName") || 
                        payload.containsKey("vibration") ||
                        payload.containsKey("ringThemeKey")
                    ) {
                        // Any text-bearing field changing triggers a full redraw plus new
                        // listeners, so the closures capture the updated alarm.
                        bindAlarmData(holder, alarm)
                        setupClickListeners(holder, alarm)
                    }
                    // 仅更新倒计时
                    if (payload.containsKey("countdown")) {
                        updateAlarmItemCountdown(holder.countdownTextView, alarm)
                    }
                }
            }
        } else {
            // An empty payload list means a full bind, which the base class sends to the
            // two-argument onBindViewHolder.
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private fun bindAlarmData(holder: AlarmViewHolder, alarm: Alarm) {
        // Pads to two digits, so hour 7 and minute 5 show as "07:05".
        val hourStr = if (alarm.hour < 10) "0${alarm.hour}" else "${alarm.hour}"
        val minuteStr = if (alarm.minute < 10) "0${alarm.minute}" else "${alarm.minute}"
        holder.timePrimaryTextView.text = "$hourStr:$minuteStr"
        holder.timePrimaryTextView.setBackgroundResource(
            if (alarm.isEnabled) R.drawable.date_badge_background else R.drawable.date_badge_background_disabled
        )
        if (alarm.title.isNotBlank()) {
            holder.noteRow.visibility = View.VISIBLE
            holder.noteTextView.text = convertText("闹钟名称：${alarm.title}")
        } else {
            holder.noteRow.visibility = View.GONE
        }

        // The first matching branch wins: monthly, yearly and specific-date modes take precedence
        // over isRepeat, and an alarm matching none of them shows "只响一次".
        val repeatInfo = when {
            alarm.repeatMode == Alarm.REPEAT_MODE_MONTHLY -> {
                // A day of 0 or less shows the plain monthly label without a day number.
                if (alarm.repeatMonthlyDay > 0) "每月${alarm.repeatMonthlyDay}号" else "每月"
            }
            alarm.repeatMode == Alarm.REPEAT_MODE_YEARLY -> {
                if (alarm.repeatYearlyMonth > 0 && alarm.repeatYearlyDay > 0) {
                    "每年${alarm.repeatYearlyMonth}月${alarm.repeatYearlyDay}日"
                } else {
                    "每年"
                }
            }
            alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE -> {
                // Example: three solar-calendar dates give "指定日期·阳历(3)"; with no dates the count
                // is left off.
                val calendarName = if (alarm.calendarType == Alarm.CALENDAR_LUNAR) "阴历" else "阳历"
                val dateCount = alarm.specificDates.size
                if (dateCount == 0) {
                    "指定日期·$calendarName"
                } else {
                    "指定日期·$calendarName($dateCount)"
                }
            }
            // Weekly repeat; the weekday array is summarised by getRepeatDaysText.
            alarm.isRepeat -> getRepeatDaysText(alarm.repeatDays)
            else -> "只响一次"
        }
        holder.repeatTextView.text = convertText("闹钟周期：$repeatInfo")
        // When the ringtone is disabled, the resolved name is not looked up at all.
        val ringtoneDisplay = if (alarm.ringtoneEnabled) {
            val resolvedRingtone = RingThemePreferences.resolveAlarmRingtoneDisplayName(context, alarm)
            "闹钟铃声：$resolvedRingtone"
        } else {
            "闹钟铃声：已关闭"
        }
        holder.ringtoneTextView.text = convertText(ringtoneDisplay)
        val ringTheme = RingTheme.fromStorageKey(alarm.ringThemeKey)
        // Snooze duration is shown only for the default ring theme style; other themes hide the
        // row.
        if (ringTheme.isDefaultStyle) {
            holder.snoozeTextView.text = convertText("贪睡时长：${alarm.snoozeDuration}分钟")
            holder.snoozeTextView.visibility = View.VISIBLE
        } else {
            holder.snoozeTextView.visibility = View.GONE
        }
        holder.ringDurationTextView.text = convertText("响铃时长：${alarm.ringDuration}分钟")
        val vibrationText = if (alarm.vibration) "已开启" else "未开启"
        holder.vibrationTextView.text = convertText("响铃振动：$vibrationText")
        holder.ringThemeTextView.text = convertText("响铃主题：${RingThemeUi.titleText(ringTheme)}")
        holder.itemView.setBackgroundResource(
            if (alarm.isEnabled) R.drawable.bg_alarm_item_ripple else R.drawable.bg_alarm_item_disabled_ripple
        )
        holder.disabledOverlay.visibility = if (alarm.isEnabled) View.GONE else View.VISIBLE
        // Detached before isChecked is set so binding never fires a toggle; setupClickListeners
        // reattaches it.
        holder.alarmSwitch.setOnCheckedChangeListener(null)
        holder.alarmSwitch.isChecked = alarm.isEnabled
        updateAlarmItemCountdown(holder.countdownTextView, alarm)
        
        // 管理绑定状态
        holder.boundAlarmId?.let { countdownUpdateCallbacks.remove(it) }
        // The line above removes the refresher stored under the holder's previous id. The lines
        // below record the new id and owner and register a refresher, so onViewRecycled can later
        // remove exactly this entry.
        holder.boundAlarmId = alarm.id
        countdownOwners[alarm.id] = holder
        countdownUpdateCallbacks[alarm.id] = {
            updateAlarmItemCountdown(holder.countdownTextView, alarm)
        }
    }

    /**
     * Installs all row listeners; each closure captures this alarm, so it must run again whenever
     * the row's alarm changes.
     */
    private fun setupClickListeners(holder: AlarmViewHolder, alarm: Alarm) {
        // Editing is allowed only when canEditAlarm passes; otherwise the payment dialog opens
        // instead of the editor.
        holder.itemView.setOnClickListener {
            // 先检查保护期
            if (!canEditAlarm(alarm)) {
                showPaymentDialog()
                return@setOnClickListener
            }
            
            // 点击整个item进入编辑
            val intent = Intent(context, AlarmAddActivity::class.java)
            intent.putExtra("alarm_id", alarm.id)
            context.startActivity(intent)
        }

        // Preview has no activation check.
        holder.btnPreview.setOnClickListener {
            launchAlarmPreview(alarm)
        }

        holder.btnEdit.setOnClickListener {
            // 先检查保护期
            if (!canEditAlarm(alarm)) {
                showPaymentDialog()
                return@setOnClickListener
            }
            
            // 点击编辑按钮进入编辑
            val intent = Intent(context, AlarmAddActivity::class.java)
            intent.putExtra("alarm_id", alarm.id)
            context.startActivity(intent)
        }

        holder.btnDelete.setOnClickListener {
            // 删除：使用 ActivationRestrictionManager
            val canDelete = ActivationRestrictionManager.canDeleteAlarm(alarm, context, paymentManager)
            // Deletion is gated before any confirmation is shown.
            if (!canDelete) {
                showPaymentDialog()
                return@setOnClickListener
            }
            
            // The view model is asked to delete only when the user confirms; cancelling changes
            // nothing.
            val dialog = DeleteConfirmDialog(
                context,
                convertText("删除闹钟"),
                convertText("确定要删除闹钟吗？"),
                convertText("删除"),
                convertText("取消"),
                {
                    alarmListViewModel.deleteAlarm(alarm.id)
                }
            )
            dialog.show()
        }
        // Main enable switch handler: first the expiry check when turning on a specific-date
        // alarm, then the activation check, then the toggle callback and an immediate countdown
        // redraw.
        holder.alarmSwitch.setOnCheckedChangeListener { _, isChecked ->
            // 检查指定日期闹钟是否过期（仅在开启时检查）
            if (isChecked && alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE) {
                val nextTime = AlarmScheduler.getNextAlarmTime(alarm)
                // A null next time means every chosen date has passed, so the switch is forced
                // back off and a toast explains why.
                if (nextTime == null) {
                    holder.alarmSwitch.setOnCheckedChangeListener(null)
                    holder.alarmSwitch.isChecked = false
                    // Replacement listener used after an expiry revert. Its own expired path calls
                    // setupClickListeners to reinstall the normal handlers.
                    holder.alarmSwitch.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked && alarm.repeatMode == Alarm.REPEAT_MODE_SPECIFIC_DATE) {
                            val nextTime = AlarmScheduler.getNextAlarmTime(alarm)
                            if (nextTime == null) {
                                holder.alarmSwitch.setOnCheckedChangeListener(null)
                                holder.alarmSwitch.isChecked = false
                                setupClickListeners(holder, alarm)
                                Toast.makeText(context, "该指定日期闹钟已过期，无法启用", Toast.LENGTH_SHORT).show()
                                return@setOnCheckedChangeListener
                            }
                        }
                        val canToggle = ActivationRestrictionManager.canToggleAlarm(alarm, context, paymentManager)
                        if (!canToggle) {
                            holder.alarmSwitch.setOnCheckedChangeListener(null)
                            holder.alarmSwitch.isChecked = alarm.isEnabled
                            setupClickListeners(holder, alarm)
                            showPaymentDialog()
                        } else {
                            onAlarmToggle(alarm, isChecked)
                            holder.countdownTextView.visibility = View.VISIBLE
                            updateAlarmItemCountdown(holder.countdownTextView, alarm.copy(isEnabled = isChecked))
                        }
                    }
                    Toast.makeText(context, "该指定日期闹钟已过期，无法启用", Toast.LENGTH_SHORT).show()
                    return@setOnCheckedChangeListener
                }
            }
            // The activation check applies to both turning on and turning off.
            val canToggle = ActivationRestrictionManager.canToggleAlarm(alarm, context, paymentManager)
            if (!canToggle) {
                holder.alarmSwitch.setOnCheckedChangeListener(null)
                holder.alarmSwitch.isChecked = alarm.isEnabled
                // After a denied toggle, the switch shows the stored state again and gets a
                // listener that re-checks activation on the next tap.
                holder.alarmSwitch.setOnCheckedChangeListener { _, isChecked ->
                    val canToggle = ActivationRestrictionManager.canToggleAlarm(alarm, context, paymentManager)
                    if (!canToggle) {
                        holder.alarmSwitch.setOnCheckedChangeListener(null)
                        holder.alarmSwitch.isChecked = alarm.isEnabled
                        setupClickListeners(holder, alarm)
                        showPaymentDialog()
                    } else {
                        onAlarmToggle(alarm, isChecked)
                        holder.countdownTextView.visibility = View.VISIBLE
                        updateAlarmItemCountdown(holder.countdownTextView, alarm.copy(isEnabled = isChecked))
                    }
                }
                showPaymentDialog()
            } else {
                // The alarm is copied with the requested state because the captured alarm still
                // holds the old one.
                onAlarmToggle(alarm, isChecked)
                holder.countdownTextView.visibility = View.VISIBLE
                updateAlarmItemCountdown(holder.countdownTextView, alarm.copy(isEnabled = isChecked))
            }
        }
    }

    /**
     * Expects entries in Monday-first order: index 0 is 周一 and index 6 is 周日.
     */
    private fun getRepeatDaysText(repeatDays: BooleanArray): String {
        val dayNames = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
        val selectedDays = mutableListOf<String>()
        for (i in repeatDays.indices) {
            if (repeatDays[i]) {
                selectedDays.add(dayNames[i])
            }
        }
        return when {
            // All seven days give "每天"; exactly Monday to Friday gives "工作日"; exactly Saturday and
            // Sunday give "周末".
            selectedDays.size == 7 -> "每天"
            selectedDays.size == 5 && !repeatDays[5] && !repeatDays[6] -> "工作日"
            // Any other mix is joined, e.g. Monday and Wednesday give "周一、周三"; no selected days
            // give an empty string.
            selectedDays.size == 2 && repeatDays[5] && repeatDays[6] -> "周末"
            else -> selectedDays.joinToString("、")
        }
    }

    /**
     * Called on bind, on partial updates, after toggles and by every refresher from
     * updateCountdowns.
     */
    private fun updateAlarmItemCountdown(countdownTextView: TextView, alarm: Alarm) {
        if (!alarm.isEnabled) {
            countdownTextView.visibility = View.VISIBLE
            countdownTextView.text = convertText("启用状态：未开启")
            countdownTextView.setTextColor(context.getColor(R.color.text_secondary))
            return
        }

        val nextAlarmTime = AlarmScheduler.getNextAlarmTime(alarm)
        if (nextAlarmTime != null) {
            val currentTime = System.currentTimeMillis()
            // Clamped at zero so an alarm time just passed shows 0 seconds instead of a negative
            // value.
            val timeUntilAlarm = (nextAlarmTime - currentTime).coerceAtLeast(0L)
            
            // Example: 90,061,000 ms is 1 day (86,400,000), leaving 3,661,000 for 1 hour, then
            // 61,000 for 1 minute and 1 second.
            val days = timeUntilAlarm / (24 * 60 * 60 * 1000)
            val hours = (timeUntilAlarm % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
            val minutes = (timeUntilAlarm % (60 * 60 * 1000)) / (60 * 1000)
            val seconds = (timeUntilAlarm % (60 * 1000)) / 1000

            // Leading units are dropped only while zero: 59,000 ms shows seconds only, but once
            // days are shown, zero hours and minutes are still printed.
            val countdownText = when {
                days > 0 -> {
                    "⏰ 距离响铃还有 ${days}天${hours}小时${minutes}分${seconds}秒"
                }
                hours > 0 -> {
                    "⏰ 距离响铃还有 ${hours}小时${minutes}分${seconds}秒"
                }
                minutes > 0 -> {
                    "⏰ 距离响铃还有 ${minutes}分${seconds}秒"
                }
                else -> {
                    "⏰ 距离响铃还有 ${seconds}秒"
                }
            }
            countdownTextView.text = convertText(countdownText)
            countdownTextView.setTextColor(context.getColor(R.color.text_warning))
            countdownTextView.visibility = View.VISIBLE
        } else {
            // 如果 nextAlarmTime 为 null，也隐藏倒计时
            countdownTextView.visibility = View.GONE
        }
    }

    /**
     * Runs every registered refresher on the calling thread; each one writes to a TextView, so
     * this must be called on the main thread.
     */
    fun updateCountdowns() {
        countdownUpdateCallbacks.values.forEach { it.invoke() }
    }

    private fun showPaymentDialog() {
        // The dialog's completion callback is empty, so nothing in the row is refreshed when it
        // closes.
        paymentDialog.showFromButton { }
    }

    /**
     * Opens the ring screen in preview mode for this alarm and its theme key.
     */
    private fun launchAlarmPreview(alarm: Alarm) {
        try {
            val intent = Intent(context, AlarmRingActivity::class.java).apply {
                putExtra("ALARM_ID", alarm.id)
                putExtra("IS_PREVIEW", true)
                putExtra("RING_THEME_KEY", alarm.ringThemeKey)
                // NEW_TASK lets startActivity work even when the adapter's context is not an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Any failure to start the activity becomes a toast with the exception message, so a
            // preview tap never crashes the list.
            Toast.makeText(context, "启动预览失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun canEditAlarm(alarm: Alarm): Boolean {
        val pm = PaymentManager.getInstance(context)
        val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
        // Limits apply only when payment is required according to the cached flag and the user is
        // not paid, not in the free trial and not temporarily activated.
        val shouldLimit = isPaymentRequired && !pm.isPaid() && !pm.isInFreeTrial() && !pm.isTemporaryActivated()
        
        // Without limits every alarm is editable; with them only sample alarms are.
        if (!shouldLimit) return true
        
        // 即使在保护期，也允许编辑示例闹钟
        return ActivationRestrictionManager.isSampleAlarm(alarm)
    }

    /**
     * Inner class so it can be used from the adapter's listener closures; views are looked up once
     * when the holder is created.
     */
    inner class AlarmViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timePrimaryTextView: TextView = itemView.findViewById(R.id.alarm_time_primary)
        val noteRow: View = itemView.findViewById(R.id.alarm_note_row)
        val noteTextView: TextView = itemView.findViewById(R.id.alarm_note)
        val repeatTextView: TextView = itemView.findViewById(R.id.alarm_repeat)
        val ringtoneTextView: TextView = itemView.findViewById(R.id.alarm_ringtone)
        val snoozeTextView: TextView = itemView.findViewById(R.id.alarm_snooze)
        val ringDurationTextView: TextView = itemView.findViewById(R.id.alarm_ring_duration)
        val vibrationTextView: TextView = itemView.findViewById(R.id.alarm_vibration)
        val ringThemeTextView: TextView = itemView.findViewById(R.id.alarm_ring_theme)
        val countdownTextView: TextView = itemView.findViewById(R.id.alarm_countdown)
        val alarmSwitch: Switch = itemView.findViewById(R.id.alarm_switch)
        val btnEdit: View = itemView.findViewById(R.id.btn_edit)
        val btnDelete: View = itemView.findViewById(R.id.btn_delete)
        val btnPreview: View = itemView.findViewById(R.id.btn_preview)
        val disabledOverlay: View = itemView.findViewById(R.id.alarm_disabled_overlay)
        
        // 用于追踪当前 ViewHolder 绑定的闹钟 ID
        var boundAlarmId: Long? = null
    }

    /**
     * Identity is the alarm id, so an edited alarm keeps its row and gets a change payload instead
     * of a remove and insert.
     */
    class AlarmDiffCallback : DiffUtil.ItemCallback<Alarm>() {
        override fun areItemsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
            return oldItem.id == newItem.id
        }

        /**
         * Relies on Alarm's equals; getChangePayload is consulted only when this returns false.
         */
        override fun areContentsTheSame(oldItem: Alarm, newItem: Alarm): Boolean {
            return oldItem == newItem  // 使用data class的equals比较
        }

        /**
         * Builds the Bundle read by onBindViewHolder. The key strings here must match the
         * containsKey checks there, since bind code reads values from getItem and not from the
         * Bundle.
         */
        override fun getChangePayload(oldItem: Alarm, newItem: Alarm): Any? {
            // 如果只有启用状态或特定字段变化，则返回细粒度 Payload
            val bundle = Bundle()
            var changed = false
            
            if (oldItem.isEnabled != newItem.isEnabled) {
                bundle.putBoolean("isEnabled", newItem.isEnabled)
                changed = true
            }
            if (oldItem.hour != newItem.hour || oldItem.minute != newItem.minute) {
                bundle.putInt("hour", newItem.hour)
                bundle.putInt("minute", newItem.minute)
                changed = true
            }
            if (oldItem.snoozeDuration != newItem.snoozeDuration) {
                bundle.putInt("snoozeDuration", newItem.snoozeDuration)
                changed = true
            }
            if (oldItem.ringDuration != newItem.ringDuration) {
                bundle.putInt("ringDuration", newItem.ringDuration)
                changed = true
            }
            if (oldItem.title != newItem.title) {
                bundle.putString("title", newItem.title)
                changed = true
            }
            // Arrays.equals compares the weekday flags by content.
            if (!Arrays.equals(oldItem.repeatDays, newItem.repeatDays)) {
                bundle.putBoolean("repeatDays", true)
                changed = true
            }
            // All repeat-rule fields share the "repeatMode" key; its value is only a flag.
            if (oldItem.repeatMode != newItem.repeatMode ||
                oldItem.repeatMonthlyDay != newItem.repeatMonthlyDay ||
                oldItem.repeatYearlyMonth != newItem.repeatYearlyMonth ||
                oldItem.repeatYearlyDay != newItem.repeatYearlyDay ||
                oldItem.calendarType != newItem.calendarType ||
                oldItem.specificDates != newItem.specificDates
            ) {
                bundle.putBoolean("repeatMode", true)
                changed = true
            }
            // Any ringtone-related change is reported under "ringtoneName", which is enough to
            // trigger the full row rebind.
            if (oldItem.ringtoneName != newItem.ringtoneName ||
                oldItem.ringtoneType != newItem.ringtoneType ||
                oldItem.ttsText != newItem.ttsText ||
                oldItem.ringtonePath != newItem.ringtonePath ||
                oldItem.ringtoneEnabled != newItem.ringtoneEnabled
            ) {
                bundle.putString("ringtoneName", newItem.ringtoneName)
                changed = true
            }
            if (oldItem.vibration != newItem.vibration) {
                bundle.putBoolean("vibration", newItem.vibration)
                changed = true
            }
            if (oldItem.ringThemeKey != newItem.ringThemeKey) {
                bundle.putBoolean("ringThemeKey", true)
                changed = true
            }
            
            // With none of the listed fields changed, null is returned and the row gets a full
            // bind with no payload.
            return if (changed) bundle else null
        }
    }
}
