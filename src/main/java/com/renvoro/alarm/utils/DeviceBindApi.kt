/*
 * Asks the server whether this device is bound to another device and returns that device's id. A
 * fresh positive result in preferences is returned without a request. A parsed reply resets
 * NetworkHelper's failure count, and exceptions go to its handler, so this call shares failure
 * tracking with other requests.
 */
package com.renvoro.alarm.utils

import android.content.Context
import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * 设备绑定（受邀设备）查询：POST {device_id} 到 [ApiConfig.API_CHECK_DEVICE_BIND]，
 * 回复 {has_bind, reply_device_id}。已绑定的结果在 device_bind_prefs 中缓存 1 小时。
 */
object DeviceBindApi {
    private const val TAG = "DeviceBindApi"
    private const val PREF_NAME = "device_bind_prefs"
    private const val CACHE_TTL_MS = 3600000L

    class BindResult(val hasBindDevice: Boolean, val bindDeviceId: String)

    /**
     * 查询设备绑定状态（阻塞，须在后台线程调用）。
     * 非强制刷新时，1 小时内的已绑定缓存直接返回；请求失败返回 null。
     */
    fun checkDeviceBind(context: Context, deviceId: String, forceRefresh: Boolean): BindResult? {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (!forceRefresh) {
            val cachedBind = sp.getBoolean("has_bind_device", false)
            val cachedId = sp.getString("bind_device_id", "") ?: ""
            val cachedAt = sp.getLong("last_check_time", 0L)
            // A cached answer is used only when it says bound, has an id and is under an hour old.
            // An unbound or stale cache always goes to the network.
            if (cachedBind && cachedId.isNotEmpty() && System.currentTimeMillis() - cachedAt < CACHE_TTL_MS) {
                return BindResult(true, cachedId)
            }
        }
        return try {
            val body = JSONObject().put("device_id", deviceId).toString()
            val connection = NetworkHelper.openConnectionPreferHttps(ApiConfig.API_CHECK_DEVICE_BIND, 15000, 15000) {
                it.requestMethod = "POST"
                it.doOutput = true
                it.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                it.setRequestProperty("Accept", "application/json")
            }
            try {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // A non-200 reply returns null without touching the failure counter.
                if (code != HttpURLConnection.HTTP_OK) {
                    LogUtils.e(TAG, "设备绑定查询失败，HTTP响应码: $code")
                    return null
                }
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
                // 去掉 JSON 之前可能夹带的内容
                val start = text.indexOf('{')
                // Only text before the first brace is cut. With no brace at all, JSONObject throws
                // and the catch returns null.
                val json = JSONObject(if (start > 0) text.substring(start) else text)
                NetworkHelper.resetFailureCount()
                val hasBind = json.optBoolean("has_bind", false)
                // The reply id is read only when bound, so an unbound result always carries an
                // empty id.
                BindResult(hasBind, if (hasBind) json.optString("reply_device_id", "") else "")
            } finally {
                try { connection.disconnect() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "设备绑定查询异常: ${e.message}", e)
            NetworkHelper.handleNetworkException(e)
            null
        }
    }
}
