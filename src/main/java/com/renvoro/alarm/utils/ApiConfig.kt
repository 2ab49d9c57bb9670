/*
 * Builds each server endpoint URL on demand from one of two bases: a system-property override, or
 * the default host with the current protocol. Every endpoint is a getter and nothing is cached. A
 * protocol switch or a newly set property therefore changes every later URL at once. isOverrideUrl
 * lets callers recognise override addresses, which keep their own protocol.
 */
package com.renvoro.alarm.utils

/**
 * 服务器接口地址配置
 *
 * 默认基地址为厂商服务器（协议由 [useHttps] 决定，连续连接失败时由 NetworkHelper 调用 [switchProtocol] 切换）。
 * 运行时可用 Java 系统属性 `renvoro.api.base`（例如 `http://127.0.0.1:8080/php-api/`）把全部接口指向本地服务器；
 * 该属性在每次拼接地址时读取，设置后按原样使用（含其协议）。
 */
object ApiConfig {

    /** 指向其他服务器的系统属性名 */
    const val API_BASE_PROPERTY = "renvoro.api.base"

    /** 厂商服务器主机与接口目录 */
    private const val DEFAULT_HOST = "www.vendor.example"
    private const val DEFAULT_PATH = "/app/alarm/php-api/"

    /** 当前是否使用 HTTPS 访问默认服务器 */
    @Volatile
    var useHttps: Boolean = true

    /** 当前协议："https" 或 "http" */
    val currentProtocol: String
        get() = if (useHttps) "https" else "http"

    /** 在 HTTPS 与 HTTP 之间切换 */
    fun switchProtocol() {
        // Each call flips the protocol, so two calls return to the starting one. @Volatile makes
        // the new value visible to other request threads.
        useHttps = !useHttps
    }

    /** 接口基地址（以 / 结尾） */
    val baseUrl: String
        get() {
            // A blank or whitespace-only property counts as unset and falls through to the default
            // host.
            val override = System.getProperty(API_BASE_PROPERTY)?.trim()
            if (!override.isNullOrEmpty()) {
                // A missing trailing slash is added, so appending a file name such as
                // check_payment.php forms a separate path segment.
                return if (override.endsWith("/")) override else "$override/"
            }
            return "$currentProtocol://$DEFAULT_HOST$DEFAULT_PATH"
        }

    /**
     * 地址是否属于 `renvoro.api.base` 指定的服务器：这类地址按给定协议访问，不升级为 HTTPS
     */
    fun isOverrideUrl(url: String): Boolean {
        val override = System.getProperty(API_BASE_PROPERTY)?.trim()
        if (override.isNullOrEmpty()) return false
        // Trailing slashes are dropped from the override before the case-insensitive prefix test,
        // so a base given with or without a final slash matches the same URLs.
        return url.startsWith(override.trimEnd('/'), ignoreCase = true)
    }

    // 设备激活 / 付款查询（?deviceId= / ?order_id= / ?email=）
    val API_CHECK_PAYMENT: String get() = baseUrl + "check_payment.php"
    // 版本检查（?version_code=）
    val API_CHECK_VERSION: String get() = baseUrl + "check_version.php"
    // 用户数据拉取 / 上报
    val API_GET_USER_DATA: String get() = baseUrl + "get_user_data.php"
    val API_UPDATE_USER_DATA: String get() = baseUrl + "update_user_data.php"
    // 付款记录
    val API_PAYMENT_RECORD: String get() = baseUrl + "payment_record.php"
    // 设备绑定（受邀设备）查询
    val API_CHECK_DEVICE_BIND: String get() = baseUrl + "check_device_bind.php"
    // 管理员身份查询（?email=）
    val API_CHECK_ADMIN: String get() = baseUrl + "check_admin.php"
    // 激活转移
    val API_TRANSFER_ACTIVATION: String get() = baseUrl + "transfer_activation.php"
    // 好评截图上传与查看（图片目录不以 / 结尾）
    val API_UPLOAD_REVIEW_SCREENSHOT: String get() = baseUrl + "upload_review_screenshot.php"
    val REVIEW_SCREENSHOT_PIC_BASE_URL: String get() = baseUrl + "review_screenshots"
    // 微信 Native 支付下单（返回 code_url）
    val API_WECHAT_NATIVE_PAY_V3: String get() = baseUrl + "wechat_native_pay_v3.php"
    // 邮箱验证码、绑定与解绑
    val API_SEND_EMAIL_CODE: String get() = baseUrl + "send_email_code.php"
    val API_VERIFY_EMAIL_CODE: String get() = baseUrl + "verify_email_code.php"
    val API_UPDATE_DEVICE_EMAIL: String get() = baseUrl + "update_device_email.php"
    val API_SEND_UNBIND_EMAIL_CODE: String get() = baseUrl + "send_unbind_email_code.php"
    val API_UNBIND_DEVICE_EMAIL: String get() = baseUrl + "unbind_device_email.php"
    // 赞助：记录、本机赞助合计、致谢名单
    val API_SPONSOR_RECORD: String get() = baseUrl + "sponsor_record.php"
    val API_SPONSOR_LEDGER: String get() = baseUrl + "sponsor_ledger.php"
    val API_SPONSOR_THANKS_LIST: String get() = baseUrl + "sponsor_thanks_list.php"
    // 意见反馈
    val API_SUBMIT_FEEDBACK: String get() = baseUrl + "submit_feedback.php"
}
