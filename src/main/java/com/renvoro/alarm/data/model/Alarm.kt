/*
 * A Room entity for one row of the "alarms" table, holding the alarm time, its repeat rules, ring
 * and snooze settings, ringtone, volume and display theme. The data class would compare the
 * BooleanArray repeatDays by reference, so equals and hashCode are written by hand to compare its
 * contents and to check every other property by value. The companion constants name the integer
 * codes stored in calendarType and repeatMode.
 */
package com.renvoro.alarm.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With autoGenerate, an id of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "alarms")
data class Alarm(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val hour: Int,
    val minute: Int,
    val title: String,
    val isEnabled: Boolean = true,
    val isRepeat: Boolean = false,
    @Suppress("ArrayInDataClass")
    val repeatDays: BooleanArray,
    val repeatMode: Int = 0, // 0: weekday 1: specific date 2: monthly 3: yearly
    val calendarType: Int = 0, // 0: solar 1: lunar
    val specificDates: List<String> = emptyList(),
    val repeatMonthlyDay: Int = 0,
    val repeatYearlyMonth: Int = 0,
    val repeatYearlyDay: Int = 0,
    val snoozeDuration: Int = 5,
    val ringDuration: Int = 5,
    val ringtoneType: Int = 0,
    val ringtonePath: String = "",
    val ringtoneName: String = "",
    val ringtoneEnabled: Boolean = true,
    val ttsText: String = "",
    val isSnoozed: Boolean = false,
    val originalAlarmId: Long = 0,
    val volume: Int = 60,
    val vibration: Boolean = false,
    val volumeFadeEnabled: Boolean = false,
    val backgroundImagePath: String = "",
    val ringThemeKey: String = "default_two"
){
    // Compares repeatDays by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and objects of any other class before the cast below.
        if (javaClass != other?.javaClass) return false

        // A smart cast that gives access to the other alarm's properties; the class check above
        // keeps it from failing.
        other as Alarm

        if (id != other.id) return false
        if (hour != other.hour) return false
        if (minute != other.minute) return false
        if (title != other.title) return false
        if (isEnabled != other.isEnabled) return false
        if (isRepeat != other.isRepeat) return false
        // Arrays are compared element by element, so two separate arrays such as [true, false] and
        // [true, false] count as equal.
        if (!repeatDays.contentEquals(other.repeatDays)) return false
        if (repeatMode != other.repeatMode) return false
        if (calendarType != other.calendarType) return false
        // List equality already compares elements in order, so no special handling is needed here.
        if (specificDates != other.specificDates) return false
        if (repeatMonthlyDay != other.repeatMonthlyDay) return false
        if (repeatYearlyMonth != other.repeatYearlyMonth) return false
        if (repeatYearlyDay != other.repeatYearlyDay) return false
        if (snoozeDuration != other.snoozeDuration) return false
        if (ringDuration != other.ringDuration) return false
        if (ringtoneType != other.ringtoneType) return false
        if (ringtonePath != other.ringtonePath) return false
        if (ringtoneName != other.ringtoneName) return false
        if (ringtoneEnabled != other.ringtoneEnabled) return false
        if (ttsText != other.ttsText) return false
        if (isSnoozed != other.isSnoozed) return false
        if (originalAlarmId != other.originalAlarmId) return false
        if (volume != other.volume) return false
        if (vibration != other.vibration) return false
        if (volumeFadeEnabled != other.volumeFadeEnabled) return false
        if (backgroundImagePath != other.backgroundImagePath) return false
        if (ringThemeKey != other.ringThemeKey) return false

        return true
    }

    /**
     * Must agree with equals, so repeatDays uses contentHashCode and every property is folded in
     * the same order. Int fields are added as they are, because an Int hashes to its own value.
     * For example, with id 0, hour 7 and minute 30, the first steps give 0, then 0*31+7=7, then
     * 7*31+30=247. Overflow wraps silently, which is harmless for a hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + hour
        result = result * 31 + minute
        result = result * 31 + title.hashCode()
        result = result * 31 + isEnabled.hashCode()
        result = result * 31 + isRepeat.hashCode()
        result = result * 31 + repeatDays.contentHashCode()
        result = result * 31 + repeatMode
        result = result * 31 + calendarType
        result = result * 31 + specificDates.hashCode()
        result = result * 31 + repeatMonthlyDay
        result = result * 31 + repeatYearlyMonth
        result = result * 31 + repeatYearlyDay
        result = result * 31 + snoozeDuration
        result = result * 31 + ringDuration
        result = result * 31 + ringtoneType
        result = result * 31 + ringtonePath.hashCode()
        result = result * 31 + ringtoneName.hashCode()
        result = result * 31 + ringtoneEnabled.hashCode()
        result = result * 31 + ttsText.hashCode()
        result = result * 31 + isSnoozed.hashCode()
        result = result * 31 + originalAlarmId.hashCode()
        result = result * 31 + volume
        result = result * 31 + vibration.hashCode()
        result = result * 31 + volumeFadeEnabled.hashCode()
        result = result * 31 + backgroundImagePath.hashCode()
        result = result * 31 + ringThemeKey.hashCode()
        return result
    }

    /**
     * These values match the codes noted beside calendarType and repeatMode, so callers can use
     * the names instead of bare numbers.
     */
    companion object {
            const val CALENDAR_SOLAR = 0
            const val CALENDAR_LUNAR = 1
            const val REPEAT_MODE_WEEKDAY = 0
            const val REPEAT_MODE_SPECIFIC_DATE = 1
            const val REPEAT_MODE_MONTHLY = 2
            const val REPEAT_MODE_YEARLY = 3
        }
}
