package com.renvoro.alarm.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URLEncoder
import org.json.JSONObject

class PaymentManager {

    private val context: Context
    private val TAG: String
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT: String
    private val PREF_TRIAL_BASELINE_AUTO_COUNT: String
    private val PREF_TRIAL_VERSION: String
    private val PREF_TRIAL_BASELINE_SYNCED: String
    private val FREE_TRIAL_LOGIN_COUNT: Int
    private val RESET_TRIAL_LOGIN_COUNT: Int

    @Throws(UnsupportedEncodingException::class)
    fun getPaymentInfoByEmail(email: String): PaymentInfo? {
        val encodedEmail = URLEncoder.encode(email, "UTF-8")
        val url = ApiConfig.API_CHECK_PAYMENT + "?email=$encodedEmail"
        return queryPaymentInfo(url) { status -> status == "paid" }
    }

    private fun queryPaymentInfo(apiUrl: String, deviceStatusOk: (String) -> Boolean): PaymentInfo? {
        return try {
            val connection = NetworkHelper.openGetConnection(apiUrl, 5000, 5000)
            connection.setRequestProperty("Accept", "application/json")
            connection.doInput = true

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val responseStr = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                connection.disconnect()

                val cleanResponse = extractJsonFromResponse(responseStr)
                val jsonResponse = JSONObject(cleanResponse)
                val code = jsonResponse.optInt("code", -1)

                if (code == 200) {
                    val data = jsonResponse.optJSONObject("data")
                    if (data != null) {
                        val status = data.optString("status", "")
                        if (deviceStatusOk(status)) {
                            val orderId = data.optString("order_id", "")
                            val paidTime = data.optString("paid_time", "")
                            
                            val finalActivationSource = data.optString("activation_source", "")
                            val source = if (finalActivationSource.isNotEmpty()) {
                                finalActivationSource
                            } else {
                                data.optString("source", "payment_info")
                            }
                            val payWay = data.optString("pay_way", "").trim()
                            
                            val transCnt = data.optInt("trans_cnt", -1)
                            val activationMethod = if (payWay.isEmpty()) {
                                ""
                            } else if (source == "sponsor_info") {
                                ""
                            } else if (source == "payment_info_pc") {
                                ""
                            } else if (source == "payment_info") {
                                ""
                            } else {
                                ""
                            }
                            
                            val prefs = getSharedPreferences()
                            val editor = prefs.edit()
                            editor.putString("activation_method", activationMethod)
                            editor.putString("activation_source", source)
                            editor.putString("cached_pay_way", if (source == "sponsor_info") "" else payWay)
                            if (source != "sponsor_info") {
                                editor.putString("cached_payment_time", paidTime)
                                editor.putString("cached_order_id", orderId)
                            } else {
                                editor.putString("cached_payment_time", "")
                                editor.putString("cached_order_id", "")
                            }
                            if (transCnt >= 0) {
                                editor.putInt("trans_cnt", transCnt)
                            }
                            editor.apply()
                            
                            PaymentInfo(orderId, paidTime, source, activationMethod, payWay.takeIf { it.isNotBlank() })
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                connection.disconnect()
                null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "" + e.message, e)
            null
        }
    }

    private fun syncTrialBaselineFromRemoteData(
        data: JSONObject,
        prefs: android.content.SharedPreferences.Editor,
        finalLoginCount: Int,
        finalAuto: Int,
        needPushToServerIn: Boolean
    ): Boolean {
        var needPushToServer = needPushToServerIn
        return try {
            var remoteBaselineLoginCount = data.optInt("trial_baseline_login_count", -1)
            var remoteBaselineAutoCount = data.optInt("trial_baseline_auto_count", -1)
            val remoteTrialVersion = if (data.has("trial_version") && !data.isNull("trial_version")) {
                data.optString("trial_version", "")
            } else {
                null
            }
            
            var localBaselineLoginCount = -1
            var localBaselineAutoCount = -1
            var localTrialVersion: String? = null
            val hasRemoteData = remoteBaselineLoginCount >= 0 && 
                               remoteBaselineAutoCount >= 0 && 
                               !remoteTrialVersion.isNullOrEmpty()
            if (hasRemoteData) {
                val prefsForRead = getSharedPreferences()
                localBaselineLoginCount = prefsForRead.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                localBaselineAutoCount = prefsForRead.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                localTrialVersion = prefsForRead.getString(PREF_TRIAL_VERSION, null)
            } else {
                val prefsForRead = getSharedPreferences()
                if (!prefsForRead.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)) {
                    prefsForRead.edit().putBoolean(PREF_TRIAL_BASELINE_SYNCED, true).apply()
                }
                return needPushToServer
            }
            val currentAppVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            var finalBaselineLoginCount = remoteBaselineLoginCount
            var finalBaselineAutoCount = remoteBaselineAutoCount
            var finalTrialVersion = remoteTrialVersion
            val isServerVersionUpgrade = remoteTrialVersion != null && 
                                       currentAppVersion != null && 
                                       remoteTrialVersion != currentAppVersion &&
                                       isVersionUpgrade(remoteTrialVersion, currentAppVersion)
            if (isServerVersionUpgrade) {
                finalBaselineLoginCount = finalLoginCount
                finalBaselineAutoCount = finalAuto
                finalTrialVersion = currentAppVersion
                needPushToServer = true
                LogUtils.i(TAG, "【版本升级重置试用期】服务器版本升级: $remoteTrialVersion -> ${currentAppVersion}${finalLoginCount}/$finalAuto")
            } else if (localBaselineLoginCount >= 0 && 
                      localBaselineAutoCount >= 0 && 
                      localTrialVersion != null) {
                val isLocalVersionUpgrade = currentAppVersion != null && 
                                          localTrialVersion != currentAppVersion && 
                                          isVersionUpgrade(localTrialVersion, currentAppVersion)
                if (isLocalVersionUpgrade) {
                    finalBaselineLoginCount = finalLoginCount
                    finalBaselineAutoCount = finalAuto
                    finalTrialVersion = currentAppVersion
                    needPushToServer = true
                    LogUtils.i(TAG, "【版本升级重置试用期】本地版本升级: $localTrialVersion -> $currentAppVersion")
                } else if (localTrialVersion == remoteTrialVersion) {
                    if (localBaselineLoginCount > remoteBaselineLoginCount || 
                        localBaselineAutoCount > remoteBaselineAutoCount) {
                        finalBaselineLoginCount = localBaselineLoginCount
                        finalBaselineAutoCount = localBaselineAutoCount
                        finalTrialVersion = localTrialVersion
                        needPushToServer = true
                    }
                } else if (currentAppVersion != null && 
                          (isVersionUpgrade(currentAppVersion, localTrialVersion) ||
                           isVersionUpgrade(currentAppVersion, remoteTrialVersion))) {
                    finalBaselineLoginCount = localBaselineLoginCount
                    finalBaselineAutoCount = localBaselineAutoCount
                    finalTrialVersion = currentAppVersion
                    needPushToServer = true
                }
            } else {
                val serverIsFirstInstall = remoteBaselineLoginCount == 0 && 
                                          remoteBaselineAutoCount == 0 ||
                                          (remoteBaselineLoginCount <= 1 && 
                                           remoteBaselineAutoCount <= 1 && 
                                           (remoteTrialVersion?.isEmpty() == true || 
                                            (currentAppVersion != null && remoteTrialVersion == currentAppVersion)))
                
                if (serverIsFirstInstall) {
                    finalBaselineLoginCount = 0
                    finalBaselineAutoCount = 0
                    finalTrialVersion = currentAppVersion ?: remoteTrialVersion
                    needPushToServer = true
                    LogUtils.i(TAG, "" + finalTrialVersion)
                }
            }
            if (finalBaselineLoginCount != localBaselineLoginCount || 
                finalBaselineAutoCount != localBaselineAutoCount || 
                finalTrialVersion != localTrialVersion) {
                prefs.putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, finalBaselineLoginCount)
                prefs.putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, finalBaselineAutoCount)
                prefs.putString(PREF_TRIAL_VERSION, finalTrialVersion)
                prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                prefs.commit()
                LogUtils.d(TAG, "试用期基准值同步: login=$finalBaselineLoginCount, auto=${finalBaselineAutoCount}${finalTrialVersion}")
            } else {
                val prefsForRead = getSharedPreferences()
                if (!prefsForRead.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)) {
                    prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                    prefs.commit()
                }
            }
            needPushToServer
        } catch (e: Exception) {
            LogUtils.e(TAG, "同步试用期基准值失败", e)
            needPushToServer
        }
    }

    private fun isFirstInstallForTrial(): Boolean {
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        val hasSynced = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
        val hasBaseline = baselineLoginCount >= 0 && baselineAutoCount >= 0
        if (hasBaseline) {
            val isZero = baselineLoginCount <= 1 && baselineAutoCount <= 1
            return isZero
        }
        if (hasSynced) {
            val currentLoginCount = getLoginCount()
            val currentAutoCount = getAutoTimerCount()
            val notInitialized = currentLoginCount <= 1 && currentAutoCount <= 1
            return notInitialized
        }
        return false
    }

    private fun isVersionUpgrade(oldVersion: String?, newVersion: String?): Boolean {
        if (oldVersion == null || newVersion == null || oldVersion == newVersion) {
            return false
        }
        val oldParts = oldVersion.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val newParts = newVersion.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val maxLength = maxOf(oldParts.size, newParts.size)
        for (i in 0 until maxLength) {
            val oldPart = oldParts.getOrNull(i) ?: 0
            val newPart = newParts.getOrNull(i) ?: 0
            if (newPart > oldPart) {
                return true
            } else if (newPart < oldPart) {
                return false
            }
        }
        return false
    }

    private fun getTrialLoginLimit(): Int {
        if (isFirstInstallForTrial()) {
            return FREE_TRIAL_LOGIN_COUNT
        }
        val currentVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        val prefs = getSharedPreferences()
        val trialVersion = prefs.getString(PREF_TRIAL_VERSION, null)
        if (currentVersion != null && trialVersion != null) {
            if (isVersionUpgrade(trialVersion, currentVersion)) {
                return RESET_TRIAL_LOGIN_COUNT
            } else if (trialVersion == currentVersion) {
                return RESET_TRIAL_LOGIN_COUNT
            }
        }
        return 0
    }

}
