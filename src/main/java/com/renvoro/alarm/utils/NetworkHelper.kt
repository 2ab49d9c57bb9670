package com.renvoro.alarm.utils

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException

/**
 * 网络连接辅助类
 * 优先使用 HTTPS，失败时回退 HTTP，并处理 SSL 握手问题
 */
object NetworkHelper {
    private const val TAG = "NetworkHelper"
    /**
     * Shared by every caller of this object; only handleNetworkException increments it, and it
     * returns to 0 on a protocol switch or through resetFailureCount.
     */
    private var consecutiveFailures = 0
    /**
     * With 2, the first ConnectException makes the count 1 and returns false; the second makes it
     * 2, which switches protocol, resets the count and returns true.
     */
    private const val MAX_FAILURES_BEFORE_SWITCH = 2
    
    /**
     * 确保 URL 使用 HTTPS（若原本为 HTTP 则替换，否则原样返回；renvoro.api.base 指定的服务器地址保持原样）
     */
    fun ensureHttpsUrl(urlString: String): String =
        if (urlString.startsWith("http://", ignoreCase = true) && !ApiConfig.isOverrideUrl(urlString)) {
            urlString.replace("http://", "https://", ignoreCase = true)
        } else {
            // Reached for URLs that already use https, use another scheme, or are ones that
            // ApiConfig.isOverrideUrl accepts, so those never get the HTTP fallback.
            urlString
        }
    
    /**
     * 创建 HttpURLConnection，优先 HTTPS，失败时回退 HTTP
     * @param urlString 原始 URL
     * @param connectTimeout 连接超时（毫秒）
     * @param readTimeout 读取超时（毫秒）
     * @return Pair<HttpURLConnection, String> 连接和实际使用的协议，失败返回 null
     */
    fun createConnectionWithHttpsFirst(
        urlString: String,
        connectTimeout: Int = 15000,
        readTimeout: Int = 15000
    ): Pair<HttpURLConnection, String>? {
        // 第一步：优先使用 HTTPS
        val httpsUrl = ensureHttpsUrl(urlString)
        
        // Holds the HTTPS pair, the HTTP fallback pair, or null when no connection object could be
        // built.
        val result = try {
            val httpsUrlObj = URL(httpsUrl)
            val httpsConnection = (httpsUrlObj.openConnection() as HttpURLConnection).apply {
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
            }
            
            // HTTPS 连接创建成功，直接返回
            Pair(httpsConnection, if (httpsUrl.startsWith("https://", ignoreCase = true)) "HTTPS" else "HTTP")
        } catch (e: Exception) {
            // 如果 HTTPS 连接失败，回退到 HTTP
            if (httpsUrl != urlString && urlString.startsWith("http://", ignoreCase = true)) {
                try {
                    LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
                    val httpUrlObj = URL(urlString)
                    val httpConnection = (httpUrlObj.openConnection() as HttpURLConnection).apply {
                        this.connectTimeout = connectTimeout
                        this.readTimeout = readTimeout
                    }
                    Pair(httpConnection, "HTTP")
                } catch (e2: Exception) {
                    // Both attempts failed, so the caller gets null and must handle having no
                    // connection.
                    LogUtils.e(TAG, "HTTP 回退也失败: ${e2.message}")
                    null
                }
            } else {
                // Covers https or override URLs, where no alternate address exists.
                LogUtils.e(TAG, "创建连接失败: ${e.message}")
                null
            }
        }
        
        return result
    }

    /**
     * 为「配置好的 API 基地址」打开 HTTP 连接：优先 HTTPS，失败时回退到原始 HTTP 地址。
     *
     * @param setup 在连接建立后回调里设置请求方法、请求头等（例如 GET、POST、HEAD）
     */
    fun openConnectionPreferHttps(
        apiUrl: String,
        connectTimeout: Int = 60000,
        readTimeout: Int = 60000,
        setup: (HttpURLConnection) -> Unit = {}
    ): HttpURLConnection {
        // Timeouts and redirect following are set before setup runs, so a caller's setup lambda
        // can override them.
        fun openWith(url: String): HttpURLConnection {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            conn.instanceFollowRedirects = true
            setup(conn)
            return conn
        }
        // The fallback catches only exceptions thrown while building the URL, creating the
        // connection object or running setup; errors from the later request surface at the
        // caller's own I/O calls.
        val https = ensureHttpsUrl(apiUrl)
        return try {
            openWith(https)
        } catch (e: Exception) {
            // Rethrows the original exception when the URL was not rewritten or was not plain
            // http, since retrying would repeat the same address.
            if (https == apiUrl || !apiUrl.startsWith("http://", ignoreCase = true)) {
                throw e
            }
            LogUtils.d(TAG, "HTTPS 连接失败，回退到 HTTP: ${e.message}")
            // A failure here is not caught and propagates to the caller.
            openWith(apiUrl)
        }
    }

