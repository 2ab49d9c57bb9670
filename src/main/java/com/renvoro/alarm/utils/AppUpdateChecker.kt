/*
 * Asks a server whether a newer build exists, then caches that answer and a set of remote on/off
 * switches in SharedPreferences for the rest of the app to read. checkNow runs on its own thread:
 * it reads the installed version, fetches JSON through httpGetFollowRedirects, decides hasUpdate
 * with normalizeVersionName and compareVersion, stores every value through the private save
 * functions, sends three package-scoped broadcasts and finally calls onResult. The *Cached getters
 * return only what the last successful check stored, so before any check they return their
 * defaults. On any network or parse failure the callback still fires, carrying the previously
 * cached update state.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.os.Build
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppUpdateChecker {
    private const val TAG = "AppUpdateChecker"
    /**
     * One preference file is shared by all cached getters and savers except the file-log switch,
     * which lives in app_prefs instead.
     */
    private const val PREFS = "app_update_prefs"
    private const val KEY_HAS_UPDATE = "has_update"
    private const val KEY_LATEST_VERSION = "latest_version"
    private const val KEY_LAST_CHECK = "last_check_time"
    private const val KEY_EMAIL_BIND_SWITCH = "email_bind_switch"
    private const val KEY_PAYMENT_REQUIRED_SWITCH = "payment_required_switch"
    // extend_3: 版本检查功能开关，默认开启
    private const val KEY_VERSION_CHECK_SWITCH = "version_check_switch"
    // extend_6: 红包功能开关，默认关闭
    private const val KEY_RED_PACKET_SWITCH = "red_packet_switch"
    // extend_7: 好评返利功能开关，默认关闭
    private const val KEY_GOOD_REVIEW_WELFARE_SWITCH = "good_review_welfare_switch"
    // extend_5: 系统消息功能开关（来源于版本检查接口），默认关闭
    private const val KEY_SYS_NOTICE_SWITCH = "sys_notice_switch"
    // extend_8: 赞助功能开关，默认关闭
    private const val KEY_SPONSOR_SWITCH = "sponsor_switch"
    // extend_9: 文件日志功能开关，默认关闭
    private const val KEY_FILE_LOG_SWITCH = "file_log_switch"

    /**
     * Delivered to onResult; message is empty when the result is rebuilt from the cache after a
     * failure, otherwise it is one of the two user-facing strings set in checkNow.
     */
    data class Result(
        val hasUpdate: Boolean,
        val latestVersion: String,
        val message: String
    )

    fun hasUpdateCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_HAS_UPDATE, false)
    }

    fun getLatestVersionCached(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LATEST_VERSION, "") ?: ""
    }

    fun isEmailBindRequiredCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_EMAIL_BIND_SWITCH, false)
    }

    fun isPaymentRequiredCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_PAYMENT_REQUIRED_SWITCH, false)
    }

    /**
     * Unlike the other switches this one defaults to true, matching the default checkNow uses when
     * extend_3 is absent, so version checking stays on until the server turns it off.
     */
    fun isVersionCheckEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_VERSION_CHECK_SWITCH, true)
    }

    fun isRedPacketEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_RED_PACKET_SWITCH, false)
    }

    fun isGoodReviewWelfareEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_GOOD_REVIEW_WELFARE_SWITCH, false)
    }

    @Deprecated(
        message = "Use isGoodReviewWelfareEnabledCached",
        replaceWith = ReplaceWith("isGoodReviewWelfareEnabledCached(context)")
    )
    /**
     * Kept only as a forwarding alias; it reads the same key as isGoodReviewWelfareEnabledCached.
     */
    fun isGoodReviewEnabledCached(context: Context): Boolean {
        return isGoodReviewWelfareEnabledCached(context)
    }

    fun isSysNoticeEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SYS_NOTICE_SWITCH, false)
    }

    fun isSponsorEnabledCached(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SPONSOR_SWITCH, false)
    }

    /**
     * Returns at once; onResult runs on the worker thread, not the caller's, so UI callers have to
     * post back to the main thread themselves. checkActivation only controls the trailing
     * PaymentManager call.
     */
    fun checkNow(context: Context, checkActivation: Boolean = true, onResult: (Result) -> Unit) {
        Thread {
            try {
                val pm = context.packageManager
                val pkg = context.packageName
                val pi = pm.getPackageInfo(pkg, 0)
                // Falls back to 0.0 when the package has no version name, which compareVersion
                // treats as older than any version with a non-zero part.
                val currentVersionName = pi.versionName ?: "0.0"
                val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // longVersionCode is narrowed with toInt(); any exception falls back to the
                    // older int versionCode field.
                    try { pi.longVersionCode.toInt() } catch (_: Exception) { pi.versionCode }
                } else {
                    pi.versionCode
                }

                // The installed code is sent as a query parameter, and the same value is later
                // compared against latest_version_code or version_code.
                val checkUrl = "${ApiConfig.API_CHECK_VERSION}?version_code=$currentVersionCode"
                val responseText = httpGetFollowRedirects(checkUrl)
                
                // A null body means a connection failure, a non-2xx status or too many redirects;
                // cached values are returned and no switch is rewritten.
                if (responseText == null) {
                    LogUtils.e(TAG, "")
                    val hasUpdate = hasUpdateCached(context)
                    val latestVer = getLatestVersionCached(context)
                    onResult(Result(hasUpdate, latestVer, ""))
                    return@Thread
                }

                // A malformed body throws here and lands in the outer catch, which also reports
                // cached state.
                val json = JSONObject(responseText)

                val matchedVersion = json.optBoolean("matched_version", false)
                val returnedVersionName = json.optString("version_name", "")
                val returnedVersionCode = json.optString("version_code", "")
                // version_name wins when non-blank, so a response carrying only version_code still
                // yields something to compare and display.
                val returnedVersion = if (returnedVersionName.isNotBlank()) returnedVersionName else returnedVersionCode

                // 读取 extend_1: 邮箱绑定开关（"1" 表示要求绑定邮箱）
                val extend1 = json.optString("extend_1", "0").trim()
                // Each switch is on only for the exact trimmed string 1; anything else, including
                // true or 2, reads as off. extend_3 alone defaults to 1 when the key is missing.
                val requireEmailBind = extend1 == "1"

                // 读取 extend_2: 付费开关（"1" 表示需要付费）
                val extend2 = json.optString("extend_2", "0").trim()
                val paymentRequired = extend2 == "1"
                
                // 读取 extend_3: 版本检查功能开关（"1" 表示启用自动版本检查，默认开启）
                val extend3 = json.optString("extend_3", "1").trim()
                val versionCheckEnabled = extend3 == "1"

                // 读取 extend_5: 系统消息功能开关（"1" 表示启用系统消息，默认关闭）
                val extend5 = json.optString("extend_5", "0").trim()
                val sysNoticeEnabled = extend5 == "1"

                // 读取 extend_6: 红包功能开关（"1" 表示启用红包功能，默认关闭）
                val extend6 = json.optString("extend_6", "0").trim()
                val redPacketEnabled = extend6 == "1"

                // 读取 extend_7: 好评返利功能开关（"1" 表示启用好评返利，默认关闭）
                val extend7 = json.optString("extend_7", "0").trim()
                val goodReviewEnabled = extend7 == "1"

                // 读取 extend_8: 赞助功能开关（"1" 表示启用赞助功能，默认关闭）
                val extend8 = json.optString("extend_8", "0").trim()
                val sponsorEnabled = extend8 == "1"

                // 读取 extend_9: 文件日志功能开关（"1" 表示启用文件日志，默认关闭）
                val extend9 = json.optString("extend_9", "0").trim()
                val fileLogEnabled = extend9 == "1"

                // When both latest_version_* fields are non-empty they take priority over
                // version_name, version_code and matched_version in the update decision below.
                val latestVersionName = json.optString("latest_version_name", "")
                val latestVersionCode = json.optString("latest_version_code", "")

                // 判断是否有升级
                val hasUpdate = if (latestVersionName.isNotEmpty() && latestVersionCode.isNotEmpty()) {
                    // 服务端返回了最新版本信息，比较版本名称
                    val currentVersionNameNormalized = normalizeVersionName(currentVersionName)
                    val latestVersionNameNormalized = normalizeVersionName(latestVersionName)
                    // Example: installed 1.3 with code 12, server latest_version_name v1.3 and
                    // latest_version_code 13; both names normalize to 1.3, compare gives 0, then
                    // 12 < 13 makes hasUpdate true.
                    val versionNameCompare = compareVersion(currentVersionNameNormalized, latestVersionNameNormalized)
                    
                    // 如果版本名称相同，比较版本号
                    if (versionNameCompare == 0) {
                        // A non-numeric latest code becomes 0, which makes the equal-name case
                        // report no update for any non-negative installed code.
                        val latestVersionCodeInt = latestVersionCode.toIntOrNull() ?: 0
                        currentVersionCode < latestVersionCodeInt
                    } else {
                        versionNameCompare < 0
                    }
                } else {
                    // 未返回最新版本信息，使用接口返回的版本
                    if (matchedVersion) {
                        // 使用版本号比较
                        val currentCode = currentVersionCode
                        // With matched_version true only the numeric codes decide; an unparsable
                        // version_code becomes 0 and yields no update.
                        val latestCode = returnedVersionCode.toIntOrNull() ?: 0
                        latestCode > currentCode
                    } else {
                        // 使用版本名称比较
                        val currentVersionNameNormalized = normalizeVersionName(currentVersionName)
                        // Otherwise version_name, or version_code when the name is blank, is
                        // compared as a dotted version name.
                        val latestVersionNameNormalized = normalizeVersionName(returnedVersion)
                        compareVersion(currentVersionNameNormalized, latestVersionNameNormalized) < 0
                    }
                }

                val msg = if (hasUpdate) "请前往应用商店或示例官网进行更新" else "当前已是最新版本"
                // The stored version is the server's latest name when both latest fields exist,
                // the installed name in the matched_version branch, and the returned version
                // otherwise; with no update it is the installed name.
                val displayVersion = if (hasUpdate) {
                    when {
                        latestVersionName.isNotEmpty() && latestVersionCode.isNotEmpty() -> latestVersionName
                        matchedVersion -> currentVersionName
                        else -> returnedVersion
                    }
                } else {
                    currentVersionName
                }
                
                // Writes happen only after a successful parse, so a failed check never clears
                // switches cached by an earlier one; each save uses apply(), which updates memory
                // at once and persists to disk asynchronously.
                saveState(context, hasUpdate, displayVersion)
                saveEmailBindSwitch(context, requireEmailBind)
                savePaymentRequiredSwitch(context, paymentRequired)
                saveVersionCheckSwitch(context, versionCheckEnabled)
                saveSysNoticeSwitch(context, sysNoticeEnabled)
                saveRedPacketSwitch(context, redPacketEnabled)
                saveGoodReviewWelfareSwitch(context, goodReviewEnabled)
                saveSponsorSwitch(context, sponsorEnabled)
                // Unlike the other switches this value goes to the app_prefs file, where
                // isFileLogEnabledCached reads it.
                saveFileLogSwitch(context, fileLogEnabled)
                
                // 发送广播通知用户状态更新
                try {
                    // All three broadcasts are limited to this package by setPackage and sent
                    // after the preferences are updated, so receivers reading the cached getters
                    // see the new values; each send swallows its own exception so one failure does
                    // not block the others or the callback.
                    val intent = android.content.Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
                    intent.setPackage(context.packageName)
                    intent.putExtra("paymentRequired", paymentRequired)
                    intent.putExtra("reason", "general_sync")
                    intent.putExtra("force_refresh", true)
                    context.sendBroadcast(intent)
                } catch (_: Exception) { }
                
                // 发送APP更新检查完成广播
                try {
                    val intent = android.content.Intent("com.renvoro.alarm.ACTION_APP_UPDATE_CHECKED")
                    intent.setPackage(context.packageName)
                    intent.putExtra("paymentRequired", paymentRequired)
                    context.sendBroadcast(intent)
                } catch (_: Exception) { }
                
                // 发送广播通知有更新状态变化
                try {
                    val intent = android.content.Intent("com.renvoro.alarm.ACTION_APP_UPDATE_STATUS_CHANGED")
                    intent.setPackage(context.packageName)
                    context.sendBroadcast(intent)
                } catch (_: Exception) { }

                // 如果要求检查激活状态，查询激活状态
                if (checkActivation) {
                    // Runs on this same worker thread before onResult; failures are ignored so the
                    // update result is still delivered.
                    try {
                        PaymentManager.getInstance(context).checkActivationStatus()
                    } catch (_: Exception) { }
                }
                
                onResult(Result(hasUpdate, displayVersion, msg))
            } catch (e: Exception) {
                // Any exception above, such as JSON parsing or the package lookup, ends here and
                // reports the cached state with an empty message.
                LogUtils.e(TAG, "版本检查异常: ${e.message}", e)
                val hasUpdate = hasUpdateCached(context)
                val latestVer = getLatestVersionCached(context)
                onResult(Result(hasUpdate, latestVer, ""))
            }
        }.start()
    }
    
    /**
     * Follows redirects by hand: with the default maxRedirects of 3 it may issue four requests,
     * and a fourth redirect response raises redirects to 4, ends the loop and returns null.
     * Returns the body only for a 2xx status; exceptions outside the guarded connect, such as
     * resolving a redirect Location or reading the body, propagate to checkNow.
     */
    @Throws(IOException::class)
    private fun httpGetFollowRedirects(initialUrl: String, maxRedirects: Int = 3): String? {
        // 确保使用HTTPS协议
        var currentUrl = NetworkHelper.ensureHttpsUrl(initialUrl)
        var redirects = 0
        
        while (redirects <= maxRedirects) {
            var conn: HttpURLConnection? = null
            var responseCode = 0
            
            try {
                val url = URL(currentUrl)
                conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // Automatic following is off so each hop can be logged, upgraded and counted
                    // in this loop; both timeouts are 10 seconds.
                    instanceFollowRedirects = false
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                
                responseCode = conn.responseCode
                LogUtils.d(TAG, "版本检查请求 (${if (currentUrl.startsWith("https://", ignoreCase = true)) "HTTPS" else "HTTP"}): $currentUrl$responseCode")
                
            } catch (e: Exception) {
                // 如果是HTTPS连接失败，尝试回退到HTTP
                if (currentUrl != initialUrl && initialUrl.startsWith("http://", ignoreCase = true)) {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    try {
                        currentUrl = initialUrl  // 回退到原始HTTP地址
                        val url = URL(currentUrl)
                        conn = (url.openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            instanceFollowRedirects = false
                            connectTimeout = 10000
                            readTimeout = 10000
                        }
                        responseCode = conn.responseCode
                        LogUtils.d(TAG, "HTTP 回退成功，响应码: $responseCode")
                    } catch (e2: Exception) {
                        LogUtils.e(TAG, "${e2.message}")
                        conn?.disconnect()
                        return null
                    }
                } else {
                    LogUtils.e(TAG, "版本检查连接失败: ${e.message}")
                    conn?.disconnect()
                    return null
                }
            }
            
            // 检查是否是重定向响应码
            if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                // 获取重定向地址
                val location = conn!!.getHeaderField("Location")
                // A redirect without a Location header cannot be followed, so it ends the request
                // like any other failure.
                if (location.isNullOrEmpty()) {
                    LogUtils.e(TAG, "重定向响应但无Location头，code=$responseCode")
                    return null
                }
                
                // 处理相对地址，转换为绝对地址
                val newUrl = URL(conn!!.url, location).toString()
                LogUtils.d(TAG, "$currentUrl -> $newUrl")
                
                // 如果重定向到HTTP，尝试升级为HTTPS
                val finalNewUrl = if (newUrl.startsWith("http://", ignoreCase = true)) {
                    val httpsUrl = NetworkHelper.ensureHttpsUrl(newUrl)
                    LogUtils.d(TAG, "$httpsUrl")
                    httpsUrl
                } else {
                    newUrl
                }
                
                // 从新URL中提取协议，更新ApiConfig.useHttps
                try {
                    val protocol = URL(finalNewUrl).protocol
                    // Side effect outside this object: the scheme of each followed redirect target
                    // is written to the shared ApiConfig.useHttps flag.
                    ApiConfig.useHttps = protocol.equals("https", ignoreCase = true)
                } catch (_: Exception) {
                    // 如果无法解析URL，保持当前的协议设置
                }
                
                // 释放当前连接
                conn!!.disconnect()
                
                // The connection was disconnected above, so the next iteration opens a fresh one
                // to the new URL.
                currentUrl = finalNewUrl
                redirects++
                continue
            }
            
            // 如果是成功响应码，读取响应内容
            if (responseCode in 200..299) {
                // Lines are joined with no separator, so line breaks in the body are dropped
                // before checkNow parses it.
                return BufferedReader(InputStreamReader(conn!!.inputStream)).use { br ->
                    val sb = StringBuilder()
                    var line: String?
                    while (br.readLine().also { line = it } != null) sb.append(line)
                    sb.toString()
                }
            } else {
                // 非成功响应码且不是重定向，返回null
                LogUtils.e(TAG, "$responseCode")
                // Any status that is neither 2xx nor one of the five redirect codes, including
                // 304, ends the request with null.
                return null
            }
        }
        
        // 重定向次数过多
        LogUtils.e(TAG, "重定向次数过多")
        return null
    }

    /**
     * Also stamps KEY_LAST_CHECK with the current wall-clock time in milliseconds.
     */
    private fun saveState(context: Context, hasUpdate: Boolean, latestVersion: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_HAS_UPDATE, hasUpdate)
            .putString(KEY_LATEST_VERSION, latestVersion)
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .apply()
    }

    private fun saveEmailBindSwitch(context: Context, required: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_EMAIL_BIND_SWITCH, required)
            .apply()
    }

    private fun savePaymentRequiredSwitch(context: Context, required: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_PAYMENT_REQUIRED_SWITCH, required)
            .apply()
    }

    private fun saveVersionCheckSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_VERSION_CHECK_SWITCH, enabled)
            .apply()
    }

    private fun saveRedPacketSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_RED_PACKET_SWITCH, enabled)
            .apply()
    }

    private fun saveGoodReviewWelfareSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_GOOD_REVIEW_WELFARE_SWITCH, enabled)
            .apply()
    }

    private fun saveSysNoticeSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SYS_NOTICE_SWITCH, enabled)
            .apply()
    }
    
    private fun saveSponsorSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SPONSOR_SWITCH, enabled)
            .apply()
    }
    
    private fun saveFileLogSwitch(context: Context, enabled: Boolean) {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_FILE_LOG_SWITCH, enabled)
            .apply()
    }
    
    /**
     * Reads from app_prefs rather than PREFS, matching saveFileLogSwitch; any exception reads as
     * off.
     */
    fun isFileLogEnabledCached(context: Context): Boolean {
        return try {
            context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean(KEY_FILE_LOG_SWITCH, false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Strips surrounding whitespace and any leading v or V characters, so v1.2 and 1.2 compare
     * equal.
     */
    private fun normalizeVersionName(versionName: String): String {
        return versionName.trim().trimStart('v', 'V')
    }

    /**
     * Returns -1, 0 or 1; an empty string counts as older than any non-empty one.
     */
    private fun compareVersion(a: String, b: String): Int {
        if (a.isEmpty() && b.isEmpty()) return 0
        if (a.isEmpty()) return -1
        if (b.isEmpty()) return 1

        val partsA = a.split('.')
        val partsB = b.split('.')
        val maxLen = maxOf(partsA.size, partsB.size)
        for (i in 0 until maxLen) {
            // Missing parts and non-numeric parts both count as 0: 1.2 vs 1.10 gives -1 because 2
            // < 10, 1.2 vs 1.2.0 gives 0, and 1.2-beta vs 1.1 gives -1 because 2-beta reads as 0.
            val intA = partsA.getOrNull(i)?.toIntOrNull() ?: 0
            val intB = partsB.getOrNull(i)?.toIntOrNull() ?: 0
            if (intA != intB) return if (intA < intB) -1 else 1
        }
        return 0
    }

}
