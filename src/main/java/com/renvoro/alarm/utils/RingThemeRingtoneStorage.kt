package com.renvoro.alarm.utils

import android.content.Context
import android.net.Uri

import com.renvoro.alarm.data.RingTheme

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * 主题铃声保存到应用内部存储
 */
object RingThemeRingtoneStorage {

    /**
     * Each theme's storageKey maps to one file name, so picking again for the same theme
     * overwrites the earlier copy.
     */
    private fun targetFile(context: Context, theme: RingTheme): File =
        File(context.filesDir, "ring_theme_ringtone_${theme.storageKey}.audio")

    /**
     * This is a plain substring test on the file-name prefix, so any path that contains the prefix
     * counts as internal.
     */
    fun isInternalRingtonePath(path: String): Boolean = path.contains("ring_theme_ringtone_")

    @Throws(IOException::class)
    fun savePickedRingtone(context: Context, theme: RingTheme, sourceUri: Uri): String {
        val appContext = context.applicationContext
        val dest = targetFile(appContext, theme)
        // A null stream is turned into an IOException, so callers handle a single failure type.
        appContext.contentResolver.openInputStream(sourceUri).use { input: InputStream? ->
            if (input == null) throw IOException("无法打开音频")
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
        return Uri.fromFile(dest).toString()
    }

    /** 将 content:// 主题铃声迁移到内部文件，返回新的 file URI 字符串；无需迁移或失败时返回原路径 */
    fun migrateToInternalIfNeeded(context: Context, theme: RingTheme, storedPath: String): String {
        if (isInternalRingtonePath(storedPath)) return storedPath
        // Paths with any other form, such as file URIs, are returned unchanged.
        if (!storedPath.startsWith("content://")) return storedPath
        return try {
            savePickedRingtone(context, theme, Uri.parse(storedPath))
        } catch (e: Exception) {
            // A failed copy is logged and swallowed, so the caller keeps the old path.
            LogUtils.w("RingThemeRingtoneStorage", "迁移主题铃声失败: ${e.message}")
            storedPath
        }
    }
}
