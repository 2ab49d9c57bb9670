// Stand-in for the vendor's server (the php-api behind ApiConfig), which cannot be reached: a small local HTTP server.
// Licences stay in force: it never reports a payment, an activation, a transfer, a bound device or an admin.
// User data, app counters, feedback, email bindings and review screenshots are really kept, in memory, per device.
package com.renvoro.backend

import com.renvoro.alarm.utils.ApiConfig
import com.renvoro.alarm.utils.Constants
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object LocalBackend {

    private const val API_PATH = "/php-api/"
    private const val SCREENSHOT_DIR = "review_screenshots/"

    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var baseUrl: String? = null
    private val random = SecureRandom()

    private class Feedback(val contact: String, val content: String, val submitTime: String)

    /** deviceId -> fields sent by update_user_data (plus email and createTime kept by the server) */
    private val users = HashMap<String, MutableMap<String, Any?>>()
    private val feedback = HashMap<String, MutableList<Feedback>>()
    /** email -> code sent for binding / for unbinding */
    private val bindCodes = HashMap<String, String>()
    private val unbindCodes = HashMap<String, String>()
    /** "deviceId|email" pairs whose bind code was verified and not yet used */
    private val verifiedEmails = HashSet<String>()
    private val screenshots = HashMap<String, ByteArray>()

    /** The feature switches of the version-check reply, "0" (off, the code's own default) or "1"; tests may turn them on, stop() resets them. */
    val switches: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(DEFAULT_SWITCHES)
    private val DEFAULT_SWITCHES get() = mapOf("extend_5" to "0", "extend_6" to "0", "extend_7" to "0", "extend_8" to "0", "extend_9" to "0")

    private class Sponsorship(val deviceId: String, val amount: Double, val time: String)
    /** sponsorships recorded for paid sponsor orders (none, as no order is ever paid) */
    private val sponsorships = mutableListOf<Sponsorship>()

    /** Starts the server once on 127.0.0.1 (ephemeral port), points ApiConfig at it and returns its base URL. */
    fun start(): String = synchronized(lock) {
        baseUrl?.let { return it }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "LocalBackend").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        val base = "http://127.0.0.1:${http.address.port}$API_PATH"
        server = http
        executor = pool
        baseUrl = base
        System.setProperty(ApiConfig.API_BASE_PROPERTY, base)
        base
    }

    /** Stops the server, drops everything it kept and clears the setting if it still points here. */
    fun stop() = synchronized(lock) {
        server?.stop(0)
        executor?.shutdownNow()
        if (baseUrl != null && System.getProperty(ApiConfig.API_BASE_PROPERTY) == baseUrl) {
            System.clearProperty(ApiConfig.API_BASE_PROPERTY)
        }
        server = null
        executor = null
        baseUrl = null
        users.clear()
        feedback.clear()
        bindCodes.clear()
        unbindCodes.clear()
        verifiedEmails.clear()
        screenshots.clear()
        sponsorships.clear()
        switches.clear()
        switches.putAll(DEFAULT_SWITCHES)
    }

    /** Feedback texts stored for a device, oldest first */
    fun feedbackFor(deviceId: String): List<String> = synchronized(lock) {
        feedback[deviceId]?.map { it.content } ?: emptyList()
    }

    /** What the server holds for a device (as sent, plus email and createTime), or null if unknown */
    fun userData(deviceId: String): Map<String, Any?>? = synchronized(lock) {
        users[deviceId]?.let { HashMap(it) }
    }

    /** Names of the review screenshots kept */
    fun screenshotNames(): Set<String> = synchronized(lock) { HashSet(screenshots.keys) }

    /** The code last sent to an email (bind or unbind), or null */
    fun emailCodeFor(email: String): String? = synchronized(lock) {
        val key = normalizeEmail(email)
        unbindCodes[key] ?: bindCodes[key]
    }

    // ---------------------------------------------------------------- dispatch

    private class Request(
        val method: String,
        val query: Map<String, String>,
        val json: JSONObject?,
        val form: Map<String, String>,
        val body: ByteArray,
        val contentType: String
    ) {
        /** a field from the JSON body, the form body or the query, in that order */
        fun str(name: String): String {
            if (json != null && json.has(name) && !json.isNull(name)) return json.opt(name).toString().trim()
            form[name]?.let { return it.trim() }
            return query[name]?.trim() ?: ""
        }
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            json(500, JSONObject().put("success", false).put("code", 500).put("message", "服务器内部错误: ${e.message}"))
        }
        try {
            exchange.responseHeaders.set("Content-Type", reply.type)
            if (exchange.requestMethod.equals("HEAD", ignoreCase = true)) {
                exchange.sendResponseHeaders(reply.status, -1)
            } else {
                exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
                if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
            }
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path ?: ""
        if (!path.startsWith(API_PATH)) return notFound()
        val name = path.removePrefix(API_PATH)
        val request = readRequest(exchange)
        if (name.startsWith(SCREENSHOT_DIR)) return screenshot(name.removePrefix(SCREENSHOT_DIR))
        return synchronized(lock) {
            when (name) {
                "check_version.php" -> checkVersion(request)
                "check_payment.php" -> checkPayment(request)
                "payment_record.php" -> paymentRecord(request)
                "get_user_data.php" -> getUserData(request)
                "update_user_data.php" -> updateUserData(request)
                "check_device_bind.php" -> checkDeviceBind(request)
                "check_admin.php" -> checkAdmin(request)
                "transfer_activation.php" -> transferActivation(request)
                "wechat_native_pay_v3.php" -> wechatNativePay(request)
                "submit_feedback.php" -> submitFeedback(request)
                "send_email_code.php" -> sendEmailCode(request)
                "verify_email_code.php" -> verifyEmailCode(request)
                "update_device_email.php" -> updateDeviceEmail(request)
                "send_unbind_email_code.php" -> sendUnbindEmailCode(request)
                "unbind_device_email.php" -> unbindDeviceEmail(request)
                "upload_review_screenshot.php" -> uploadScreenshot(request)
                "sponsor_record.php" -> sponsorRecord(request)
                "sponsor_ledger.php" -> sponsorLedger(request)
                "sponsor_thanks_list.php" -> sponsorThanksList()
                else -> notFound()
            }
        }
    }

    private fun readRequest(exchange: HttpExchange): Request {
        val body = exchange.requestBody.use { it.readBytes() }
        val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val text = if (contentType.startsWith("multipart/", ignoreCase = true)) "" else String(body, Charsets.UTF_8).trim()
        val json = if (text.startsWith("{")) try { JSONObject(text) } catch (_: Exception) { null } else null
        val form = if (json == null && contentType.contains("x-www-form-urlencoded", ignoreCase = true)) parseQuery(text) else emptyMap()
        return Request(exchange.requestMethod.uppercase(Locale.ROOT), parseQuery(exchange.requestURI.rawQuery), json, form, body, contentType)
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        val map = LinkedHashMap<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val key = URLDecoder.decode(if (i >= 0) pair.substring(0, i) else pair, "UTF-8")
            val value = if (i >= 0) URLDecoder.decode(pair.substring(i + 1), "UTF-8") else ""
            map[key] = value
        }
        return map
    }

    private fun json(status: Int, obj: JSONObject) =
        Reply(status, obj.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun ok(obj: JSONObject) = json(200, obj)

    private fun notFound() = json(404, JSONObject().put("success", false).put("code", 404).put("message", "接口不存在"))

    private fun result(success: Boolean, message: String) =
        ok(JSONObject().put("success", success).put("code", if (success) 200 else 400).put("message", message))

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }.format(Date())

    private fun normalizeEmail(email: String) = email.trim().lowercase(Locale.ROOT)

    // ---------------------------------------------------------------- version, payment, licence

    /** GET ?version_code=N: the server has no newer build than the one asking; payment is required. */
    private fun checkVersion(request: Request): Reply {
        val versionCode = request.str("version_code")
        return ok(JSONObject()
            .put("matched_version", versionCode.isNotEmpty())
            .put("version_code", versionCode)
            .put("version_name", "")
            .put("extend_1", "0")   // 付款前不强制绑定邮箱
            .put("extend_2", "1")   // 需要付费
            .put("extend_3", "1")   // 版本检查开启
            .put("extend_5", switches["extend_5"] ?: "0")   // 系统消息
            .put("extend_6", switches["extend_6"] ?: "0")   // 红包
            .put("extend_7", switches["extend_7"] ?: "0")   // 好评返利
            .put("extend_8", switches["extend_8"] ?: "0")   // 赞助
            .put("extend_9", switches["extend_9"] ?: "0"))  // 文件日志
    }

    // ---------------------------------------------------------------- sponsorship

    /** POST JSON {device_id, order_id, pay_way, amount}: kept only for a paid order, and no order is ever paid. */
    private fun sponsorRecord(request: Request): Reply {
        val orderId = request.str("order_id")
        if (request.str("device_id").isEmpty() || orderId.isEmpty()) return result(false, "缺少设备ID或订单号")
        return ok(JSONObject().put("success", false).put("code", 403).put("message", "未查询到订单 $orderId 的支付结果，赞助未记录"))
    }

    /** POST JSON {device_id}: the device's recorded sponsorships, {data:{total_amount, count}} */
    private fun sponsorLedger(request: Request): Reply {
        val deviceId = request.str("device_id")
        if (deviceId.isEmpty()) return result(false, "缺少设备ID")
        val mine = sponsorships.filter { it.deviceId == deviceId }
        return ok(JSONObject().put("success", true).put("code", 200)
            .put("data", JSONObject().put("total_amount", mine.sumOf { it.amount }).put("count", mine.size)))
    }

    /** POST JSON {device_id}: every recorded sponsorship, newest first, {data:[{device_id, nickname, amount, sponsor_time}]} */
    private fun sponsorThanksList(): Reply {
        val rows = org.json.JSONArray()
        for (s in sponsorships.asReversed()) {
            rows.put(JSONObject().put("device_id", s.deviceId).put("nickname", "").put("amount", s.amount).put("sponsor_time", s.time))
        }
        return ok(JSONObject().put("success", true).put("code", 200).put("data", rows))
    }

    /** GET ?deviceId= / ?order_id= / ?email=: no payment record exists for anyone. */
    private fun checkPayment(request: Request): Reply {
        val orderId = request.str("order_id")
        val deviceId = request.str("deviceId")
        val email = request.str("email")
        return when {
            orderId.isNotEmpty() -> ok(JSONObject().put("code", 200).put("message", "订单未支付")
                .put("data", JSONObject().put("order_id", orderId).put("status", "NOTPAY").put("amount", 0)))
            deviceId.isNotEmpty() -> ok(JSONObject().put("code", 404).put("message", "设备未激活：未找到付款记录")
                .put("data", JSONObject().put("device_id", deviceId).put("status", "NOT_ACTIVATED").put("message", "未找到付款记录")))
            email.isNotEmpty() -> ok(JSONObject().put("code", 404).put("message", "该邮箱无付款记录")
                .put("data", JSONObject().put("email", email).put("status", "unpaid")))
            else -> ok(JSONObject().put("code", 400).put("message", "订单ID不能为空")
                .put("debug", JSONObject().put("get_data", JSONObject(request.query))))
        }
    }

    /** POST JSON payment record: refused, as no paid order is known. */
    private fun paymentRecord(request: Request): Reply {
        val orderId = request.str("orderId")
        return ok(JSONObject().put("status", "error")
            .put("message", if (orderId.isEmpty()) "订单号不能为空" else "未查询到订单 $orderId 的支付结果，记录未保存"))
    }

    /** POST JSON {device_id}: no invited/bound device. */
    private fun checkDeviceBind(request: Request): Reply =
        ok(JSONObject().put("device_id", request.str("device_id")).put("has_bind", false).put("reply_device_id", ""))

    /** GET ?email=: nobody is an admin. */
    private fun checkAdmin(request: Request): Reply =
        ok(JSONObject().put("code", 200).put("data", JSONObject().put("email", request.str("email")).put("is_admin", false)))

    /** POST form transfer (dry run or real): refused, no paid order to move. */
    private fun transferActivation(request: Request): Reply {
        val orderId = request.str("order_id")
        val message = if (orderId.isEmpty()) "订单号不能为空" else "未找到订单 $orderId 的付款记录，无法转移激活"
        return ok(JSONObject().put("code", 403).put("success", false).put("message", message))
    }

    /** GET WeChat native order: a code_url naming the order, which check_payment never reports paid (NOTPAY). */
    private fun wechatNativePay(request: Request): Reply {
        val orderId = request.str("orderId")
        if (orderId.isEmpty()) return ok(JSONObject().put("code", 400).put("message", "订单号不能为空"))
        return ok(JSONObject().put("code", 200).put("data", JSONObject()
            .put("order_id", orderId).put("code_url", "weixin://wxpay/bizpayurl?pr=" + java.net.URLEncoder.encode(orderId, "UTF-8"))))
    }

    // ---------------------------------------------------------------- user data

    /** POST JSON {deviceId, ...}: keeps every field sent for the device. */
    private fun updateUserData(request: Request): Reply {
        val body = request.json ?: return result(false, "请求数据格式错误")
        val deviceId = request.str("deviceId")
        if (deviceId.isEmpty()) return result(false, "缺少deviceId")
        val record = userRecord(deviceId)
        for (key in body.keys()) {
            if (key == "email" || key == "createTime") continue
            val value = body.opt(key)
            record[key] = if (value == JSONObject.NULL) null else value
        }
        record["updateTime"] = now()
        return result(true, "用户数据已更新")
    }

    /** POST JSON {deviceId}: the stored record; payment fields come from the (empty) payment ledger. */
    private fun getUserData(request: Request): Reply {
        val deviceId = request.str("deviceId")
        if (deviceId.isEmpty()) return result(false, "缺少deviceId")
        val record = users[deviceId] ?: return result(false, "设备不存在")
        val data = JSONObject()
        for ((key, value) in record) {
            if (key in PAYMENT_FIELDS) continue
            data.put(key, value ?: JSONObject.NULL)
        }
        val storedStatus = (record["activeStatus"] as? Number)?.toInt() ?: 0
        data.put("isPaid", false)
        data.put("orderId", "")
        data.put("amount", 0)
        data.put("activeStatus", if (storedStatus == 2) 2 else 0)
        data.put("autoTimerCount", (record["auto_timer_count"] as? Number)?.toInt() ?: 0)
        data.put("loginCount", (record["loginCount"] as? Number)?.toInt() ?: 0)
        data.put("email", record["email"] ?: "")
        return ok(JSONObject().put("success", true).put("data", data))
    }

    private val PAYMENT_FIELDS = setOf("isPaid", "orderId", "amount", "activeStatus", "paidTime", "auto_timer_count")

    private fun userRecord(deviceId: String): MutableMap<String, Any?> =
        users.getOrPut(deviceId) { linkedMapOf("deviceId" to deviceId, "createTime" to now()) }

    // ---------------------------------------------------------------- feedback

    /** POST JSON {contact, content, submit_time, device_id}: kept per device up to the per-device limit. */
    private fun submitFeedback(request: Request): Reply {
        val deviceId = request.str("device_id")
        val content = request.str("content")
        if (deviceId.isEmpty()) return result(false, "缺少设备ID")
        if (content.isEmpty()) return result(false, "留言内容不能为空")
        val list = feedback.getOrPut(deviceId) { mutableListOf() }
        if (list.size >= Constants.FEEDBACK_MAX_PER_DEVICE) {
            return result(false, "留言次数已达上限（每台设备最多${Constants.FEEDBACK_MAX_PER_DEVICE}条）")
        }
        if (list.any { it.content == content }) return result(false, "请勿重复提交相同内容")
        list.add(Feedback(request.str("contact"), content, request.str("submit_time").ifEmpty { now() }))
        return result(true, "留言提交成功")
    }

    // ---------------------------------------------------------------- email sign-in stand-in

    /** POST JSON {email, device_id}: makes a 4-digit code for the email and prints it (no mail is sent). */
    private fun sendEmailCode(request: Request): Reply {
        val email = normalizeEmail(request.str("email"))
        val deviceId = request.str("device_id")
        if (!EMAIL.matches(email)) return result(false, "邮箱地址格式不正确")
        if (deviceId.isEmpty()) return result(false, "设备信息异常")
        if (boundElsewhere(email, deviceId)) return result(false, "该邮箱已被绑定")
        val code = newCode()
        bindCodes[email] = code
        println("[LocalBackend] code for $email: $code")
        return result(true, "验证码已发送")
    }

    /** POST JSON {email, device_id, code} */
    private fun verifyEmailCode(request: Request): Reply {
        val email = normalizeEmail(request.str("email"))
        val deviceId = request.str("device_id")
        codeFormatError(request.str("code"))?.let { return result(false, it) }
        if (boundElsewhere(email, deviceId)) return result(false, "该邮箱已被绑定")
        val expected = bindCodes[email]
        if (expected == null || request.str("code") != expected) return result(false, "验证失败：验证码错误或已过期")
        bindCodes.remove(email)
        verifiedEmails.add("$deviceId|$email")
        return result(true, "验证成功")
    }

    /** POST JSON {email, device_id}: binds an email verified from this device to it. */
    private fun updateDeviceEmail(request: Request): Reply {
        val email = normalizeEmail(request.str("email"))
        val deviceId = request.str("device_id")
        if (deviceId.isEmpty()) return result(false, "设备不存在")
        if (!EMAIL.matches(email)) return result(false, "邮箱地址格式不正确")
        if (boundElsewhere(email, deviceId)) return result(false, "该邮箱已被其他设备绑定")
        if (!verifiedEmails.remove("$deviceId|$email")) return result(false, "更新邮箱失败：邮箱未通过验证码校验")
        userRecord(deviceId)["email"] = email
        return result(true, "邮箱绑定成功")
    }

    /** POST JSON {email, device_id}: code for unbinding, only for the email bound to this device. */
    private fun sendUnbindEmailCode(request: Request): Reply {
        val email = normalizeEmail(request.str("email"))
        val deviceId = request.str("device_id")
        if (email.isEmpty() || users[deviceId]?.get("email") != email) return result(false, "该邮箱未绑定本设备")
        val code = newCode()
        unbindCodes[email] = code
        println("[LocalBackend] code for $email: $code")
        return result(true, "验证码已发送")
    }

    /** POST JSON {email, device_id, code}: clears the device's email. */
    private fun unbindDeviceEmail(request: Request): Reply {
        val email = normalizeEmail(request.str("email"))
        val deviceId = request.str("device_id")
        codeFormatError(request.str("code"))?.let { return result(false, it) }
        val record = users[deviceId]
        if (record == null || email.isEmpty() || record["email"] != email) return result(false, "该邮箱未绑定本设备")
        val expected = unbindCodes[email]
        if (expected == null || request.str("code") != expected) return result(false, "验证失败：验证码错误或已过期")
        unbindCodes.remove(email)
        record.remove("email")
        return result(true, "邮箱解绑成功")
    }

    private fun codeFormatError(code: String): String? = when {
        code.isEmpty() -> "验证码不能为空"
        !CODE.matches(code) -> "验证码必须是4位数字"
        else -> null
    }

    /** the email is bound to a device other than this one */
    private fun boundElsewhere(email: String, deviceId: String): Boolean =
        users.any { (id, record) -> id != deviceId && record["email"] == email }

    private val CODE = Regex("^\\d{4}$")
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    private fun newCode(): String = String.format(Locale.US, "%04d", random.nextInt(10000))

    // ---------------------------------------------------------------- review screenshots

    /** POST multipart (device_id, device_brand, file): kept under the file's name; nothing is activated by it. */
    private fun uploadScreenshot(request: Request): Reply {
        val boundary = request.contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return json(400, JSONObject().put("success", false).put("message", "缺少上传文件"))
        val parts = parseMultipart(request.body, boundary)
        val file = parts.firstOrNull { it.name == "file" && it.filename != null }
            ?: return json(400, JSONObject().put("success", false).put("message", "缺少上传文件"))
        val deviceId = parts.firstOrNull { it.name == "device_id" }?.let { String(it.content, Charsets.UTF_8) } ?: ""
        val filename = safeName(file.filename!!).ifEmpty { safeName(deviceId) + ".jpg" }
        if (file.content.isEmpty()) return json(400, JSONObject().put("success", false).put("message", "文件为空"))
        screenshots[filename] = file.content
        return ok(JSONObject().put("success", true).put("message", "上传成功，等待审核").put("filename", filename))
    }

    /** GET/HEAD review_screenshots/<file> */
    private fun screenshot(name: String): Reply {
        val bytes = synchronized(lock) { screenshots[safeName(name)] } ?: return notFound()
        val type = when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
        return Reply(200, bytes, type)
    }

    private fun safeName(name: String) = name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9_.\\-\\u4e00-\\u9fa5]"), "_").trimStart('.')

    private class Part(val name: String, val filename: String?, val content: ByteArray)

    private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
        val delimiter = ("--$boundary").toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            var start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            if (start + 1 < body.size && body[start] == '\r'.code.toByte() && body[start + 1] == '\n'.code.toByte()) start += 2
            val next = indexOf(body, delimiter, start)
            if (next < 0) break
            var end = next
            if (end - 2 >= start && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
            val split = indexOf(body, headerEnd, start)
            if (split in start..end) {
                val headers = String(body, start, split - start, Charsets.UTF_8)
                val name = Regex("(?<![A-Za-z])name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: ""
                val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val contentStart = split + headerEnd.size
                parts.add(Part(name, filename, if (contentStart <= end) body.copyOfRange(contentStart, end) else ByteArray(0)))
            }
            pos = next
        }
        return parts
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        var i = maxOf(from, 0)
        while (i <= haystack.size - needle.size) {
            var j = 0
            while (j < needle.size && haystack[i + j] == needle[j]) j++
            if (j == needle.size) return i
            i++
        }
        return -1
    }
}
