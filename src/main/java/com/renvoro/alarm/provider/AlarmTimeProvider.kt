/*
 * Keeps a single alarm target (hour, minute and a tomorrow flag) in SharedPreferences and exposes
 * it through one content URI. The companion helpers saveAlarmTime and getAlarmTime go through the
 * ContentResolver, which routes to insert and query here, so every reader and writer shares the
 * preference file behind this provider. insert writes the three values and notifies observers of
 * the URI, while query turns them into a one-row cursor. delete and update change nothing, so a
 * new insert is the only way the target is replaced.
 */
package com.renvoro.alarm.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.renvoro.alarm.utils.LogUtils

/**
 * 闹钟时间内容提供者
 * 提供闹钟时间的存储和检索功能
 */
class AlarmTimeProvider : ContentProvider() {

    companion object {
        private const val TAG = "AlarmTimeProvider"
        const val AUTHORITY = "com.renvoro.alarm.provider.AlarmTimeProvider"
        private const val PATH_ALARM_TIME = "alarm_time"
        private const val PREFS_NAME = "com.renvoro.alarm_preferences"

        /**
         * The preference keys use the same strings as the COLUMN names, which is why insert can
         * read, by column name, the values that saveAlarmTime put under the KEY names.
         */
        private const val KEY_TARGET_HOUR = "target_hour"
        private const val KEY_TARGET_MINUTE = "target_minute"
        private const val KEY_IS_TOMORROW = "is_tomorrow"

        // 列名
        const val COLUMN_TARGET_HOUR = "target_hour"
        const val COLUMN_TARGET_MINUTE = "target_minute"
        const val COLUMN_IS_TOMORROW = "is_tomorrow"

        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/$PATH_ALARM_TIME")

        // 用于识别不同的Uri
        private const val CODE_ALARM_TIME = 1
        /**
         * Only the exact alarm_time path under this authority maps to code 1, and any other URI
         * makes query and insert return null.
         */
        private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, PATH_ALARM_TIME, CODE_ALARM_TIME)
        }

        /**
         * 保存闹钟时间
         * @param context 上下文
         * @param targetHour 目标小时
         * @param targetMinute 目标分钟
         * @param isTomorrow 是否为明天
         */
        fun saveAlarmTime(context: Context, targetHour: Int, targetMinute: Int, isTomorrow: Boolean): Boolean {
            val values = ContentValues().apply {
                put(KEY_TARGET_HOUR, targetHour)
                put(KEY_TARGET_MINUTE, targetMinute)
                put(KEY_IS_TOMORROW, if (isTomorrow) 1 else 0)
            }
            // Success only means that insert threw nothing, because the returned Uri is not
            // checked. Example: saveAlarmTime(ctx, 0, 30, true) stores hour 0, minute 30 and flag
            // 1.
            return try {
                context.contentResolver.insert(CONTENT_URI, values)
                // 记录日志，00:00显示为24:00
                val displayHour = if (targetHour == 0) 24 else targetHour
                LogUtils.d(TAG, "通过ContentProvider保存目标闹钟时间: $displayHour:$targetMinute, 是否明天: $isTomorrow")
                true
            } catch (e: Exception) {
                LogUtils.e(TAG, "通过ContentProvider保存目标闹钟时间失败", e)
                false
            }
        }

        /**
         * 获取闹钟时间
         * @param context 上下文
         * @return Triple<targetHour, targetMinute, isTomorrow>
         */
        fun getAlarmTime(context: Context): Triple<Int, Int, Boolean> {
            try {
                val cursor = context.contentResolver.query(CONTENT_URI, null, null, null, null)

                // A null or empty cursor falls through to the (-1, -1, false) default.
                cursor?.use {
                    if (it.moveToFirst()) {
                        val targetHour = it.getInt(it.getColumnIndexOrThrow(COLUMN_TARGET_HOUR))
                        val targetMinute = it.getInt(it.getColumnIndexOrThrow(COLUMN_TARGET_MINUTE))
                        val isTomorrow = it.getInt(it.getColumnIndexOrThrow(COLUMN_IS_TOMORROW)) == 1
                        return Triple(targetHour, targetMinute, isTomorrow)
                    }
                }
                // 默认值
                LogUtils.d(TAG, "通过ContentProvider获取目标闹钟时间失败，返回默认值")
                // Because query always fills a row, a time that was never saved also comes back as
                // -1, -1, false, taken from the preference defaults.
                return Triple(-1, -1, false)
            } catch (e: Exception) {
                LogUtils.e(TAG, "通过ContentProvider获取目标闹钟时间失败", e)
            }
            return Triple(-1, -1, false)
        }
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val ctx = context ?: return null

        // Projection, selection and sort order are ignored, and a matching URI always yields
        // exactly one row.
        return when (uriMatcher.match(uri)) {
            CODE_ALARM_TIME -> {
                val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val targetHour = prefs.getInt(KEY_TARGET_HOUR, -1)
                val targetMinute = prefs.getInt(KEY_TARGET_MINUTE, -1)
                val isTomorrow = prefs.getBoolean(KEY_IS_TOMORROW, false)

                val cursor = MatrixCursor(arrayOf(COLUMN_TARGET_HOUR, COLUMN_TARGET_MINUTE, COLUMN_IS_TOMORROW))
                // The tomorrow flag is stored as a Boolean but exposed as 1 or 0 so that callers
                // can read it with getInt.
                cursor.addRow(arrayOf(targetHour, targetMinute, if (isTomorrow) 1 else 0))
                cursor
            }
            else -> {
                null
            }
        }
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val ctx = context ?: return null

        return when (uriMatcher.match(uri)) {
            CODE_ALARM_TIME -> {
                values?.let {
                    // An absent hour or minute becomes -1, and an absent tomorrow value or any
                    // value other than 1 becomes false.
                    val targetHour = it.getAsInteger(COLUMN_TARGET_HOUR) ?: -1
                    val targetMinute = it.getAsInteger(COLUMN_TARGET_MINUTE) ?: -1
                    val isTomorrow = it.getAsInteger(COLUMN_IS_TOMORROW) == 1

                    val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // commit writes synchronously, so a query right after saveAlarmTime sees the
                    // new values; its Boolean result is only logged.
                    val result = prefs.edit()
                        .putInt(KEY_TARGET_HOUR, targetHour)
                        .putInt(KEY_TARGET_MINUTE, targetMinute)
                        .putBoolean(KEY_IS_TOMORROW, isTomorrow)
                        .commit()
                    // 记录日志，00:00显示为24:00
                    val displayHour = if (targetHour == 0) 24 else targetHour
                    LogUtils.d(TAG, "ContentProvider插入: $displayHour:$targetMinute, 是否明天: $isTomorrow, 结果: $result")
                    // Observers registered on the alarm time URI are told to reload.
                    ctx.contentResolver.notifyChange(uri, null)
                }
                // The same URI is returned even when values is null and nothing was written.
                uri
            }
            else -> null
        }
    }

    /**
     * Reports zero rows affected and leaves the stored preferences untouched.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
