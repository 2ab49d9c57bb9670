/*
 * Finds the soonest upcoming ring among enabled alarms and shows it in the given TextView as a
 * Chinese day-and-period label, using the fragment's show helpers. Date-based modes take their day
 * from AlarmScheduler, weekly repeats scan the next eight days, and the other alarms ring today or
 * tomorrow. The calculation runs on the caller's dispatcher, and the code switches to Main only
 * for the UI calls. Any exception falls back to a no-alarm display.
 */
package com.renvoro.alarm.ui.main

import android.widget.TextView

import com.renvoro.alarm.data.model.Alarm
import com.renvoro.alarm.receiver.AlarmScheduler

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAlarmBannerTask(
    alarms: List<Alarm>,
    nextAlarmTime: TextView?,
    fragment: AlarmFragment
) {
    try {
        val enabledAlarms = alarms.filter { it.isEnabled }

        if (enabledAlarms.isEmpty()) {
            withContext(Dispatchers.Main) {
                showNoAlarmText(nextAlarmTime, fragment)
            }
            return
        }

        val nextRingPrefix = "下次响铃时间: "
        val now = Calendar.getInstance()
        // Minutes since midnight, for example 07:30 gives 450.
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // Starts at Int.MAX_VALUE so the first candidate always wins. The comparisons are strict,
        // so on a tie the alarm earlier in the list is kept.
        var minTimeDiff = Int.MAX_VALUE
        var nearestAlarm: Alarm? = null
        var daysUntilAlarm = 0

        for (alarm in enabledAlarms) {
            val alarmMinutes = alarm.hour * 60 + alarm.minute

            if (alarm.repeatMode in Alarm.REPEAT_MODE_SPECIFIC_DATE..Alarm.REPEAT_MODE_YEARLY) {
                // Specific-date, monthly and yearly alarms ring on the day the scheduler computes.
                val next = AlarmScheduler.getNextAlarmTime(alarm) ?: continue
                val startOfToday = (now.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                // Counts whole days from today's midnight, rounding down. For example, with now at
                // 22:00 (1320) and the next ring tomorrow at 08:00, days is 1 and timeDiff is 480
                // - 1320 + 1440 = 600.
                val days = ((next - startOfToday) / (24 * 60 * 60 * 1000L)).toInt()
                val timeDiff = alarmMinutes - nowMinutes + days * 24 * 60
                if (timeDiff < minTimeDiff) {
                    minTimeDiff = timeDiff
                    nearestAlarm = alarm
                    daysUntilAlarm = days
                }
            } else if (alarm.isRepeat && alarm.repeatDays.isNotEmpty()) {
                // A repeating alarm with no days set is treated like a one-shot alarm below.
                // Offset 7 covers the same weekday next week when today's time has already passed
                for (i in 0..7) {
                    // A fresh Calendar moved forward i days, used only to read its weekday.
                    val checkDate = Calendar.getInstance()
                    checkDate.add(Calendar.DAY_OF_YEAR, i)
                    val dayOfWeek = checkDate.get(Calendar.DAY_OF_WEEK)
                    // repeatDays is indexed from Monday (0) to Sunday (6)
                    val adjustedDay = when (dayOfWeek) {
                        Calendar.MONDAY -> 0
                        Calendar.TUESDAY -> 1
                        Calendar.WEDNESDAY -> 2
                        Calendar.THURSDAY -> 3
                        Calendar.FRIDAY -> 4
                        Calendar.SATURDAY -> 5
                        Calendar.SUNDAY -> 6
                        else -> 0
                    }

                    // The size check keeps a shorter repeatDays list from throwing.
                    if (adjustedDay < alarm.repeatDays.size && alarm.repeatDays[adjustedDay]) {
                        val timeDiff = alarmMinutes - nowMinutes + (i * 24 * 60)
                        // If today's time is now or already past, later days are checked instead.
                        if (i == 0 && timeDiff <= 0) continue
                        if (timeDiff > 0 && timeDiff < minTimeDiff) {
                            minTimeDiff = timeDiff
                            nearestAlarm = alarm
                            daysUntilAlarm = i
                        }
                        // Days are scanned in ascending order, so the first match is this alarm's
                        // soonest ring. For example, at Monday 09:00 with only Monday 08:00 set,
                        // i=0 is skipped and i=7 gives 480 - 540 + 10080 = 10020.
                        break
                    }
                }
            } else {
                // A time that is now or earlier rolls over to tomorrow. For example, at 23:00 an
                // alarm set for 06:00 gives -1020 + 1440 = 420, with daysDiff 1.
                var timeDiff = alarmMinutes - nowMinutes
                var daysDiff = 0
                if (timeDiff <= 0) {
                    daysDiff = 1
                    timeDiff += 24 * 60
                }
                if (timeDiff < minTimeDiff) {
                    minTimeDiff = timeDiff
                    nearestAlarm = alarm
                    daysUntilAlarm = daysDiff
                }
            }
        }

        if (nearestAlarm != null) {
            val hour = nearestAlarm.hour
            val minute = nearestAlarm.minute
            // A midnight ring on a later day uses the 0点 form. A midnight ring today goes to the
            // 12-hour branch, where the hour shows as 12.
            val timeStr = if (hour == 0 && daysUntilAlarm >= 1) {
                val datePrefix = when {
                    daysUntilAlarm == 1 -> "明天"
                    daysUntilAlarm == 2 -> "后天"
                    daysUntilAlarm > 2 -> "${daysUntilAlarm}天后"
                    else -> ""
                }
                if (minute == 0) "${datePrefix}凌晨0点" else "${datePrefix}凌晨0点${minute}分"
            } else {
                // Maps the hour to a period and a 12-hour value, for example 14 gives 下午 and 2,
                // and 19 gives 晚上 and 7.
                val (timePeriod, hour12) = when {
                    hour in 0..5 -> "凌晨" to if (hour == 0) 12 else hour
                    hour in 6..11 -> "上午" to hour
                    hour == 12 -> "中午" to 12
                    hour in 13..17 -> "下午" to hour - 12
                    else -> "晚上" to if (hour > 12) hour - 12 else hour
                }
                val datePrefix = when {
                    daysUntilAlarm == 0 -> "今天"
                    daysUntilAlarm == 1 -> "明天"
                    daysUntilAlarm == 2 -> "后天"
                    daysUntilAlarm > 2 -> "${daysUntilAlarm}天后"
                    else -> ""
                }
                // Minutes are left out when they are zero, as in 明天上午7点 versus 明天上午7点30分.
                if (minute == 0) "${datePrefix}${timePeriod}${hour12}点" else "${datePrefix}${timePeriod}${hour12}点${minute}分"
            }

            withContext(Dispatchers.Main) {
                showNextAlarm(fragment, nextRingPrefix, timeStr, nextAlarmTime)
            }
        } else {
            // Reached when every enabled alarm was skipped, for example when the scheduler
            // returned null or a weekly alarm found no usable day.
            withContext(Dispatchers.Main) {
                showNoAlarmTextB(nextAlarmTime, fragment)
            }
        }
    } catch (e: Exception) {
        // Any failure in the calculation shows the third no-alarm variant, on Main.
        withContext(Dispatchers.Main) {
            showNoAlarmTextC(nextAlarmTime, fragment)
        }
    }
}
