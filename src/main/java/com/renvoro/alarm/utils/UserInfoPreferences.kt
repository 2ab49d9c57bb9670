/*
 * Reads the cached profile avatar URI from UserInfoPrefs. It returns the URI only when it is
 * non-blank and, if it has a path, that path names an existing, readable file.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * 用户信息本地缓存（SharedPreferences：UserInfoPrefs）。
 * 仅读取本地持久化的头像 URI。
 */
object UserInfoPreferences {

    private const val PREFS = "UserInfoPrefs"
    private const val KEY_AVATAR_URI = "avatar_uri"

    /**
     * 从本地存储读取个人中心头像 URI 字符串。
     * 未保存或不可读时返回 null。
     *
     * @param context 任意 Context，函数内部使用 applicationContext
     */
    fun getProfileAvatarUri(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_AVATAR_URI, null)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return if (isReadableAvatarUri(raw)) raw else null
    }

    private fun isReadableAvatarUri(uriString: String): Boolean {
        return try {
            // A URI with no path component is accepted without a file check, and any parse or file
            // error yields false.
            val path = Uri.parse(uriString).path ?: return true
            val file = File(path)
            file.exists() && file.canRead()
        } catch (_: Exception) {
            false
        }
    }
}
