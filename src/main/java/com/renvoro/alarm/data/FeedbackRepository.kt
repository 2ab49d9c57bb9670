/*
 * Submits user feedback to a remote endpoint and keeps a local copy of the last contact and
 * message. submitFeedback first writes both values to SharedPreferences, then builds a JSON body
 * with the contact, content, local submit time and device id. It POSTs the body to the feedback
 * URL, trying the HTTPS form first, and resends the same body once if the server answers with a
 * 301, 302 or 303 that has a Location header. The result is always a success flag plus a message,
 * never an exception. The save and get helpers share one preferences file.
 */
package com.renvoro.alarm.data

import android.content.Context
import com.renvoro.alarm.utils.ApiConfig
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.NetworkHelper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 反馈数据仓库
 * 负责处理用户反馈的提交
 */
@Singleton
class FeedbackRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private val TAG = "FeedbackRepository"
    /**
     * Name of the single preferences file that all four save and get helpers open; the keys inside
     * it are saved_contact and saved_content.
     */
    private val PREFS_NAME = "feedback_prefs"
    /**
     * Chooses both the body encoding and the Content-Type header, for the first request and for
     * the redirect resend alike; the two paths check the same flag so their payloads match.
     */
    private val USE_JSON_FORMAT = true // 使用JSON格式提交数据
    
    /**
     * Created once per repository instance from the application context; the device id is read
     * from it again on every submission.
     */
    private val deviceInfoManager = DeviceInfoManager(context)
    
    /**
     * 创建feedback表（占位方法，不做任何操作）
     */
    suspend fun createFeedbackTable() {
    }
    
    /**
     * 提交留言
     * @param contact 联系方式
     * @param content 留言内容
     * @return 是否成功及提示消息
     */
    suspend fun submitFeedback(contact: String, content: String): Pair<Boolean, String> {
        // Any Exception thrown inside the block, including setup errors rethrown below, ends here
        // as a false flag plus the exception message, so callers only need to inspect the returned
        // pair.
        return try {
            // Preference writes and blocking network I/O run on the IO dispatcher; each
            // return@withContext leaves this block with its pair, which becomes the function
            // result.
            withContext(Dispatchers.IO) {
                // 保存到本地缓存
                saveContactLocally(contact)
                // The values are stored before any network work, so they stay saved even when the
                // submission fails; apply() writes asynchronously.
                saveContentLocally(content)
                
                // 获取提交时间（本地时间）
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // Local wall-clock time with no zone, formatted as a 19-character year-month-day
                // hour:minute:second string using the device's default locale.
                val submitTime = dateFormat.format(Date())
                
                // 获取device_id，每次提交时都重新获取一次
                val deviceId = deviceInfoManager.getDeviceId()
                LogUtils.d(TAG, "准备提交留言 - 设备ID: $deviceId")
                
                // 准备数据
                val jsonObject = JSONObject().apply {
                    put("contact", contact)
                    put("content", content)
                    put("submit_time", submitTime)
                    // These are the same four field names that the form encoding below uses, so
                    // the server sees identical keys in either format.
                    put("device_id", deviceId)
                }
                
                val urlString = ApiConfig.API_SUBMIT_FEEDBACK
                
                // 优先使用 HTTPS，如果 URL 是 HTTP，会自动转换
                val urlStringHttps = NetworkHelper.ensureHttpsUrl(urlString)
                
                LogUtils.d(TAG, "提交留言URL: $urlString")
                
                // 尝试使用 HTTPS，如果失败则回退到 HTTP
                var url: URL
                var connection: HttpURLConnection
                try {
                    url = URL(urlStringHttps)
                    connection = url.openConnection() as HttpURLConnection
                    connection.instanceFollowRedirects = true  // 自动跟随重定向
                    connection.requestMethod = "POST"
                    connection.doOutput = true  // 启用输出流（POST请求需要）
                    // Connect and read timeouts are 10000 ms each, so a single request can wait up
                    // to about 10 seconds per phase.
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    LogUtils.d(TAG, "使用 HTTPS 请求: $urlStringHttps")
                } catch (e: Exception) {
                    // 如果 HTTPS 失败且原 URL 是 HTTP，回退到 HTTP
                    if (urlStringHttps != urlString && urlString.startsWith("http://", ignoreCase = true)) {
                        LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                        url = URL(urlString)
                        connection = url.openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.connectTimeout = 10000
                        connection.readTimeout = 10000
                        LogUtils.d(TAG, "使用 HTTP 回退: $urlString")
                    } else {
                        throw e
                    }
                }
                
                // 提交数据
                if (USE_JSON_FORMAT) {
                    // 使用JSON格式
                    connection.setRequestProperty("Content-Type", "application/json")
                    val jsonData = jsonObject.toString()
                    LogUtils.d(TAG, "提交JSON数据: $jsonData")
                    // Reading outputStream opens the connection, so Content-Type must already be
                    // set at this point; HttpURLConnection rejects request properties once it is
                    // connected.
                    val outputStream = connection.outputStream
                    outputStream.write(jsonData.toByteArray(Charsets.UTF_8))
                    outputStream.flush()
                    outputStream.close()
                } else {
                    // 使用表单格式（URL编码）
                    val formData = buildString {
                        append("contact=").append(URLEncoder.encode(contact, "UTF-8"))
                        append("&content=").append(URLEncoder.encode(content, "UTF-8"))
                        append("&submit_time=").append(URLEncoder.encode(submitTime, "UTF-8"))
                        append("&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"))
                    }
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    LogUtils.d(TAG, "提交表单数据: $formData")
                    // 必须调用outputStream才能使用输出流
                    val outputStream = connection.outputStream
                    outputStream.write(formData.toByteArray(Charsets.UTF_8))
                    outputStream.flush()
                    outputStream.close()
                }
                
                // 获取响应
                val responseCode = connection.responseCode
                // responseCode blocks until the status line arrives; the code decides both the
                // redirect branch and which stream gets read.
                LogUtils.d(TAG, "服务器响应码: $responseCode")
                
                // 处理HTTP重定向（301/302/303），保留POST方法和数据
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    // 获取重定向URL
                    val originalRedirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，原始URL: $originalRedirectUrl")
                    // If a 3xx has no Location header, control falls through to the normal read
                    // path, and because the code is not 200 the result is false with that code,
                    // for example "服务器响应错误: 302".
                    if (originalRedirectUrl != null) {
                        var redirectUrlString = originalRedirectUrl
                        // 如果重定向URL是HTTP，优先尝试HTTPS
                        if (redirectUrlString.startsWith("http://", ignoreCase = true)) {
                            redirectUrlString = NetworkHelper.ensureHttpsUrl(redirectUrlString)
                            LogUtils.d(TAG, "重定向URL为HTTP，优先尝试HTTPS: $redirectUrlString")
                        }
                        
                        // 关闭旧连接
                        connection.disconnect()
                        
                        // 创建新连接到重定向URL（优先使用HTTPS）
                        var redirectUrl: URL
                        var redirectConnection: HttpURLConnection
                        // Same fallback rule as the first request, except the converted string is
                        // compared with the raw Location value instead of the configured URL.
                        try {
                            redirectUrl = URL(redirectUrlString)
                            redirectConnection = redirectUrl.openConnection() as HttpURLConnection
                            redirectConnection.instanceFollowRedirects = true
                            redirectConnection.requestMethod = "POST"
                            redirectConnection.doOutput = true
                            redirectConnection.connectTimeout = 10000
                            redirectConnection.readTimeout = 10000
                        } catch (e: Exception) {
                            // 如果HTTPS失败且原URL是HTTP，回退到HTTP
                            if (redirectUrlString != originalRedirectUrl && originalRedirectUrl.startsWith("http://", ignoreCase = true)) {
                                LogUtils.d(TAG, "HTTPS 重定向失败，回退到 HTTP: ${e.message}")
                                redirectUrl = URL(originalRedirectUrl)
                                redirectConnection = redirectUrl.openConnection() as HttpURLConnection
                                redirectConnection.instanceFollowRedirects = true
                                redirectConnection.requestMethod = "POST"
                                redirectConnection.doOutput = true
                                redirectConnection.connectTimeout = 10000
                                redirectConnection.readTimeout = 10000
                            } else {
                                throw e
                            }
                        }
                        
                        // 设置相同的头部
                        if (USE_JSON_FORMAT) {
                            redirectConnection.setRequestProperty("Content-Type", "application/json")
                        } else {
                            redirectConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                        }
                        
                        // 写入相同的数据
                        val redirectOutputStream = redirectConnection.outputStream
                        // The body is rebuilt from the same jsonObject and fields, so the redirect
                        // target receives an identical payload, including the same submit_time and
                        // device_id.
                        if (USE_JSON_FORMAT) {
                            redirectOutputStream.write(jsonObject.toString().toByteArray(Charsets.UTF_8))
                        } else {
                            val formData = buildString {
                                append("contact=").append(URLEncoder.encode(contact, "UTF-8"))
                                append("&content=").append(URLEncoder.encode(content, "UTF-8"))
                                append("&submit_time=").append(URLEncoder.encode(submitTime, "UTF-8"))
                                append("&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"))
                            }
                            redirectOutputStream.write(formData.toByteArray(Charsets.UTF_8))
                        }
                        redirectOutputStream.flush()
                        redirectOutputStream.close()
                        
                        // 获取重定向后的响应
                        val redirectResponseCode = redirectConnection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $redirectResponseCode")
                        
                        // Status codes of 400 and above carry their body on errorStream, so that
                        // stream is read instead of inputStream.
                        val redirectInputStream = if (redirectResponseCode >= 400) {
                            redirectConnection.errorStream
                        } else {
                            redirectConnection.inputStream
                        }
                        
                        val redirectResponse = BufferedReader(InputStreamReader(redirectInputStream, Charsets.UTF_8), 8 * 1024)
                            .use { it.readText() }
                        
                        LogUtils.d(TAG, "重定向后服务器响应内容: $redirectResponse")
                        redirectConnection.disconnect()
                        
                        // 如果重定向后成功，直接返回成功
                        if (redirectResponseCode == HttpURLConnection.HTTP_OK) {
                            // Only one redirect hop is resent by hand. On that hop, success means
                            // exactly 200, and the body is only logged and never parsed, unlike
                            // the direct path below.
                            return@withContext Pair(true, "留言提交成功")
                        } else {
                            return@withContext Pair(false, "服务器响应错误: $redirectResponseCode")
                        }
                    }
                }
                
                // 读取响应（使用use确保流被关闭）
                val inputStream = if (responseCode >= 400) {
                    connection.errorStream
                } else {
                    connection.inputStream
                }
                
                // readText() pulls the whole body into memory, and use closes the reader and its
                // stream even if reading throws.
                val response = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8 * 1024)
                    .use { it.readText() }
                
                LogUtils.d(TAG, "服务器响应内容: $response")
                
                // 关闭连接
                connection.disconnect()
                
                // Only exactly 200 counts here; a 201 or 204 returns false with the code in the
                // message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 服务器返回 JSON，包含 success 和 message 字段
                    try {
                        val json = JSONObject(response)
                        // For example, {"success":true} with no message field yields true with the
                        // default success text, while {"success":false,"message":"x"} yields false
                        // with "x"; a missing success field counts as false.
                        val success = json.optBoolean("success", false)
                        val message = json.optString("message", if (success) "留言提交成功" else "提交失败")
                        return@withContext Pair(success, message)
                    } catch (e: Exception) {
                        // 如果不是 JSON，视为提交成功
                        LogUtils.e(TAG, "解析留言响应JSON失败: ${e.message}", e)
                        // A 200 reply whose body is not valid JSON, such as an empty body, is
                        // logged and still reported as a successful submission.
                        return@withContext Pair(true, "留言提交成功")
                    }
                } else {
                    return@withContext Pair(false, "服务器响应错误: $responseCode")
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "提交留言失败", e)
            // The exception message is added to the user-facing text; it may be null, and string
            // templates then print the word null.
            Pair(false, "连接服务器失败: ${e.message}")
        }
    }
    
    /**
     * 保存联系方式到本地
     */
    fun saveContactLocally(contact: String) {
        // MODE_PRIVATE keeps the file limited to this app; each call overwrites the single stored
        // contact value.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString("saved_contact", contact).apply()
    }
    
    /**
     * 保存留言内容到本地
     */
    fun saveContentLocally(content: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the latest message is kept, because each submission replaces the previous content.
        prefs.edit().putString("saved_content", content).apply()
    }
    
    /**
     * 获取保存的联系方式
     */
    fun getSavedContact(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns an empty string instead of null when nothing has been saved yet; the nullable
        // type comes from the SharedPreferences API.
        return prefs.getString("saved_contact", "")
    }
    
    /**
     * 获取保存的留言内容
     */
    fun getSavedContent(): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Same empty-string default as getSavedContact, so a caller can tell "never saved" from a
        // saved value only when the saved text is not empty.
        return prefs.getString("saved_content", "")
    }
}
