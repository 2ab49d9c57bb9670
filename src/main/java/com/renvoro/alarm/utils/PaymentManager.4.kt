package com.renvoro.alarm.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PaymentManager(private val context: Context) {

    private val TAG = "PaymentManager"

    // SharedPreferences相关
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms" // 服务器返回的注册时间戳（毫秒）

    /**
     * 从服务器拉取用户数据并同步到本地
     *
     * @return true 表示同步成功；false 表示同步失败
     */
    suspend fun pullUserDataFromServerForEmailSync(): Boolean {
        val deviceId = deviceInfoManager.getDeviceId()

        return syncRemoteDataToLocal(deviceId)
    }
    /**
     * UI 显示时轻量刷新用户状态：
     * 在频次限制允许时拉取一次 get_user_data，随后检查激活状态。
     */
    fun refreshUserStatusForUi() {
        // This scope is not tied to any caller, so the work is not cancelled with the UI.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val allowed = PersonalInfoNetworkGuard.tryAcquire(
                    "get_user_data_ui_refresh",
                    PersonalInfoNetworkGuard.Tier.APP_LAUNCH
                )
                if (allowed) {
                    val success = syncRemoteDataToLocal(deviceInfoManager.getDeviceId())
                    // The transfer is marked only when the sync reports success.
                    if (success) {
                        PersonalInfoNetworkGuard.markTransmitted(
                            context,
                            "get_user_data_ui_refresh"
                        )
                    }
                    LogUtils.d(TAG, "UI刷新 get_user_data ${if (success) "成功" else "失败（网络/服务器异常）"}")
                } else {
                    LogUtils.d(TAG, "UI刷新 get_user_data 受节流限制，跳过本次")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "UI刷新 get_user_data 异常", e)
            }
            // The activation check runs in its own try, so it still runs after throttling, sync
            // failure or a sync exception.
            try {
                checkActivationStatus()
            } catch (e: Exception) {
                LogUtils.e(TAG, "UI刷新 checkActivationStatus 异常", e)
            }
        }
    }
    
    /**
     * 从远程同步用户数据到本地
     * @param deviceId 设备ID
     * @return Boolean 同步是否成功
     */
    private suspend fun syncRemoteDataToLocal(
        deviceId: String
    ): Boolean {
        return try {
            withContext(Dispatchers.IO) {
                syncRemoteDataToLocalWork(deviceId)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从远程同步数据失败: ${e.message}", e)
            // Any exception from the sync is logged and turned into false instead of being
            // rethrown.
            false
        }
    }

    /**
     * 本地缺少 server_create_time_ms 时，异步触发一次轻量拉取以刷新注册时间
     */
    private fun refreshServerCreateTimeAsync() {
        val existing = try { getSharedPreferences().getLong(PREF_SERVER_CREATE_TIME_MS, 0L) } catch (e: Exception) { 0L }
        // A read failure counts as missing. Any positive stored value skips the request.
        if (existing > 0L) return // 已有值
        
        // 启动数据同步已完成时不再单独拉取
        if (PersonalInfoNetworkGuard.isLaunchDataSyncDone()) return
        
        // 启动协程前检查频次限制
        val canFire = PersonalInfoNetworkGuard.tryAcquire(
            "get_user_data_create_time",
            PersonalInfoNetworkGuard.Tier.APP_LAUNCH
        )
        // The throttle is taken before launching, so repeated calls within the limit never start
        // parallel requests.
        if (!canFire) return

        CoroutineScope(Dispatchers.IO).launch {
            /**
             * 支持多格式与纯数值(秒/毫秒)的createTime解析
             */
            fun parseMs(patterns: List<String>, s: String): Long? {
                if (s.isEmpty()) return null
                // An all-digit value of up to 10 digits is read as seconds, and anything longer as
                // milliseconds. For example, "1700000000" becomes 1700000000000, while a 13-digit
                // value is kept as it is.
                if (s.all { it.isDigit() }) { return try { val v = s.toLong(); if (s.length <= 10) v * 1000L else v } catch (_: Exception) { null } }
                for (p in patterns) {
                    try {
                        val sdf = SimpleDateFormat(p, Locale.getDefault())
                        val withZone = p.contains("XXX") || p.contains("'Z'")
                        // Patterns with an offset or a literal 'Z' are parsed as UTC. Patterns
                        // without a zone are parsed as Asia/Shanghai local time.
                        sdf.timeZone = TimeZone.getTimeZone(if (withZone) "UTC" else "Asia/Shanghai")
                        // parse(String) only needs a matching prefix, so pattern order decides
                        // which format wins.
                        val d = sdf.parse(s)
                        if (d != null) return d.time
                    } catch (_: Exception) {}
                }
                return null
            }

            try {
                val deviceId = deviceInfoManager.getDeviceId()
                val json = JSONObject().apply { put("deviceId", deviceId) }.toString()
                val conn = NetworkHelper.openConnectionPreferHttps(ApiConfig.API_GET_USER_DATA, 15000, 15000) { c ->
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }
                try {
                    // The body is encoded as UTF-8 to match the Content-Type header.
                    conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    if (code != 200) {
                        LogUtils.d(TAG, "轻量刷新createTime响应码: $code")
                        // This return still runs the finally block, so the connection is
                        // disconnected.
                        return@launch
                    }
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(resp)
                    if (obj.optBoolean("success", false)) {
                        val data = obj.optJSONObject("data")
                        // A missing data object or createTime gives an empty string, and nothing
                        // is stored.
                        val createRaw = data?.optString("createTime", "") ?: ""
                        if (createRaw.isNotEmpty()) {
                            val ms = try {
                                val patterns = listOf(
                                    "yyyy-MM-dd HH:mm:ss",
                                    "yyyy-MM-dd HH:mm:ss.SSS",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                                )
                                parseMs(patterns, createRaw)
                            } catch (e: Exception) { null }
                            // Only a positive parsed time is stored, and the transfer is marked
                            // only after it is saved.
                            if (ms != null && ms > 0) {
                                getSharedPreferences().edit().putLong(PREF_SERVER_CREATE_TIME_MS, ms).apply()
                                // 标记已传输
                                PersonalInfoNetworkGuard.markTransmitted(
                                    context,
                                    "get_user_data_create_time"
                                )
                                
                                LogUtils.d(TAG, "已轻量刷新 server_create_time_ms=$ms")
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "轻量刷新createTime失败: ${e.message}")
                } finally {
                    try { conn.disconnect() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "refreshServerCreateTimeAsync异常: ${e.message}")
            }
        }
    }

    private lateinit var deviceInfoManager: DeviceInfoManager
}
