/*
 * Keeps a log of alarm rings in a JSON file, grouped by calendar day, and turns it into text rows
 * for display. Appending and reading both load the file first and convert an old flat "entries"
 * array into the day-grouped "days" array. An append then adds an entry under the current day,
 * skips duplicates, trims to the newest days and rewrites the whole file. New day objects are
 * placed at the front, so the array stays newest first, and both trimming and display just take a
 * prefix. The date formatters are held by the object and shared by every call.
 */
package com.renvoro.alarm.utils

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileLock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 闹铃已响历史：最多保留最近 [MAX_STORED_DAYS] 天的记录（按天分组），写入 JSON 文件。
 * 展示时最多展示 [MAX_DISPLAY_DAYS] 天，每天展示时间并统计个数。
 */
object AlarmRingHistoryManager {

    /**
     * Resolved against context.filesDir; saveJson replaces the whole file on every write.
     */
    private const val FILE_NAME = "alarm_ring_history.json"
    /** 最多展示的天数 */
    const val MAX_DISPLAY_DAYS = 3
    /** 本地最多保留的天数 */
    private const val MAX_STORED_DAYS = 3
    private const val KEY_DAYS = "days"
    private const val KEY_LEGACY_ENTRIES = "entries"

    /**
     * The yyyy-MM-dd key sorts as text in date order, which the migration's descending sort relies
     * on.
     */
    private val keyDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val displayDateFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
    /**
     * Stored as displayTime with date and seconds; formatRingTimeLabel reads only the part after
     * the space.
     */
    private val timeFormatter = SimpleDateFormat("yyyy年M月d日 HH:mm:ss", Locale.CHINA)

    data class Entry(
        val timestamp: Long,
        val displayTime: String,
        val title: String
    )

    /** 按天分组的记录，newest day first within stored list */
    data class DayGroup(
        val dateLabel: String,
        val entries: List<Entry>
    )

    data class DisplayRow(
        val date: String,
        val count: Int,
        val timesText: String
    )

    /**
     * Exceptions are logged and swallowed, and no partial write happens because saving is the last
     * step.
     */
    fun append(context: Context, alarmTitle: String?, alarmHour: Int, alarmMinute: Int) {
        try {
            val root = loadJson(context)
            migrateLegacyIfNeeded(context, root)
            // The timestamp uses today's date with the alarm's hour and minute and zero seconds;
            // an alarm set for 7:30 gives 07:30:00, whatever second it actually fired.
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, alarmHour)
            cal.set(Calendar.MINUTE, alarmMinute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val timestamp = cal.timeInMillis
            val dateKey = keyDateFormat.format(cal.time)
            val title = alarmTitle ?: ""
            val displayTime = timeFormatter.format(cal.time)

            if (!isValidDisplayTime(displayTime)) {
                LogUtils.w("AlarmRingHistory", "跳过无效响铃记录：displayTime 为空")
                return
            }

            // If "days" is missing, an empty array is created and attached to root, so later
            // lookups find it.
            val days = root.optJSONArray(KEY_DAYS) ?: JSONArray().also { root.put(KEY_DAYS, it) }
            var dayObj = findDayObject(days, dateKey)
            if (dayObj == null) {
                dayObj = JSONObject().apply {
                    put("dateKey", dateKey)
                    put("displayDate", displayDateFormat.format(cal.time))
                    put("entries", JSONArray())
                }
                // Rebuilding the array with the new day first keeps days newest first, which
                // trimStoredDays and getRecentDaysForDisplay rely on.
                val newDays = JSONArray()
                newDays.put(dayObj)
                for (i in 0 until days.length()) {
                    newDays.put(days.getJSONObject(i))
                }
                root.put(KEY_DAYS, newDays)
            }

            // dayObj is the same object held inside root's days array, so adding to this array
            // changes root directly.
            val entries = dayObj.getJSONArray("entries")
            // A duplicate is the same displayTime and title; because seconds are always 00, the
            // same alarm firing twice in one minute is logged once.
            for (i in 0 until entries.length()) {
                val e = entries.optJSONObject(i) ?: continue
                if (e.optString("displayTime") == displayTime &&
                    e.optString("title", "") == title
                ) {
                    LogUtils.d(
                        "AlarmRingHistory",
                        "跳过重复记录：时间=$displayTime，标题=$title"
                    )
                    return
                }
            }

            val e = JSONObject().apply {
                put("timestamp", timestamp)
                put("displayTime", displayTime)
                put("title", title)
            }
            entries.put(e)
            // Trimming after the insert drops the oldest days beyond MAX_STORED_DAYS before
            // saving.
            trimStoredDays(root)
            saveJson(context, root)
        } catch (e: Exception) {
            LogUtils.e("AlarmRingHistory", "append failed", e)
        }
    }

