/*
 * Works out whether the signed-in email belongs to an admin and caches the answer in private
 * shared preferences. Both refresh entry points share one routine. A blank email stores false, and
 * a cache younger than twelve hours is returned as it is. Otherwise the server is asked on the IO
 * dispatcher, the result is stored and a status-sync broadcast goes to this app's package. The
 * synchronous readers return only the stored flag.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AdminRoleManager {
    private const val PREF = "admin_role_prefs"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms, which is twelve hours between unforced checks.
     */
    private const val CACHE_TTL_MS = 12L * 60 * 60 * 1000

    const val ADMIN_DISPLAY_NAME = "浅夏管理员"

    fun isAdminCached(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return sp.getBoolean(KEY_IS_ADMIN, false)
    }

    fun getDisplayUserName(context: Context, storedName: String): String {
        return if (isAdminCached(context)) ADMIN_DISPLAY_NAME else storedName
    }

    suspend fun refreshIfNeeded(context: Context, email: String?): Boolean {
        return refreshInternal(context, email, force = false)
    }

    suspend fun forceRefresh(context: Context, email: String?): Boolean {
        return refreshInternal(context, email, force = true)
    }

    private suspend fun refreshInternal(context: Context, email: String?, force: Boolean): Boolean {
        // A null or whitespace-only email becomes null, so "  " is handled as signed out.
        val normalizedEmail = email?.trim()?.takeIf { it.isNotEmpty() }
        if (normalizedEmail == null) {
            // This also stamps the time, so the false counts as fresh for the next twelve hours.
            setCached(context, false)
            return false
        }

        val sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val lastCheck = sp.getLong(KEY_LAST_CHECK_MS, 0L)
        val now = System.currentTimeMillis()
        // With no earlier check the stored time is 0, so the gap exceeds the TTL and a request is
        // made.
        if (!force && now - lastCheck < CACHE_TTL_MS) {
            return sp.getBoolean(KEY_IS_ADMIN, false)
        }

        val isAdmin = withContext(Dispatchers.IO) {
            try {
                val url = ApiConfig.API_CHECK_ADMIN + "?email=" + URLEncoder.encode(normalizedEmail, "UTF-8")
                val conn = NetworkHelper.openGetConnection(url)
                val code = conn.responseCode
                // On failure to read the normal stream, fall back to the error stream
                val body = try {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } catch (_: Exception) {
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                }
                conn.disconnect()
                // Any status other than 200 yields false, which is then cached like a real answer.
                if (code != 200) return@withContext false
                // Body not starting with a JSON object: keep the text from the first '{'
                val json = JSONObject(body.trim().let { if (it.startsWith("{")) it else it.substring(maxOf(it.indexOf('{'), 0)) })
                val data = json.optJSONObject("data")
                data?.optBoolean("is_admin", false) ?: false
            } catch (_: Exception) {
                false
            }
        }

        sp.edit()
            .putBoolean(KEY_IS_ADMIN, isAdmin)
            .putLong(KEY_LAST_CHECK_MS, now)
            .apply()

        try {
            val intent = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS").apply {
                `package` = context.packageName
                putExtra("reason", "admin_role_updated")
                putExtra("force_refresh", true)
            }
            // This is sent after every network check, even when the flag did not change.
            context.sendBroadcast(intent)
            LogUtils.d("AdminRoleManager", "已发送管理员身份更新广播: isAdmin=$isAdmin")
        } catch (e: Exception) {
            LogUtils.e("AdminRoleManager", "发送管理员身份更新广播失败", e)
        }

        return isAdmin
    }

    private fun setCached(context: Context, isAdmin: Boolean) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_IS_ADMIN, isAdmin)
            .putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
            .apply()
    }
}
