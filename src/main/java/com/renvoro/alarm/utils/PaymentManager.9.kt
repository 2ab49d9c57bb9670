package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import com.renvoro.alarm.service.UnifiedAlarmService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class PaymentManager private constructor(private val context: Context) {
    private val TAG = "PaymentManager"
    private val PREF_ORDER_ID = "last_order_id"
    private val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"
    private var deviceInfoManager = DeviceInfoManager.getInstance(context)
    companion object {
        /** 同进程内只做一次冷启动激活校验 */
        private val coldStartActivationVerified = AtomicBoolean(false)
    }

    /**
     * 激活后更新闹钟服务配置
     */
    private fun updateAlarmServiceAfterActivation() {
        try {
            LogUtils.d(TAG, "用户已激活，立即更新闹钟服务配置")
            
            // 发送Intent通知闹钟服务重新计算下一次响铃
            sendRecalculateIntent()
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新闹钟服务配置失败: ${e.message}", e)
            // A second send is attempted if the log call or the first send throws;
            // sendRecalculateIntent catches its own exceptions, so nothing escapes this method.
            sendRecalculateIntent()
        }
    }

    /**
     * 发送重新计算Intent给闹钟服务
     */
    private fun sendRecalculateIntent() {
        try {
            val intent = Intent(context, UnifiedAlarmService::class.java).apply {
                action = "ACTION_REFRESH_NEXT_RING"
            }
            
            // From API 26, a background startService can throw IllegalStateException.
            // startForegroundService avoids that, but the started service must then call
            // startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            
            LogUtils.d(TAG, "已发送重新计算Intent给闹钟服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送重新计算Intent失败: ${e.message}", e)
        }
    }
    /**
     * 记录支付到服务器
     */
    fun recordPaymentToServer(orderId: String, amount: Float, payWay: String? = null) {
        // 异步发送支付记录到服务器
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 构建支付记录数据
                val paymentData = JSONObject()
                val deviceId = deviceInfoManager.getDeviceId()
                // 获取当前时间作为支付时间（使用系统默认时区）
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // Local wall-clock time with no zone offset; the same string is both stored and
                // sent.
                val paidTime = dateFormat.format(Date())
                val loginCount = getLoginCount()
                val usageDuration = 0L
                
                // 获取应用版本信息
                val appVersion = try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    // versionName can be null; JSONObject.put with a null value removes the key,
                    // so appVersion is then left out of the body.
                    packageInfo.versionName
                } catch (e: Exception) {
                    "unknown"
                }
                
                paymentData.put("deviceId", deviceId)
                paymentData.put("paidTime", paidTime)
                paymentData.put("amount", amount)
                paymentData.put("orderId", orderId)
                paymentData.put("loginCount", loginCount)
                paymentData.put("usageDuration", usageDuration)
                paymentData.put("appVersion", appVersion)
                // 添加支付方式
                if (payWay != null) {
                    paymentData.put("payWay", payWay)
                }
                
                LogUtils.d(TAG, "记录支付到服务器: 设备ID=$deviceId, 订单ID=$orderId, 金额=$amount, 支付时间=$paidTime, 应用版本=$appVersion${if (payWay != null) ", 支付方式=$payWay" else ""}")
                
                // 总是立即保存支付信息到本地，即使服务器验证失败也不丢失
                try {
                    // Only the most recent payment is kept; each call overwrites all three keys.
                    // apply() writes asynchronously, and a failure here is logged while the upload
                    // still proceeds.
                    sharedPreferences.edit().apply {
                        putString(PREF_LAST_PAYMENT_TIME, paidTime)
                        putString(PREF_ORDER_ID, orderId)
                        putFloat(PREF_LAST_PAYMENT_AMOUNT, amount)
                        apply()
                    }
                    LogUtils.d(TAG, "已立即保存支付信息到本地: 时间=$paidTime, 订单号=$orderId, 金额=$amount")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "保存支付信息到本地失败: ${e.message}", e)
                }
                
                var apiUrl = ApiConfig.API_PAYMENT_RECORD
                LogUtils.d(TAG, "支付记录请求URL: $apiUrl")
                
                var connection = NetworkHelper.openConnectionPreferHttps(apiUrl, 30000, 30000) {
                    it.requestMethod = "POST"
                    it.setRequestProperty("Content-Type", "application/json")
                    it.doOutput = true
                    it.instanceFollowRedirects = false
                }
                
                // 注意：POST请求不跟随重定向
                // 这里我们手动处理重定向，如果返回3xx，使用新URL重新发起POST
                
                // 发送请求
                val outputStream = connection.outputStream
                outputStream.write(paymentData.toString().toByteArray(Charsets.UTF_8))
                outputStream.flush()
                outputStream.close()
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "支付记录响应码: $responseCode")
                
                // 如果返回重定向，使用新URL重新发起POST请求
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    val redirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，新URL: $redirectUrl")
                    // With no Location header, control falls through to the HTTP_OK check, which
                    // fails and logs the status code.
                    if (redirectUrl != null) {
                        connection.disconnect()
                        // 优先使用HTTPS的重定向地址
                        val upgradedUrl = NetworkHelper.preferHttpsLocation(redirectUrl)
                        // 使用新URL重新发起POST请求
                        connection = NetworkHelper.openConnectionPreferHttps(upgradedUrl, 30000, 30000) {
                            it.requestMethod = "POST"
                            it.setRequestProperty("Content-Type", "application/json")
                            it.doOutput = true
                            it.instanceFollowRedirects = false
                        }
                        // A new connection needs its own body; the first stream is already closed,
                        // so the same JSON is written again.
                        val newOutputStream = connection.outputStream
                        newOutputStream.write(paymentData.toString().toByteArray(Charsets.UTF_8))
                        newOutputStream.flush()
                        newOutputStream.close()
                        val newResponseCode = connection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        if (newResponseCode == HttpURLConnection.HTTP_OK) {
                            // Lines are joined without separators, which still leaves a JSON body
                            // parseable.
                            val reader = BufferedReader(InputStreamReader(connection.inputStream))
                            val response = StringBuilder()
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                response.append(line)
                            }
                            reader.close()
                            
                            LogUtils.d(TAG, "重定向后支付记录响应内容: $response")
                            try {
                                val jsonResponse = JSONObject(response.toString())
                                // Only the exact value "success" counts; a missing status becomes
                                // "" and takes the failure path.
                                val status = jsonResponse.optString("status", "")
                                if (status == "success") {
                                    LogUtils.d(TAG, "支付记录成功保存到服务器")
                                } else {
                                    val message = jsonResponse.optString("message", "未知错误")
                                    LogUtils.e(TAG, "支付记录保存失败: $message")
                                }
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                            }
                        } else {
                            LogUtils.e(TAG, "重定向后支付记录请求失败，HTTP响应码: $newResponseCode")
                        }
                        connection.disconnect()
                        // Leaving here skips the disconnect at the end, so this branch disconnects
                        // on its own first.
                        return@launch
                    }
                }
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    
                    LogUtils.d(TAG, "支付记录响应内容: $response")
                    
                    // 解析响应
                    try {
                        val jsonResponse = JSONObject(response.toString())
                        val status = jsonResponse.optString("status", "")
                        if (status == "success") {
                            LogUtils.d(TAG, "支付记录成功保存到服务器")
                        } else {
                            val message = jsonResponse.optString("message", "未知错误")
                            LogUtils.e(TAG, "支付记录保存失败: $message")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                    }
                } else {
                    LogUtils.e(TAG, "支付记录请求失败，HTTP响应码: $responseCode")
                }
                
                connection.disconnect()
            } catch (e: Exception) {
                // Network and I/O errors are only logged and never retried; the locally saved
                // payment stays as the record.
                LogUtils.e(TAG, "记录支付到服务器发生错误: ${e.message}", e)
            }
        }
    }
    /** 冷启动时，本进程内只向服务端校验一次激活状态。 */
    fun verifyActivationOnColdStart() {
        // The flag flips before the check runs, so a failed or pending check is still never
        // repeated in this process; being in the companion object, it is shared by every instance.
        if (!coldStartActivationVerified.compareAndSet(false, true)) {
            LogUtils.d(TAG, "本进程已做过冷启动激活校验，跳过重复请求")
            return
        }
        LogUtils.d(TAG, "冷启动立即校验服务端激活状态")
        checkActivationStatus(force = true)
    }
}
