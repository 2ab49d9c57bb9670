/*
 * Sends this device's email-binding requests to the server and reports each result through a
 * callback. Each public method posts the email and the device id, plus a code for verify and
 * unbind. All of them share post, which runs on the IO dispatcher, reads the reply and returns
 * null on success or a message to show. Callbacks run after withContext returns, so they run on
 * the caller's coroutine context. A thrown error never reaches the caller; it becomes the generic
 * network message.
 */
package com.renvoro.alarm.utils

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 邮箱验证码与邮箱绑定/解绑接口。
 * 每个请求 POST JSON（email、device_id，必要时 code）到对应接口，回复 {success|code:200, message}。
 * 网络请求在 IO 线程执行，回调在调用方的协程上下文中执行。
 */
class EmailVerificationService(context: Context) {

    /**
     * Held for the life of the service; the application context is preferred so that an Activity
     * passed in is not retained.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val deviceInfoManager = DeviceInfoManager(appContext)

    interface SendCodeCallback {
        fun onSuccess()
        fun onFailure(errorMsg: String)
    }

    interface VerifyCodeCallback {
        fun onSuccess()
        fun onFailure(errorMsg: String)
    }

    interface UpdateEmailCallback {
        fun onSuccess()
        fun onFailure(errorMsg: String)
    }

    /** 发送绑定验证码 */
    suspend fun sendEmailVerificationCode(email: String, callback: SendCodeCallback) {
        // The result of post picks the callback, so exactly one of onSuccess or onFailure runs per
        // request; the other four methods follow the same pattern.
        val error = post(ApiConfig.API_SEND_EMAIL_CODE, email, null)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /** 校验绑定验证码 */
    suspend fun verifyEmailCode(email: String, code: String, callback: VerifyCodeCallback) {
        val error = post(ApiConfig.API_VERIFY_EMAIL_CODE, email, code)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /** 把邮箱绑定到本设备 */
    suspend fun updateDeviceEmail(email: String, callback: UpdateEmailCallback) {
        val error = post(ApiConfig.API_UPDATE_DEVICE_EMAIL, email, null)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /** 发送解绑验证码（发往已绑定邮箱） */
    suspend fun sendUnbindEmailVerificationCode(email: String, callback: SendCodeCallback) {
        val error = post(ApiConfig.API_SEND_UNBIND_EMAIL_CODE, email, null)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /** 凭验证码解除本设备的邮箱绑定 */
    suspend fun unbindDeviceEmail(email: String, code: String, callback: UpdateEmailCallback) {
        val error = post(ApiConfig.API_UNBIND_DEVICE_EMAIL, email, code)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /**
     * 发送请求
     * @return null 表示成功，否则为错误信息
     */
    private suspend fun post(apiUrl: String, email: String, code: String?): String? = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("email", email)
                put("device_id", deviceInfoManager.getDeviceId())
                // Only verify and unbind pass a code; the other requests send no code key at all
                // rather than a null one.
                if (code != null) put("code", code)
            }.toString()
            val connection = NetworkHelper.openConnectionPreferHttps(apiUrl, 15000, 15000) {
                it.requestMethod = "POST"
                it.doOutput = true
                it.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                it.setRequestProperty("Accept", "application/json")
            }
            try {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val responseCode = connection.responseCode
                // Non-2xx replies are read from errorStream so the server's message can still be
                // shown; a null errorStream yields empty text.
                val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim().orEmpty()
                // Anything before the first brace is dropped, so a reply like ok{"success":true}
                // parses from the brace. A reply with no brace gives a null json and counts as
                // failure, and malformed JSON after the brace throws into the outer catch.
                val start = text.indexOf('{')
                val json = if (start >= 0) JSONObject(text.substring(start)) else null
                // Success needs exactly HTTP 200 (not any other 2xx) plus either success true or
                // code 200 in the body; e.g. HTTP 200 with {"code":500} fails.
                val ok = responseCode == HttpURLConnection.HTTP_OK && json != null &&
                    (json.optBoolean("success", false) || json.optInt("code", -1) == 200)
                if (ok) {
                    NetworkHelper.resetFailureCount()
                    null
                } else {
                    // message is preferred over msg and blank values are ignored; with neither
                    // present the HTTP code is reported, e.g. a 502 reply yields the fallback text
                    // ending in HTTP 502.
                    val message = json?.optString("message", "")?.takeIf { it.isNotBlank() }
                        ?: json?.optString("msg", "")?.takeIf { it.isNotBlank() }
                    message ?: "请求失败（HTTP $responseCode）"
                }
            } finally {
                // Disconnect errors are swallowed so they cannot replace a result that has already
                // been computed.
                try { connection.disconnect() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            LogUtils.e("EmailVerificationService", "邮箱接口请求异常: ${e.message}", e)
            // Any exception, including a JSON parse error, is passed to handleNetworkException and
            // turned into the fixed retry message.
            NetworkHelper.handleNetworkException(e)
            "网络连接失败，请检查网络后重试"
        }
    }
}
