package com.renvoro.alarm.utils

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PaymentManager(private val context: Context) {
    private val TAG: String

    // 缓存键
    private val PREF_PAYMENT_STATUS: String
    private val PREF_REAL_PAID_SERVER: String
    private val PREF_LOGIN_COUNT: String
    private val PREF_FIRST_INSTALL_TIME: String
    private val PREF_SERVER_CREATE_TIME_MS: String // 缓存服务端createTime（ms）
    private val PREF_PAYMENT_AMOUNT: String // 实际支付金额
    private val PREF_ORDER_ID: String
    private val PREF_AUTO_TIMER_COUNT: String
    private val PREF_ACTIVE_STATUS: String // 活跃状态
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT: String
    private val PREF_TRIAL_BASELINE_AUTO_COUNT: String
    private val PREF_HAS_SYNCED_FROM_REMOTE: String
    
    @Volatile
    private var autoTimerCount = 0
    
    // 解析并处理用户数据响应    
    private fun processUserDataResponse(connection: HttpURLConnection): Boolean {
        val response = StringBuilder()
        
        try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            LogUtils.d(TAG, "获取用户数据响应内容: $response")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取响应失败: ${e.message}", e)
            return false
        }
        
        return try {
            val responseJson = JSONObject(response.toString())
            val success = responseJson.optBoolean("success", false)
            
            if (success) {
                val data = responseJson.optJSONObject("data")
                if (data != null) {
                    // 有用户数据，保存到本地SharedPreferences
                    val hasServerData = data.has("loginCount") || data.has("autoTimerCount") || data.has("usageTime")
                    LogUtils.d(TAG, "服务器是否有数据: $hasServerData")
                    
                    val existingLoginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
                    // 如果服务端返回的次数小于本地，则需要回推本地到服务器
                    var needPushToServerIn = false
                    
                    val prefs = getSharedPreferences().edit()
                    
                    // 同步付费状态
                    val isPaidField = data.optBoolean("isPaid", false)
                    val hasOrderId = data.has("orderId")
                    val orderIdValue = if (hasOrderId) data.optString("orderId", "") else ""
                    val orderIdExists = orderIdValue != null && orderIdValue.isNotBlank()
                    val finalIsPaid = isPaidField || orderIdExists
                    prefs.putBoolean(PREF_PAYMENT_STATUS, finalIsPaid)
                    prefs.putBoolean(PREF_REAL_PAID_SERVER, finalIsPaid)
                    // 未付费时确保所有付费相关状态都被清空
                    if (!finalIsPaid) {
                        applyUnpaidStateToEditor(prefs)
                    }

                    // 同步 activeStatus
                    val remoteActiveStatus = try { data.optInt("activeStatus", -1) } catch (_: Exception) { -1 }
                    val finalActiveStatus = if (remoteActiveStatus in 0..2) remoteActiveStatus else getActiveStatus()
                    prefs.putInt(PREF_ACTIVE_STATUS, finalActiveStatus)

                    // 同步 email -> email_registration
                    try {
                        val remoteEmail = data.optString("email", "").trim()
                        val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                        val emailEditor = emailPrefs.edit()
                        if (remoteEmail.isNotEmpty() && !remoteEmail.equals("null", true)) {
                            emailEditor.putBoolean("email_registered", true)
                            emailEditor.putString("registered_email", remoteEmail)
                        } else {
                            emailEditor.putBoolean("email_registered", false)
                            emailEditor.remove("registered_email")
                        }
                        emailEditor.apply()
                        LogUtils.d(TAG, "已从服务器同步邮箱: ${if (remoteEmail.isNotEmpty()) remoteEmail else "(未绑定)"}")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "同步邮箱到本地时异常: ${e.message}", e)
                    }
                    
                    // 同步loginCount（软件打开次数）：服务端小于本地则采用本地并需回推
                    val remoteLoginCount = data.optInt("loginCount", 0)
                    val finalLoginCount = when {
                        remoteLoginCount < existingLoginCount -> existingLoginCount
                        remoteLoginCount <= 0 && existingLoginCount <= 0 -> 1
                        else -> remoteLoginCount
                    }
                    prefs.putInt(PREF_LOGIN_COUNT, finalLoginCount)
                    if (remoteLoginCount < existingLoginCount) needPushToServerIn = true
                    LogUtils.d(TAG, "软件打开次数同步: 远程=$remoteLoginCount, 本地=$existingLoginCount, 采用=$finalLoginCount, needPush=$needPushToServerIn")
                    
                    // 同步autoTimerCount（闹钟响铃次数）：若本地大于远程，设置同步标记以触发回推
                    val remoteAutoCount = try { data.optInt("autoTimerCount", 0) } catch (_: Exception) { 0 }
                    val existingAutoCount = getAutoTimerCount()
                    val finalAutoCount = if (remoteAutoCount < existingAutoCount) {
                        needPushToServerIn = true
                        existingAutoCount
                    } else {
                        remoteAutoCount
                    }
                    getSharedPreferences().edit().putInt(PREF_AUTO_TIMER_COUNT, finalAutoCount).apply()
                    autoTimerCount = finalAutoCount
                    LogUtils.d(TAG, "闹钟响铃次数同步: 远程=$remoteAutoCount, 本地=$existingAutoCount, 采用=$finalAutoCount, needPush=$needPushToServerIn")

                    // 同步试用基准值
                    needPushToServerIn = syncTrialBaselineFromRemoteData(
                        data,
                        prefs,
                        finalLoginCount,
                        finalAutoCount,
                        needPushToServerIn
                    )

                    // 同步 firstInstallTime：仅当服务端早于本地时，才用服务端覆盖本地（取最早）
                    val remoteFirstInstallStr = data.optString("firstInstallTime", "")
                    val remoteCreateTimeRaw = data.optString("createTime", "")
                    try {
                        val patterns = listOf(
                            "yyyy-MM-dd HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss.SSS",
                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ssXXX",
                            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                        )
                        fun parseMs(s: String): Long? {
                            if (s.isEmpty()) return null
                            // 纯数字时间戳（秒或毫秒）
                            if (s.all { it.isDigit() }) {
                                return try { val v = s.toLong(); if (s.length <= 10) v * 1000L else v } catch (_: Exception) { null }
                            }
                            for (p in patterns) {
                                try {
                                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                                    sdf.timeZone = if (p.contains("XXX") || p.contains("'Z'")) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone("Asia/Shanghai")
                                    val d = sdf.parse(s)
                                    if (d != null) return d.time
                                } catch (_: Exception) {}
                            }
                            return null
                        }
                        val sp = getSharedPreferences()
                        val localStr = sp.getString(PREF_FIRST_INSTALL_TIME, null)
                        val localParsedMs = localStr?.let { parseMs(it) }
                        val systemMs: Long? = try {
                            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                        } catch (_: Exception) { null }
                        // 取最早的基准值
                        val currentBaselineMs = listOfNotNull(localParsedMs, systemMs).minOrNull()
                        val remoteMs = parseMs(remoteFirstInstallStr)
                        val remoteCreateMs = parseMs(remoteCreateTimeRaw)
                        // 本地无值或『远程更早』→ 更新本地为远程值
                        if (remoteMs != null && (currentBaselineMs == null || remoteMs < currentBaselineMs)) {
                            prefs.putString(PREF_FIRST_INSTALL_TIME, remoteFirstInstallStr)
                        }
                        // 缓存服务端 createTime
                        if (remoteCreateMs != null && remoteCreateMs > 0L) {
                            prefs.putLong(PREF_SERVER_CREATE_TIME_MS, remoteCreateMs)
                        }
                    } catch (_: Exception) {}
                    
                    // 同步订单ID
                    val orderId = data.optString("orderId", "").trim()
                    if (orderId.isNotEmpty() && orderId != "无") {
                        prefs.putString(PREF_ORDER_ID, orderId)
                        prefs.putString("cached_order_id", orderId)
                    } else if (!finalIsPaid) {
                        // 未付费时清理订单相关缓存，避免残留
                        prefs.remove(PREF_ORDER_ID)
                        prefs.remove("cached_order_id")
                        // 备用键也清空
                        prefs.remove("order_id")
                    }
                    
                    // 同步支付金额
                    val amount = data.optDouble("amount", 0.0)
                    if (amount > 0) {
                        prefs.putFloat(PREF_PAYMENT_AMOUNT, amount.toFloat())
                    }
                    
                    prefs.apply()
                    
                    // 远程同步到本地完成后，广播一次
                    try {
                        broadcastSyncUserStatus(reason = "remote_sync_complete", forceRefresh = true)
                    } catch (_: Exception) {}

                    if (needPushToServerIn) {
                        LogUtils.d(TAG, "本地数据大于服务器，触发同步回推服务器以覆盖较小值")
                        try { syncLocalDataToRemote() } catch (_: Exception) {}
                    }

                    // 检查loginCount变化
                    val loginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
                    LogUtils.d(TAG, "远程数据同步到本地成功: 软件打开次数=$loginCount, 是否付费=$finalIsPaid")
                    
                    return true
                } else {
                    LogUtils.d(TAG, "从服务器同步数据成功，但无用户数据")
                    return false
                }
            } else {
                val errorMessage = responseJson.optString("message", "未知错误")
                if (errorMessage.contains("设备不存在")) {
                    LogUtils.d(TAG, "服务器无此设备，视为首次使用：跳过再次拉取，并标记已处理首启同步")
                    // 标记已处理过首次远程同步
                    try { getSharedPreferences().edit().putBoolean(PREF_HAS_SYNCED_FROM_REMOTE, true).apply() } catch (_: Exception) {}
                    return false
                } else {
                    LogUtils.e(TAG, "获取用户数据失败: $errorMessage")
                    return false
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
            false
        }
    }

    // 判断免费试用是否已满（启动次数或响铃次数达到限额）
    // - 基于相对试用基准值的次数进行判定
    fun isTrialEnded(): Boolean {
        if (isPaid()) return false
        val loginCount = getLoginCount()
        val autoCount = getAutoTimerCount()
        val prefs = getSharedPreferences()
        val baselineLogin = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
        val baselineAuto = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
        val relLoginCount = loginCount - baselineLogin
        val relAutoCount = autoCount - baselineAuto
        val loginLimit = getTrialLoginLimit()
        val autoLimit = getTrialAutoLimit()
        val result = (relLoginCount >= loginLimit || relAutoCount >= autoLimit)
        LogUtils.d(TAG, "免费试用检查: 登录=$loginCount(基准=$baselineLogin,相对=$relLoginCount,限=$loginLimit), 响铃=$autoCount(基准=$baselineAuto,相对=$relAutoCount,限=$autoLimit), 结束=$result")
        return result
    }
}
