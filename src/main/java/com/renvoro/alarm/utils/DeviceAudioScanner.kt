/*
 * Finds local audio files that can serve as ringtones by querying MediaStore. It returns them as
 * DeviceAudioEntry values sorted by name without regard to case, and formats their lengths as
 * minutes and seconds.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.util.Locale

/**
 * 使用系统 MediaStore 扫描设备上可用于铃声的本地音频。
 */
object DeviceAudioScanner {

    fun scanRingtoneCandidates(context: Context): List<DeviceAudioEntry> {
        val out = ArrayList<DeviceAudioEntry>()
        try {
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
            )
            val selection = "${MediaStore.Audio.Media.DURATION} >= ? AND ${MediaStore.Audio.Media.DURATION} <= ?"
            // Only audio from 5 seconds to 10 minutes long is returned, and both limits are
            // inclusive.
            val selectionArgs = arrayOf("5000", "600000")
            val sortOrder = "${MediaStore.Audio.Media.DISPLAY_NAME} ASC"

            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val name = cursor.getString(nameCol)?.trim().orEmpty()
                    // Entries whose name is null or blank after trimming are skipped.
                    if (name.isEmpty()) continue
                    val dur = cursor.getInt(durCol)
                    // Each URI is the external audio collection URI with the row id appended, so
                    // it points to that single file.
                    val uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString())
                    out.add(DeviceAudioEntry(uri, name, dur))
                }
            }
        } catch (e: Exception) {
            // Any failure is logged. Entries already collected are still returned, so the result
            // can be partial or empty.
            LogUtils.e("DeviceAudioScanner", "扫描本地音频失败", e)
        }
        // Sorts again in Kotlin by the lowercased name, so upper and lower case names are mixed
        // together in one order.
        return out.sortedBy { it.displayName.lowercase(Locale.getDefault()) }
    }

    fun formatDurationMs(durationMs: Int): String {
        // Example: 125000 ms gives 125 s, which shows as "02:05". Negative input shows as "00:00",
        // and lengths of 100 minutes or more show three minute digits.
        val totalSec = (durationMs / 1000).coerceAtLeast(0)
        val min = totalSec / 60
        val sec = totalSec % 60
        return String.format(Locale.getDefault(), "%02d:%02d", min, sec)
    }
}
