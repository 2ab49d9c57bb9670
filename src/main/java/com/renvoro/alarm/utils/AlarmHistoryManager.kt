/*
 * Keeps a small per-day log of alarm ring times in a JSON file under filesDir. The file is shaped
 * as {"days":[{dateKey, displayDate, times:[...]}]}, with the newest day first. appendNow loads
 * the whole document through loadJson, adds or reuses today's entry, trims the list to three day
 * entries and writes it back with saveJson. getRecent7DaysForDisplay and hasRealData only read
 * through loadJson. loadJson falls back to SharedPreferences when the file is missing, empty or
 * unreadable, and saveJson writes there when the file write fails, so the two stores act as one.
 */
package com.renvoro.alarm.utils

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileLock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 最近3天（从有记录的日期开始）闹钟历史，持久化到文件（alarm_history.json）。
 * 连续相同时间只记录一次，展示时按日期+时间去重。
 */
object AlarmHistoryManager {

    private const val TAG = "AlarmHistoryManager"
    private const val FILE_NAME = "alarm_history.json"
    private const val PREFS_NAME = "alarm_history_prefs"
    private const val KEY_HISTORY = "history_json"

    /**
     * keyDateFormat output is the match key for a day entry, so changing its pattern would leave
     * existing entries unmatched and start a new day.
     */
    private val keyDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    private val displayDateFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)

    data class DisplayRow(
        val date: String,           // "2000年1月3日"
        val count: Int,             // 5
        val timesText: String       // "8点、12点30分、18点、19点、20点30分"
    )

    /**
     * 在闹钟正常响铃时调用，写入目标时间（未传入则为当前时间，到分钟）并裁剪为最近三天。
     * 
     * @param isAutoAnnouncement 是否为自动触发的闹钟（非手动试听），只有自动触发的闹钟才会记录到历史中
     */
    fun appendNow(context: Context, isAutoAnnouncement: Boolean = true, targetHour: Int = -1, targetMinute: Int = -1) {
        // 如果不是自动触发的闹钟（如手动试听），不记录历史
        if (!isAutoAnnouncement) {
            LogUtils.d(TAG, "跳过手动触发的闹钟记录（如试听）")
            return
        }
        
        try {
            val now = Calendar.getInstance()
            val dateKey = keyDateFormat.format(now.time)
            
            // 使用传入的目标时间，如果没有传入则使用当前时间
            val hour = if (targetHour >= 0) targetHour else now.get(Calendar.HOUR_OF_DAY)
            val minute = if (targetMinute >= 0) targetMinute else now.get(Calendar.MINUTE)
            // A zero minute is left out: 8:00 gives "8点" and 12:30 gives "12点30分". Minutes are not
            // zero-padded, so 12:05 gives "12点5分".
            val timeLabel = if (minute == 0) "${hour}点" else "${hour}点${minute}分"
            
            LogUtils.d(TAG, "记录闹钟: 目标时间=$hour:$minute, timeLabel=$timeLabel")

            val root = loadJson(context)
            val days = root.optJSONArray("days") ?: JSONArray().also { root.put("days", it) }

            var dayIndex: Int? = null
            for (i in 0 until days.length()) {
                val obj = days.getJSONObject(i)
                if (obj.optString("dateKey") == dateKey) {
                    dayIndex = i
                    break
                }
            }

            val dayObj: JSONObject
            // Today has no entry yet, so a new array is built with the new day first followed by
            // the old days; this keeps the list newest-first, which the trim below relies on.
            if (dayIndex == null) {
                val newArr = JSONArray()
                dayObj = JSONObject().apply {
                    put("dateKey", dateKey)
                    put("displayDate", displayDateFormat.format(now.time))
                    put("times", JSONArray())
                }
                newArr.put(dayObj)
                for (i in 0 until days.length()) {
                    newArr.put(days.getJSONObject(i))
                }
                root.put("days", newArr)
            } else {
                dayObj = days.getJSONObject(dayIndex)
            }

            // Only the last stored time is compared, so a repeat is skipped only when it directly
            // follows itself; 8点, 9点, 8点 stores three labels, and the display step removes the
            // duplicate.
            val times = dayObj.getJSONArray("times")
            if (times.length() == 0 || times.getString(times.length() - 1) != timeLabel) {
                times.put(timeLabel)
            }

            // 只保留最近三天（从有记录的日期开始）
            val trimmed = JSONArray()
            // Keeps the first three entries, meaning the three most recently created day entries
            // rather than the last three calendar days; the oldest day drops out when a fourth day
            // is added.
            val currentDays = root.getJSONArray("days")
            for (i in 0 until minOf(3, currentDays.length())) {
                trimmed.put(currentDays.getJSONObject(i))
            }
            root.put("days", trimmed)

            saveJson(context, root)
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown to the caller, so that record is simply lost.
            LogUtils.e(TAG, "appendNow failed", e)
        }
    }

    /**
     * 返回最近3天（从有记录的日期开始）用于表格展示，若无数据则返回示例数据。
     * 同一时间只显示一条。
     */
    fun getRecent7DaysForDisplay(context: Context): List<DisplayRow> {
        return try {
            val root = loadJson(context)
            // Sample rows are returned when there are no days; hasRealData tells real history
            // apart from this placeholder.
            val days = root.optJSONArray("days") ?: return sampleRows()
            if (days.length() == 0) return sampleRows()

            val result = mutableListOf<DisplayRow>()
            for (i in 0 until minOf(days.length(), 3)) {
                val obj = days.getJSONObject(i)
                val displayDate = obj.optString("displayDate")
                val timesJar = obj.optJSONArray("times") ?: JSONArray()
                // A Kotlin mutableSetOf keeps first-seen order while dropping repeats, so 8点, 9点,
                // 8点 is shown as "8点、9点" with count 2.
                val times = mutableSetOf<String>()
                for (j in 0 until timesJar.length()) {
                    val t = timesJar.optString(j)
                    if (t.isNotEmpty()) times.add(t)
                }
                val list = times.toList()
                if (list.isNotEmpty()) {
                    result.add(
                        DisplayRow(
                            date = displayDate,
                            count = list.size,
                            timesText = list.joinToString("、")
                        )
                    )
                }
            }
            result
        } catch (e: Exception) {
            LogUtils.e(TAG, "getRecent7DaysForDisplay failed", e)
            sampleRows()
        }
    }

    private fun sampleRows(): List<DisplayRow> = listOf(
        DisplayRow("2000年1月3日", 5, "8点、12点30分、18点、19点、20点30分"),
        DisplayRow("2000年1月2日", 7, "7点、9点30分、12点、15点30分、20点、22点、23点"),
        DisplayRow("2000年1月1日", 12, "10点、16点30分、17点、18点、19点、20点、21点、22点、23点、24点"),
    )

    /** 从文件读取 JSON，没有则从 SharedPreferences 迁移一次再返回。 */
    private fun loadJson(context: Context): JSONObject {
        val file = File(context.filesDir, FILE_NAME)
        if (file.exists()) {
            try {
                val text = file.inputStream().use { it.readBytes().toString(Charsets.UTF_8) }
                // An empty or unparsable file falls through to the preferences copy instead of
                // failing.
                if (text.isNotEmpty()) return JSONObject(text)
            } catch (e: Exception) {
                LogUtils.e(TAG, "read file failed", e)
            }
        }
        // Preferences hold the copy that saveJson writes when the file write fails; a non-empty
        // value is written to the file after it is read.
        val migrated = try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val str = prefs.getString(KEY_HISTORY, "") ?: ""
            // Empty preferences return a fresh root without writing anything, so no file is
            // created until appendNow saves.
            if (str.isEmpty()) {
                val empty = JSONObject().apply { put("days", JSONArray()) }
                return empty
            }
            JSONObject(str)
        } catch (e: Exception) {
            return JSONObject().apply { put("days", JSONArray()) }
        }
        // A failure here is ignored, and the parsed data is still returned; the copy is tried
        // again on the next load.
        try {
            saveJson(context, migrated)
        } catch (_: Exception) {
        }
        return migrated
    }

    /** 写入文件（FileLock + truncate 原地写），失败时回退到 SharedPreferences。 */
    private fun saveJson(context: Context, root: JSONObject) {
        val file = File(context.filesDir, FILE_NAME)
        try {
            file.parentFile?.mkdirs()
            // Opening with append=false already truncates the file. The exclusive lock serialises
            // writers that also lock this file, and force(true) flushes content and metadata
            // before the lock is released.
            FileOutputStream(file, false).channel.use { channel ->
                var fileLock: FileLock? = null
                try {
                    fileLock = channel.lock()
                    val data = root.toString().toByteArray(Charsets.UTF_8)
                    channel.truncate(0)
                    channel.write(ByteBuffer.wrap(data))
                    channel.force(true)
                } finally {
                    try {
                        fileLock?.release()
                    } catch (_: Exception) {
                    }
                }
            }
        } catch (e: Exception) {
            // On any file error the whole document goes to preferences with apply(), which writes
            // asynchronously; loadJson reads that copy only when the file is missing, empty or
            // unparsable.
            LogUtils.e(TAG, "write file failed", e)
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_HISTORY, root.toString())
                    .apply()
            } catch (_: Exception) {}
        }
    }

    /** 是否有任意一天的记录 */
    fun hasRealData(context: Context): Boolean {
        return try {
            // True once any day entry exists; appendNow only creates a day while adding a time to
            // it.
            val root = loadJson(context)
            (root.optJSONArray("days")?.length() ?: 0) > 0
        } catch (_: Exception) {
            false
        }
    }
}