    /**
     * 将跳转的 Location 升级为 HTTPS（若为 HTTP）。
     */
    fun preferHttpsLocation(location: String): String = ensureHttpsUrl(location)

    /** 使用 GET 打开连接 */
    fun openGetConnection(apiUrl: String, connectTimeout: Int = 15000, readTimeout: Int = 15000): HttpURLConnection =
        openConnectionPreferHttps(apiUrl, connectTimeout, readTimeout) { it.requestMethod = "GET" }

    /** HEAD 探测 */
    fun openHeadConnection(apiUrl: String, connectTimeout: Int = 5000, readTimeout: Int = 5000): HttpURLConnection =
        openConnectionPreferHttps(apiUrl, connectTimeout, readTimeout) { it.requestMethod = "HEAD" }
    
    /**
     * POST JSON 并读取响应码与响应体，失败返回 null
     */
    fun postJsonAndRead(
        apiUrl: String,
        jsonBody: String,
        connectTimeout: Int = 15000,
        readTimeout: Int = 15000
    ): Pair<Int, String>? {
        return try {
            val conn = openConnectionPreferHttps(apiUrl, connectTimeout, readTimeout) {
                it.requestMethod = "POST"
                it.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                it.setRequestProperty("Accept", "application/json")
                it.doOutput = true
                it.doInput = true
                it.instanceFollowRedirects = true
            }
            try {
                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // A 2xx code reads inputStream; any other code, for example 404, reads
                // errorStream, which can be null, and orEmpty then yields an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                Pair(code, body)
            } finally {
                // Runs even when writing or reading throws, so the connection is released before
                // the outer catch returns null.
                conn.disconnect()
            }
        } catch (e: Exception) {
            // Any exception, including a failed HTTP fallback, is logged and turned into a null
            // result.
            LogUtils.e(TAG, "postJsonAndRead 失败: ${e.message}", e)
            null
        }
    }

    /**
     * Returns an unopened POST connection; the caller writes the form body, reads the response and
     * disconnects.
     */
    fun openFormPostConnection(
        apiUrl: String,
        connectTimeout: Int = 30000,
        readTimeout: Int = 30000
    ): HttpURLConnection =
        openConnectionPreferHttps(apiUrl, connectTimeout, readTimeout) {
            it.requestMethod = "POST"
            it.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            it.doOutput = true
            it.doInput = true
        }

    /**
     * 处理网络异常，判断是否需要切换协议
     * @return true 表示需要切换协议，false 表示不需要
     */
    fun handleNetworkException(e: Exception): Boolean {
        // SSL and certificate errors neither count toward the threshold nor switch protocol, so
        // they always return false.
        when (e) {
            is SSLHandshakeException, is CertificateException -> {
                // SSL 证书验证失败：保持当前协议，不切换到 HTTP
                LogUtils.d(TAG, "SSL证书验证失败: ${e.message}")
            }
            is UnknownHostException, is ConnectException -> {
                // 连接失败：计数2次后切换协议
                consecutiveFailures++
                LogUtils.d(TAG, "连接失败 ($consecutiveFailures/$MAX_FAILURES_BEFORE_SWITCH): ${e.message}")
                
                if (consecutiveFailures >= MAX_FAILURES_BEFORE_SWITCH) {
                    ApiConfig.switchProtocol()
                    LogUtils.d(TAG, "连续失败${consecutiveFailures}次，切换到${ApiConfig.currentProtocol}协议")
                    consecutiveFailures = 0
                    return true
                }
            }
            else -> {
                // 其他网络异常：记录日志
                LogUtils.d(TAG, "其他网络异常: ${e.message}")
            }
        }
        // Reached for every case that did not hit the threshold.
        return false
    }
    
    /**
     * 重置失败计数
     */
    fun resetFailureCount() {
        consecutiveFailures = 0
    }
    
    /**
     * 测试连接是否成功（HEAD 请求）
     */
    private fun testConnection(urlString: String): Boolean {
        // Only status 200 counts as success; a 204, a redirect or any thrown exception gives
        // false.
        return try {
            val url = URL(urlString)
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.requestMethod = "HEAD"
                val responseCode = connection.responseCode
                responseCode == 200
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            LogUtils.d(TAG, "测试连接失败: ${e.message}")
            false
        }
    }
}