    /** 展示用：最多 [MAX_DISPLAY_DAYS] 天，仅含有效记录 */
    fun getRecentDaysForDisplay(context: Context): List<DayGroup> {
        val result = mutableListOf<DayGroup>()
        try {
            val root = loadJson(context)
            migrateLegacyIfNeeded(context, root)
            val days = root.optJSONArray(KEY_DAYS) ?: return emptyList()
            // Days with no valid entries are skipped and do not count toward the MAX_DISPLAY_DAYS
            // limit.
            for (i in 0 until days.length()) {
                if (result.size >= MAX_DISPLAY_DAYS) break
                val dayObj = days.getJSONObject(i)
                // Falls back to the dateKey text when the displayDate field is missing or blank.
                val dateLabel = dayObj.optString("displayDate").ifBlank {
                    dayObj.optString("dateKey")
                }
                val entries = parseDayEntries(dayObj.optJSONArray("entries"))
                if (entries.isNotEmpty()) {
                    result.add(DayGroup(dateLabel, entries))
                }
            }
        } catch (e: Exception) {
            LogUtils.e("AlarmRingHistory", "getRecentDaysForDisplay failed", e)
            return emptyList()
        }
        return result
    }

    fun getRecentDisplayRows(context: Context): List<DisplayRow> {
        return getRecentDaysForDisplay(context).map { day ->
            val times = day.entries.mapNotNull { formatRingTimeLabel(it.displayTime) }.distinct()
            DisplayRow(
                date = day.dateLabel,
                count = times.size,
                timesText = times.joinToString("、")
            )
        }
    }

    /** 从 "yyyy年M月d日 HH:mm:ss" 提取 "8点" 或 "9点15分" */
    fun formatRingTimeLabel(displayTime: String): String? {
        // For text ending in " 09:15:00" this yields "9点15分"; text with no space returns null, and
        // a time part with no colon is returned unchanged.
        val timePart = displayTime.substringAfter(" ", "").trim()
        if (timePart.isEmpty()) return null
        val parts = timePart.split(":")
        if (parts.size < 2) return timePart
        // Stripping leading zeros and then defaulting to "0" turns "00" into 0; an hour that still
        // won't parse returns the raw time part.
        val hour = parts[0].trimStart('0').ifEmpty { "0" }.toIntOrNull() ?: return timePart
        val minute = parts[1].trimStart('0').ifEmpty { "0" }.toIntOrNull() ?: 0
        return if (minute == 0) "${hour}点" else "${hour}点${minute}分"
    }

    private fun isValidDisplayTime(displayTime: String): Boolean = displayTime.isNotBlank()

    /**
     * A linear scan that returns the first object whose dateKey matches, skipping non-object
     * items.
     */
    private fun findDayObject(days: JSONArray, dateKey: String): JSONObject? {
        for (i in 0 until days.length()) {
            val obj = days.optJSONObject(i) ?: continue
            if (obj.optString("dateKey") == dateKey) return obj
        }
        return null
    }

    /**
     * Items that are not objects or have a blank displayTime are dropped silently; a missing
     * timestamp reads as 0.
     */
    private fun parseDayEntries(entries: JSONArray?): List<Entry> {
        if (entries == null || entries.length() == 0) return emptyList()
        val list = mutableListOf<Entry>()
        for (i in 0 until entries.length()) {
            try {
                val e = entries.getJSONObject(i)
                val displayTime = e.optString("displayTime", "")
                if (!isValidDisplayTime(displayTime)) continue
                list.add(
                    Entry(
                        timestamp = e.optLong("timestamp"),
                        displayTime = displayTime,
                        title = e.optString("title", "")
                    )
                )
            } catch (_: Exception) {
            }
        }
        return list
    }

