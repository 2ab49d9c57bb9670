package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * This class keeps the paid/activation state in shared preferences in step with server responses
 * and announces changes through package-scoped broadcasts.
 */
class PaymentManager(private val context: Context) {
    private val TAG: String
    private val PREF_PAYMENT_STATUS: String
    private val PREF_REAL_PAID_SERVER: String
    // 订单信息持久化
    private val PREF_ORDER_ID: String
    private val PREF_LAST_PAYMENT_AMOUNT: String
    private val PREF_LAST_PAYMENT_TIME: String
    private val PREF_ACTIVE_STATUS: String
    private val PREF_HAS_SYNCED_FROM_REMOTE: String
    
    private var deviceInfoManager = DeviceInfoManager(context)

    /**
     * 判断是否已缓存的邮箱需要在本次进程中从服务器刷新。
     * 每个进程只触发一次。
     */
    fun syncEmailOnColdStart() {
        // 每进程只允许跑一次
        if (!coldStartEmailSynced.compareAndSet(false, true)) {
            LogUtils.d(TAG, "本进程已做过冷启动邮箱刷新，跳过重复请求")
            return
        }
        
        // 仅在完成过一次远程同步后才触发
        val hasSynced = sharedPreferences.getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
        // The once-per-process flag is already set, so returning here also blocks every later call
        // in this process, even after a remote sync finishes.
        if (!hasSynced) {
            // 首次启动时邮箱会由 recordAppLaunch 拉取
            LogUtils.d(TAG, "尚未完成过远程同步（首次启动），邮箱由 recordAppLaunch 拉取，跳过")
            return
        }

        // 检查网络节流，避免频繁请求
        if (!PersonalInfoNetworkGuard.tryAcquire("get_user_data_email_coldstart", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "冷启动邮箱刷新受节流限制，跳过本次")
            return
        }

        // Both the once-per-process flag and the throttle slot are already used up here, so a
        // failed or throwing pull is not retried in this process.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 从服务器拉取用户数据以刷新邮箱
                val ok = pullUserDataFromServerForEmailSync()
                LogUtils.d(TAG, "冷启动邮箱刷新" + (if (ok) "成功" else "失败（网络/服务器异常）"))
            } catch (e: Exception) {
                LogUtils.e(TAG, "冷启动邮箱刷新异常", e)
            }
        }
    }
    
    /**
     * 检查设备激活状态，默认遵守网络节流
     *
     * @param force 是否绕过节流强制请求；默认 false。
     */
    fun checkActivationStatus(force: Boolean = false) {
        // 检查网络节流；force=true 时跳过节流
        if (!force && !PersonalInfoNetworkGuard.tryAcquire("check_payment", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "激活状态检查被节流，跳过")
            return
        }

        // 获取设备ID
        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "检查设备激活状态: $deviceId")
        
        CoroutineScope(Dispatchers.IO).launch {
        }
    }
    
    /**
     * 处理激活状态检查响应
     */
    private fun processActivationResponse(connection: HttpURLConnection) {
        // The outer catch covers reading the stream, and the inner one covers parsing and state
        // updates.
        try {
            // 读取响应
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            val responseData = response.toString()
            LogUtils.d(TAG, "激活状态检查响应: $responseData")
            
            // 解析响应数据
            try {
                val jsonObject = JSONObject(responseData)
                // A missing or non-numeric "code" becomes 500, which never matches 200, 400 or
                // 404.
                val code = jsonObject.optInt("code", 500)
                
                // 检查data字段是否存在
                if (!jsonObject.has("data") || jsonObject.isNull("data")) {
                    // 处理无data字段的响应
                    if (code == 400) {
                        val message = jsonObject.optString("message", "")
                        if (message.contains("订单ID不能为空")) {
                            LogUtils.d(TAG, "收到'订单ID不能为空'错误，这表示服务器未正确处理deviceId查询")
                            // debug.get_data 中带有请求的deviceId
                            val debugObj = jsonObject.optJSONObject("debug")
                            if (debugObj != null) {
                                val getData = debugObj.optJSONObject("get_data")
                                // Local paid state is cleared only when debug.get_data echoes a
                                // deviceId. Any other 400 with this message leaves local state
                                // untouched.
                                if (getData != null && getData.has("deviceId")) {
                                    LogUtils.d(TAG, "设备ID在请求中存在，但服务器返回错误，表明设备未激活")
                                    
                                    // 更新本地激活状态
                                    val wasPayed = isPaid()
                                    val newStatus = false
                                
                                    // 如果状态发生变化，通知UI更新
                                    if (newStatus != wasPayed) {
                                        LogUtils.d(TAG, "更新本地激活状态: $wasPayed -> $newStatus")
                                        
                                        // 更新状态
                                        sharedPreferences.edit()
                                            .putBoolean(PREF_PAYMENT_STATUS, newStatus)
                                            .putBoolean(PREF_REAL_PAID_SERVER, newStatus)
                                            .apply()
                                        
                                        // 通知UI更新
                                        broadcastPaymentStatusChanged(newStatus)
                                    }
                                    
                                    // 清除真实付款标志
                                    sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, false).apply()
                                }
                            }
                        } else {
                            LogUtils.e(TAG, "激活状态检查失败: $message")
                        }
                    } else {
                        LogUtils.e(TAG, "激活状态检查失败: ${jsonObject.optString("message", "未知错误")}")
                    }
                    broadcastSyncUserStatus("activation_check_complete", true)
                    return
                }
                
                // 标准处理有data字段的响应
                val data = jsonObject.optJSONObject("data")
                
                // If "data" is present but not a JSON object, optJSONObject returns null. A 200
                // response then falls to the final else and is logged as an unknown code.
                if (code == 200 && data != null) {
                    // 获取激活状态
                    val status = data.optString("status", "")
                    
                    when (status) {
                        "ACTIVATED" -> {
                            // 设备已激活 - 使用动态判断逻辑
                            val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                            var isPaid = true // 服务器返回ACTIVATED表示已激活
                            if (!isPaymentRequired) {
                                // 全员免费模式，强制覆盖付费状态
                                isPaid = true
                            }
                            val reallyPaid = true // 真付走的是服务器返回ACTIVATED路径（非全员免费覆写）
                            val prevPaid = isPaid()
                            LogUtils.d(TAG, "服务器返回的激活状态: $status, 全员免费: ${!isPaymentRequired}, 真正付费: $reallyPaid, 当前激活: $isPaid")
                            // 服务器返回ACTIVATED时记录真实付款标志
                            sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, reallyPaid).apply()

                            if (isPaid != prevPaid) {
                                LogUtils.d(TAG, "更新本地激活状态: $prevPaid -> $isPaid")
                                sharedPreferences.edit()
                                    .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                                    .putBoolean(PREF_REAL_PAID_SERVER, reallyPaid)
                                    .apply()
                                broadcastPaymentStatusChanged(isPaid)
                            }
                            
                            // 获取真实的支付信息
                            val paymentTime = data.optString("paid_time", "")
                            val orderId = data.optString("order_id", "")
                            val payWay = data.optString("pay_way", "")
                            val activationMethod = data.optString("activation_method", "")
                            val activationSource = data.optString("activation_source", "payment_info")
                            
                            LogUtils.d(TAG, "保存支付信息: 支付时间=$paymentTime, 订单号=$orderId, 方式=$payWay")
                            
                            // 保存支付信息到本地缓存
                            val editor = sharedPreferences.edit()
                            
                            // 只在有数据时才保存支付相关字段
                            if (paymentTime.isNotEmpty() && paymentTime != "未知") {
                                editor.putString(PREF_LAST_PAYMENT_TIME, paymentTime)
                                editor.putString("cached_payment_time", paymentTime)
                            }
                            if (orderId.isNotEmpty() && orderId != "无") {
                                editor.putString(PREF_ORDER_ID, orderId)
                                editor.putString("cached_order_id", orderId)
                            }
                            // The amount is always overwritten. A response without payment_amount
                            // stores 0.
                            editor.putFloat(PREF_LAST_PAYMENT_AMOUNT, data.optDouble("payment_amount", 0.0).toFloat())
                            if (payWay.isNotEmpty()) editor.putString("cached_pay_way", payWay)
                            if (activationMethod.isNotEmpty()) editor.putString("activation_method", activationMethod)
                            // This is always written. When the server omits it, "payment_info"
                            // replaces whatever was stored.
                            editor.putString("activation_source", activationSource)
                            
                            editor.apply()
                            
                            // 保存本地生成的激活状态码
                            try {
                                // If reading activeStatus throws, the stored active-status code
                                // stays unchanged.
                                val localStatus = activeStatus
                                sharedPreferences.edit().putInt(PREF_ACTIVE_STATUS, localStatus).apply()
                            } catch (e: Exception) {
                                // 忽略错误
                            }
                        }
                        "NOT_ACTIVATED" -> {
                            // 以服务器为准，清除本地残留的激活/付费数据
                            LogUtils.d(TAG, "设备未激活: ${data.optString("message")}，以服务器数据为准重置本地状态")
                            clearLocalActivationFromServer(notifyUi = true)
                        }
                        "ERROR" -> {
                            // 错误状态 - 不要改变本地激活状态
                            LogUtils.e(TAG, "激活状态检查错误: ${data.optString("message")}")
                        }
                        else -> {
                            LogUtils.w(TAG, "未知激活状态: $status")
                        }
                    }
                } else if (code == 404) {
                    // 找不到设备记录
                    LogUtils.d(TAG, "设备未激活: 在payment_info表中未找到记录")
                    // 服务器确认无此记录：清除本地残留的激活/付费数据
                    clearLocalActivationFromServer(notifyUi = true)
                } else {
                    // 其他错误码
                    LogUtils.e(TAG, "激活状态检查返回未知状态码: $code")
                }
                
                // This is reached for every code in the data branch. A JSON parse failure skips
                // it, so no completion broadcast is sent then.
                broadcastSyncUserStatus("activation_check_complete", true)
            } catch (e: Exception) {
                LogUtils.e(TAG, "解析激活状态响应JSON失败: ${e.message}", e)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理激活状态响应时发生错误: ${e.message}", e)
        }
    }
    
    /**
     * 发送支付状态变更广播
     */
    private fun broadcastPaymentStatusChanged(isPaid: Boolean) {
        try {
            val intent = Intent("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED")
            intent.putExtra("isPaid", isPaid)
            // Setting the package limits delivery to receivers inside this app.
            intent.setPackage(context.packageName)
            
            // 添加全员免费状态信息
            try {
                // If the lookup throws, the extra is left out entirely. Receivers must handle
                // "paymentRequired" being absent.
                val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                intent.putExtra("paymentRequired", isPaymentRequired)
            } catch (e: Exception) {
                // 忽略错误，继续执行
            }
            
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送支付状态变更广播: isPaid=$isPaid")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送支付状态变更广播失败: ${e.message}")
        }
    }
    
    /**
     * 统一广播：同步用户状态
     * reason: 触发原因
     * forceRefresh: 是否强制刷新
     */
    private fun broadcastSyncUserStatus(reason: String = "general_sync", forceRefresh: Boolean = true) {
        try {
            val intent = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
            // 包定向广播
            intent.setPackage(context.packageName)
            
            // 添加全员免费状态信息
            try {
                // As in broadcastPaymentStatusChanged, a failed lookup sends the broadcast without
                // "paymentRequired".
                val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                intent.putExtra("paymentRequired", isPaymentRequired)
            } catch (e: Exception) {
                // 忽略错误，继续执行
            }
            
            intent.putExtra("reason", reason)
            intent.putExtra("force_refresh", forceRefresh)
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送同步用户状态广播: reason=$reason, forceRefresh=$forceRefresh")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送同步用户状态广播失败: ${e.message}")
        }
    }

    companion object {
        // 每个进程只做一次冷启动邮箱刷新
        private val coldStartEmailSynced = AtomicBoolean(false)
    }

}
