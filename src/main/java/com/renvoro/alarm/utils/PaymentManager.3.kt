package com.renvoro.alarm.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 支付管理器
 * 管理软件的支付状态和试用期
 */
class PaymentManager private constructor(val context: Context) {

    private val TAG = "PaymentManager"
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    private val PREF_PAYMENT_AMOUNT = "payment_amount"
    private val PREF_ORDER_ID = "order_id"
    private val PREF_ACTIVE_STATUS = "active_status"
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    private val PREF_TRIAL_VERSION = "trial_version"

    // 设备信息管理器
    private var deviceInfoManager: DeviceInfoManager = DeviceInfoManager.getInstance(context)

    /**
     * 同步本地数据到远程服务器
     * 用于将本地收集的设备数据同步到远程服务器
     * @param force 是否强制同步（true=跳过同步间隔与上报限流检查）
     */
    fun syncLocalDataToRemote(force: Boolean = false) {
        val prefs = sharedPreferences

        // 检查上次同步时间，防止频繁同步
        val currentTime = System.currentTimeMillis()
        val lastSyncTime = prefs.getLong("last_sync_time", 0)
        val minSyncInterval = 1000L * 30 // 30秒最小同步间隔，防止频繁同步

        // force skips both the 30 s interval and the guard. Without it, a call within 30 000 ms of
        // the last recorded success returns before any work. If the clock is set back before
        // last_sync_time, the difference is negative and non-forced calls keep returning until the
        // clock passes that time plus 30 s.
        if (!force) {
            // 非强制同步，检查同步时间间隔是否足够以及上报限流
            if (currentTime - lastSyncTime < minSyncInterval) {
                LogUtils.d(TAG, "本地同步间隔未到，跳过远程上报")
                return
            }
            // The guard is asked before the coroutine starts. A refused request returns with
            // nothing sent and no state changed.
            if (!PersonalInfoNetworkGuard.tryAcquire("update_user_data", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
                return
            }
        }

        // 创建协程在后台线程中执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 获取本地存储的重要数据
                val deviceId = deviceInfoManager.deviceId
                val isPaid = isPaid()

                // 计算activeStatus（激活状态：0=未激活, 1=已激活, 2=试用中）
                val activeStatus = when {
                    isTemporaryActivated() -> 2 // 试用中
                    isPaid -> 1 // 已激活
                    else -> 0 // 未激活
                }

                val loginCount = getLoginCount()

                // 使用时长暂未统计，固定上报0
                val usageTimeSeconds = 0L

                // 构建请求数据
                val dataInfo = JSONObject().apply {
                    // 用户标识信息
                    put("deviceId", deviceId)
                    
                    // 支付信息
                    put("isPaid", isPaid)
                    put("activeStatus", activeStatus)
                    
                    // 应用使用数据
                    put("loginCount", loginCount)
                    put("auto_timer_count", getAutoTimerCount())
                    
                    val sharedPrefs = sharedPreferences
                    // Baselines read as 0 when never stored. trial_version is left out of the
                    // payload when absent rather than sent as null.
                    val baselineLoginCount = sharedPrefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                    val baselineAutoCount = sharedPrefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                    val trialVersion = sharedPrefs.getString(PREF_TRIAL_VERSION, null)
                    put("trial_baseline_login_count", baselineLoginCount)
                    put("trial_baseline_auto_count", baselineAutoCount)
                    if (trialVersion != null) put("trial_version", trialVersion)

                    put("usageTime", usageTimeSeconds)
                    
                    // 设备硬件信息
                    put("deviceModel", Build.MODEL)
                    put("deviceBrand", Build.BRAND)
                    put("osVersion", Build.VERSION.RELEASE)
                    put("androidId", deviceInfoManager.androidId)
                    
                    // 获取屏幕分辨率
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    // On any failure the resolution is sent as an empty string, not omitted.
                    val screenResolution = try {
                        // 使用新API获取分辨率(Android 11+)，向下兼容Android Q和更早版本
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val windowMetrics = windowManager.currentWindowMetrics
                            val bounds = windowMetrics.bounds
                            "${bounds.width()}x${bounds.height()}"
                        } else {
                            // 向下兼容Android Q及更早版本
                            @Suppress("DEPRECATION")
                            val display = windowManager.defaultDisplay
                            val metrics = DisplayMetrics()
                            display.getMetrics(metrics)
                            "${metrics.widthPixels}x${metrics.heightPixels}"
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "获取屏幕分辨率失败: ${e.message}")
                        ""
                    }
                    put("screenResolution", screenResolution)
                    
                    // 从SharedPreferences读取时间戳和订单信息
                    val firstInstallTime = prefs.getString(PREF_FIRST_INSTALL_TIME, "")
                    val orderId = prefs.getString(PREF_ORDER_ID, "")
                    val amount = prefs.getFloat(PREF_PAYMENT_AMOUNT, 0.0f)
                    
                    // 添加安装时间和订单信息
                    if (!firstInstallTime.isNullOrEmpty()) {
                        put("firstInstallTime", firstInstallTime)
                    }
                    if (!orderId.isNullOrEmpty()) {
                        put("orderId", orderId)
                    }
                    if (amount > 0.0f) {
                        put("amount", amount)
                    }
                    
                    // 应用版本
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        // versionName may be null. org.json's put with a null value removes the
                        // key, so appVersion is then absent.
                        put("appVersion", packageInfo.versionName)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "获取应用版本信息失败: ${e.message}")
                    }
                }

                // 更新本地存储以匹配同步的数据
                try {
                    // The locally stored status is updated before the upload, whatever the
                    // upload's outcome. Write errors are ignored.
                    sharedPreferences.edit().putInt(PREF_ACTIVE_STATUS, activeStatus).apply()
                } catch (e: Exception) {
                }

                LogUtils.d(
                    TAG,
                    "准备同步本地数据到服务器(详细): DeviceID=$deviceId, 是否付费=$isPaid, 激活状态=$activeStatus, 软件打开次数=$loginCount, 使用时长=${usageTimeSeconds}秒"
                )

                // 记录完整的同步数据，便于调试API问题
                LogUtils.d(TAG, "完整同步数据: $dataInfo")

                // 实现重试逻辑
                var retryCount = 0
                var success = false

                // Up to three attempts, run back to back with no delay. Any HTTP 200 ends the
                // loop, even when the body says "success" is false or is not valid JSON. Other
                // codes and exceptions each use up one attempt.
                while (retryCount < 3 && !success) {
                    try {
                        val uploadUrl = ApiConfig.API_UPDATE_USER_DATA
                        // initialUrl is only used in the log line below. The connection is opened
                        // from uploadUrl.
                        val initialUrl = NetworkHelper.ensureHttpsUrl(uploadUrl)
                        LogUtils.d(TAG, "同步请求URL: $uploadUrl")

                        // 创建HTTP连接，同步网络请求始终优先 HTTPS
                        val connection = NetworkHelper.openConnectionPreferHttps(
                            originalUrl = uploadUrl,
                            connectTimeout = 60000,
                            readTimeout = 60000,
                            configure = { conn ->
                                conn.requestMethod = "POST"
                                conn.doOutput = true
                                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            }
                        )
                        
                        LogUtils.d(TAG, "使用请求: $initialUrl (失败时回退 HTTP)")

                        try {
                            // 写入请求数据
                            connection.outputStream.apply {
                                // The body is serialized from the same dataInfo on every attempt,
                                // so retries resend values captured before the first try.
                                write(dataInfo.toString().toByteArray(Charsets.UTF_8))
                                flush()
                                close()
                            }

                            // 获取响应
                            val responseCode = connection.responseCode
                            LogUtils.d(TAG, "同步响应码: $responseCode")

                            // 处理重定向
                            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                                // 获取重定向URL
                                val redirectUrl = connection.getHeaderField("Location")
                                LogUtils.d(TAG, "检测到重定向，新URL: $redirectUrl")

                                // 没有重定向地址时按普通失败响应处理
                                if (redirectUrl != null) {
                                    connection.disconnect()

                                    // The same JSON is POSTed again to the redirect target,
                                    // including on 303.
                                    val upgradedRedirect = NetworkHelper.preferHttpsLocation(redirectUrl)
                                    // 创建新的HTTP连接到重定向URL
                                    val newConnection = NetworkHelper.openConnectionPreferHttps(
                                        originalUrl = upgradedRedirect,
                                        connectTimeout = 60000,
                                        readTimeout = 60000,
                                        configure = { conn ->
                                            conn.requestMethod = "POST"
                                            conn.doOutput = true
                                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                                        }
                                    )

                                    // 写入请求数据
                                    newConnection.outputStream.apply {
                                        write(dataInfo.toString().toByteArray(Charsets.UTF_8))
                                        flush()
                                        close()
                                    }

                                    // 获取重定向后的响应
                                    val newResponseCode = newConnection.responseCode
                                    LogUtils.d(TAG, "重定向后响应码: $newResponseCode")

                                    if (newResponseCode == HttpURLConnection.HTTP_OK) {
                                        // 读取响应内容
                                        val reader = BufferedReader(
                                            InputStreamReader(newConnection.inputStream)
                                        )
                                        val response = StringBuilder()
                                        var line: String?
                                        while (reader.readLine().also { line = it } != null) {
                                            response.append(line)
                                        }
                                        reader.close()

                                        // 记录响应信息
                                        LogUtils.d(TAG, "重定向后同步响应内容: $response")
                                        
                                        // 更新最后同步时间
                                        try {
                                            val responseJson = JSONObject(response.toString())
                                            val responseSuccess = responseJson.optBoolean("success", false)
                                            if (responseSuccess) {
                                                LogUtils.d(TAG, "数据同步成功")
                                                // This stores the time captured when sync was
                                                // requested, not when the reply arrived. It is
                                                // written only when the server reports success, so a
                                                // failed or rejected upload leaves the 30 s throttle
                                                // open for the next call.
                                                prefs.edit().putLong("last_sync_time", currentTime).apply()
                                                PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                            } else {
                                                val message = responseJson.optString("message", "未知错误")
                                                LogUtils.e(TAG, "数据同步失败: $message")
                                            }
                                        } catch (e: Exception) {
                                            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                        }

                                        success = true
                                    } else {
                                        LogUtils.e(
                                            TAG,
                                            "重定向后同步请求失败，HTTP响应码: $newResponseCode"
                                        )
                                        newConnection.disconnect()
                                        retryCount++
                                    }
                                    // This `continue` still runs the finally block, which
                                    // disconnects the original connection a second time. If
                                    // success was just set, the loop condition then ends the loop.
                                    continue
                                }
                            }

                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                // 读取响应内容
                                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                                val response = StringBuilder()
                                var line: String?
                                while (reader.readLine().also { line = it } != null) {
                                    response.append(line)
                                }
                                reader.close()

                                // 记录响应信息
                                LogUtils.d(TAG, "同步响应内容: $response")
                                
                                // 更新最后同步时间
                                try {
                                    val responseJson = JSONObject(response.toString())
                                    val responseSuccess = responseJson.optBoolean("success", false)
                                    if (responseSuccess) {
                                        LogUtils.d(TAG, "数据同步成功")
                                        // Same rule as the redirect branch: the interval and guard
                                        // are recorded only on a reply with "success": true. A
                                        // missing field counts as false.
                                        prefs.edit().putLong("last_sync_time", currentTime).apply()
                                        PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                    } else {
                                        val message = responseJson.optString("message", "未知错误")
                                        LogUtils.e(TAG, "数据同步失败: $message")
                                    }
                                } catch (e: Exception) {
                                    LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                }

                                success = true
                            } else {
                                // 记录错误流（如果有）
                                try {
                                    val errorStream = connection.errorStream
                                    if (errorStream != null) {
                                        val reader = BufferedReader(InputStreamReader(errorStream))
                                        val errorResponse = StringBuilder()
                                        var line: String?
                                        while (reader.readLine().also { line = it } != null) {
                                            errorResponse.append(line)
                                        }
                                        reader.close()
                                        LogUtils.e(TAG, "错误响应内容: $errorResponse")
                                    }
                                } catch (e: Exception) {
                                    LogUtils.e(TAG, "读取错误响应失败: ${e.message}", e)
                                }

                                LogUtils.e(TAG, "同步请求失败，HTTP响应码: $responseCode")
                                retryCount++
                            }
                        } catch (e: Exception) {
                            if (e is SocketTimeoutException) {
                                LogUtils.e(TAG, "数据同步超时，可能是网络问题或服务器响应时间过长", e)
                            } else {
                                LogUtils.e(TAG, "数据同步过程中发生异常: ${e.message}", e)
                            }

                            // 使用NetworkHelper解析并处理网络异常
                            if (NetworkHelper.handleNetworkException(e)) {
                                LogUtils.d(TAG, "已切换网络协议，准备重试请求")
                            }

                            retryCount++
                        } finally {
                            try {
                                connection.disconnect()
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "创建连接时发生异常: ${e.message}", e)

                        // 使用NetworkHelper解析并处理网络异常
                        val switched = NetworkHelper.handleNetworkException(e)
                        if (switched) {
                            LogUtils.d(TAG, "已切换网络协议，准备重试请求")
                        }

                        retryCount++
                    }
                }

                // retryCount reaches 3 only on failure, so this logs exactly when all attempts
                // were used up.
                if (!success && retryCount >= 3) {
                    LogUtils.e(TAG, "同步本地数据到远程失败，已重试${retryCount}次")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步本地数据到远程异常: ${e.message}", e)
            }
        }
    }

}