    /**
     * Keeps the first MAX_STORED_DAYS elements, which are the newest only because the array is
     * kept newest first.
     */
    private fun trimStoredDays(root: JSONObject) {
        val days = root.optJSONArray(KEY_DAYS) ?: return
        if (days.length() <= MAX_STORED_DAYS) return
        val trimmed = JSONArray()
        for (i in 0 until minOf(MAX_STORED_DAYS, days.length())) {
            trimmed.put(days.getJSONObject(i))
        }
        root.put(KEY_DAYS, trimmed)
    }

    /** 将旧版扁平 entries 迁移为按天分组结构 */
    private fun migrateLegacyIfNeeded(context: Context, root: JSONObject) {
        val legacy = root.optJSONArray(KEY_LEGACY_ENTRIES) ?: return
        // An empty legacy array is removed here but only written to disk on the next save.
        if (legacy.length() == 0) {
            root.remove(KEY_LEGACY_ENTRIES)
            if (!root.has(KEY_DAYS)) {
                root.put(KEY_DAYS, JSONArray())
            }
            return
        }
        try {
            val flatEntries = parseDayEntries(legacy)
            // When no legacy entry is valid, the days array is replaced with an empty one and
            // saved at once.
            if (flatEntries.isEmpty()) {
                root.remove(KEY_LEGACY_ENTRIES)
                root.put(KEY_DAYS, JSONArray())
                saveJson(context, root)
                return
            }
            val dayMap = mutableMapOf<String, JSONObject>()
            for (e in flatEntries) {
                val cal = Calendar.getInstance().apply {
                    // Entries with no positive timestamp are filed under the current day.
                    timeInMillis = if (e.timestamp > 0) e.timestamp else System.currentTimeMillis()
                }
                val dateKey = keyDateFormat.format(cal.time)
                val displayDate = displayDateFormat.format(cal.time)
                val dayObj = dayMap.getOrPut(dateKey) {
                    JSONObject().apply {
                        put("dateKey", dateKey)
                        put("displayDate", displayDate)
                        put("entries", JSONArray())
                    }
                }
                val entriesArr = dayObj.getJSONArray("entries")
                entriesArr.put(
                    JSONObject().apply {
                        put("timestamp", e.timestamp)
                        put("displayTime", e.displayTime)
                        put("title", e.title)
                    }
                )
            }
            val newDays = JSONArray()
            // Sorting by dateKey descending puts the newest day first, matching the order append
            // keeps.
            dayMap.entries
                .sortedByDescending { it.key }
                .forEach { newDays.put(it.value) }
            // Replaces any days array already in root with the migrated one.
            root.put(KEY_DAYS, newDays)
            root.remove(KEY_LEGACY_ENTRIES)
            trimStoredDays(root)
            saveJson(context, root)
        } catch (e: Exception) {
            LogUtils.e("AlarmRingHistory", "migrate legacy failed", e)
        }
    }

    /**
     * A missing, empty or unparsable file yields a fresh root with an empty days array.
     */
    private fun loadJson(context: Context): JSONObject {
        val file = File(context.filesDir, FILE_NAME)
        try {
            if (file.exists()) {
                FileInputStream(file).use { fis ->
                    val content = fis.readBytes().toString(Charsets.UTF_8)
                    if (content.isNotEmpty()) return JSONObject(content)
                }
            }
        } catch (e: Exception) {
            LogUtils.e("AlarmRingHistory", "read file failed", e)
        }
        return JSONObject().apply { put(KEY_DAYS, JSONArray()) }
    }

    private fun saveJson(context: Context, root: JSONObject) {
        val file = File(context.filesDir, FILE_NAME)
        try {
            file.parentFile?.mkdirs()
            FileOutputStream(file, false).use { fos ->
                fos.channel.use { channel ->
                    var lock: FileLock? = null
                    try {
                        // Takes an exclusive lock on the file for the write; channel.lock blocks
                        // until the lock is free.
                        lock = channel.lock()
                        val bytes = root.toString().toByteArray(Charsets.UTF_8)
                        // Truncates before writing so a shorter JSON text leaves no old bytes at
                        // the end.
                        channel.truncate(0)
                        channel.write(ByteBuffer.wrap(bytes))
                        // force(true) flushes both the content and the file metadata to storage
                        // before the lock is released.
                        channel.force(true)
                    } finally {
                        // Errors while releasing are ignored; closing the channel and stream in
                        // the use blocks follows.
                        try { lock?.release() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e("AlarmRingHistory", "write file failed", e)
        }
    }
}
