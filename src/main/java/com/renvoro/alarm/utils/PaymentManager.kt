package com.renvoro.alarm.utils

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.delay

class PaymentManager(private val context: Context) {

    private val TAG = "PaymentManager"

    /**
     * 检查设备激活状态，失败时最多重试3次；支持一次 301/302/303 重定向
     */
    private suspend fun checkActivationStatus(deviceId: String) {
        var retryCount = 0
        var requestSuccess = false
        // Each pass is one attempt and every path adds one to retryCount, so at most three
        // requests are made. A 200 response breaks out at once.
        while (retryCount < 3 && !requestSuccess) {
            try {
                val apiUrl = ApiConfig.API_CHECK_PAYMENT + "?deviceId=$deviceId"
                LogUtils.d(TAG, "激活状态检查URL: $apiUrl (协议: ${ApiConfig.getCurrentProtocol()})")
                val connection = NetworkHelper.openConnectionPreferHttps(apiUrl, 15000, 15000) { requestMethod = "GET" }
                try {
                    val responseCode = connection.responseCode
                    LogUtils.d(TAG, "激活状态检查响应码: $responseCode")
                    // Only one redirect hop is followed. If the redirected request is not 200, the
                    // next attempt starts again from the original URL. A 3xx with no Location
                    // header reaches the 200 check below and counts as a failure.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        val newUrl = connection.getHeaderField("Location")
                        LogUtils.d(TAG, "检测到重定向，新URL: $newUrl")
                        if (newUrl != null) {
                            // The first connection is closed before the redirect is opened. The
                            // finally block closes it again, and any error from that is caught.
                            connection.disconnect()
                            val httpsUrl = NetworkHelper.preferHttpsLocation(newUrl)
                            val redirectConnection = NetworkHelper.openConnectionPreferHttps(httpsUrl, 15000, 15000) { requestMethod = "GET" }
                            val redirectResponseCode = redirectConnection.responseCode
                            LogUtils.d(TAG, "重定向后响应码: $redirectResponseCode")
                            if (redirectResponseCode == HttpURLConnection.HTTP_OK) {
                                processActivationResponse(redirectConnection)
                                NetworkHelper.resetFailureCount()
                                PersonalInfoNetworkGuard.markTransmitted(context, "check_payment")
                                requestSuccess = true
                                break
                            }
                            LogUtils.e(TAG, "重定向后激活状态检查失败，HTTP响应码: $redirectResponseCode")
                            redirectConnection.disconnect()
                            // continue skips the increment at the end of the outer try, so this
                            // attempt is counted only once.
                            retryCount++
                            continue
                        }
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        processActivationResponse(connection)
                        NetworkHelper.resetFailureCount()
                        PersonalInfoNetworkGuard.markTransmitted(context, "check_payment")
                        requestSuccess = true
                        break
                    }
                    LogUtils.e(TAG, "激活状态检查失败，HTTP响应码: $responseCode")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "激活状态检查过程中发生异常: ${e.message}", e)
                    // Whether or not the protocol was switched, this attempt is still counted
                    // once, either here or after finally.
                    if (NetworkHelper.handleNetworkException(e)) {
                        LogUtils.d(TAG, "已切换网络协议，准备重试激活状态检查")
                        retryCount++
                        continue
                    }
                } finally {
                    try {
                        connection.disconnect()
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
                    }
                }
                retryCount++
            } catch (e: Exception) {
                // This also catches failures to open the connection, which happen before the inner
                // try.
                LogUtils.e(TAG, "创建连接时发生异常: ${e.message}", e)
                if (NetworkHelper.handleNetworkException(e)) {
                    LogUtils.d(TAG, "已切换网络协议，准备重试激活状态检查")
                    retryCount++
                    continue
                }
                retryCount++
            }
        }
        if (!requestSuccess && retryCount >= 3) {
            LogUtils.e(TAG, "检查设备激活状态失败，已重试${retryCount}次")
        }
    }

    /**
     * 闹钟响铃后延迟一段时间，再上报本地数据并检查应用更新
     */
    suspend fun incrementAutoTimerCount(delayMillis: Long) {
        try {
            delay(delayMillis)
        } catch (e: Exception) {
            LogUtils.e(TAG, "闹钟响铃延迟上报失败", e)
            return
        }

        // 1) 将本地数据同步到云端
        try {
            // If syncing throws, the update check is skipped.
            syncLocalDataToRemote()
        } catch (e: Exception) {
            LogUtils.e(TAG, "闹钟响铃延迟上报失败", e)
            return
        }

        // 2) 检查应用更新，失败时忽略
        try {
            // Update check errors and its callback result are ignored.
            AppUpdateChecker.checkNow(context.applicationContext, true) { _ -> }
        } catch (e: Exception) {
            return
        }
    }

}
