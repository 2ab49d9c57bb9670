/*
 * Calls the sponsor endpoints with JSON POSTs, each carrying this device's id. Each public call
 * builds a body and hands it to postForData, which runs on the IO dispatcher. The call then maps
 * the result to a Boolean, a ledger or a list of rows. postForData returns the reply's data field,
 * returns true when a success has no data, and returns null on any failure. Network and parse
 * failures therefore reach callers only as false, a zero ledger or an empty list.
 */
package com.renvoro.alarm.utils

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 赞助接口：记录一笔赞助、查询本机赞助合计、拉取致谢名单。
 * 回复为 {code:200|success:true, data:...}；失败时合计为 0、名单为空。
 */
object SponsorApi {
    private const val TAG = "SponsorApi"

    /** 本机赞助合计 */
    data class SponsorLedger(val totalAmount: Double, val count: Int)

    /** 致谢名单一行 */
    data class SponsorThanksRow(val deviceId: String, val nickname: String, val amount: Double, val sponsorTime: String)

    /** 记录一笔赞助（订单号、渠道 wechat/alipay/qr、金额） */
    suspend fun recordSponsor(context: Context, orderId: String, channel: String, amount: Double?): Boolean {
        val body = JSONObject().apply {
            put("device_id", DeviceInfoManager(context).getDeviceId())
            put("order_id", orderId)
            put("pay_way", channel)
            // A missing, zero or negative amount is left out of the body rather than sent.
            if (amount != null && amount > 0.0) put("amount", amount)
        }
        /**
         * Any non-null data counts as recorded, including the bare true returned for a reply
         * without data.
         */
        return postForData(ApiConfig.API_SPONSOR_RECORD, body) != null
    }

    /** 本机的赞助合计 */
    suspend fun fetchSponsorLedger(context: Context): SponsorLedger {
        val body = JSONObject().put("device_id", DeviceInfoManager(context).getDeviceId())
        // A reply whose data is not an object, including the bare true, gives a zero ledger.
        val data = postForData(ApiConfig.API_SPONSOR_LEDGER, body) as? JSONObject
            ?: return SponsorLedger(0.0, 0)
        return SponsorLedger(data.optDouble("total_amount", 0.0), data.optInt("count", 0))
    }

    /** 致谢名单 */
    suspend fun fetchSponsorThanksList(context: Context): List<SponsorThanksRow> {
        val body = JSONObject().put("device_id", DeviceInfoManager(context).getDeviceId())
        val data = postForData(ApiConfig.API_SPONSOR_THANKS_LIST, body) as? JSONArray ?: return emptyList()
        val rows = ArrayList<SponsorThanksRow>()
        for (i in 0 until data.length()) {
            // Entries that are not objects are skipped; missing fields default to empty strings
            // and 0.0.
            val o = data.optJSONObject(i) ?: continue
            rows.add(
                SponsorThanksRow(
                    o.optString("device_id", ""),
                    o.optString("nickname", ""),
                    o.optDouble("amount", 0.0),
                    o.optString("sponsor_time", "")
                )
            )
        }
        return rows
    }

    /** POST JSON，成功时返回 data（对象、数组或 true），失败返回 null */
    private suspend fun postForData(apiUrl: String, body: JSONObject): Any? = withContext(Dispatchers.IO) {
        try {
            val connection = NetworkHelper.openConnectionPreferHttps(apiUrl, 15000, 15000) {
                it.requestMethod = "POST"
                it.doOutput = true
                it.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                it.setRequestProperty("Accept", "application/json")
            }
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Any status other than 200 fails here without reading the error body.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    LogUtils.e(TAG, "赞助接口失败: $apiUrl, HTTP ${connection.responseCode}")
                    return@withContext null
                }
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }.trim()
                val start = text.indexOf('{')
                // Leading text before the first brace is dropped, e.g. x{...} parses from the
                // brace; a parse error lands in the outer catch.
                val json = JSONObject(if (start > 0) text.substring(start) else text)
                val ok = json.optBoolean("success", false) || json.optInt("code", -1) == 200
                if (!ok) {
                    LogUtils.e(TAG, "赞助接口返回失败: ${json.optString("message", "")}")
                    return@withContext null
                }
                NetworkHelper.resetFailureCount()
                json.opt("data") ?: true
            } finally {
                try { connection.disconnect() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "赞助接口异常: ${e.message}", e)
            // Failures are passed to handleNetworkException, while the success path above calls
            // resetFailureCount instead.
            NetworkHelper.handleNetworkException(e)
            null
        }
    }
}
