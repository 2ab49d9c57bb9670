/*
 * Shows a non-cancellable dialog that asks a backend for a payment QR link, draws it as a bitmap
 * and polls the backend until the order is paid. Creation inflates the layout and calls
 * generateQRCode, which builds an order ID and fetches the link on an IO coroutine, then on the
 * main thread shows the image and starts two main-looper timers: a 60 s refresh task and a 3 s
 * status poll. Each poll runs queryPaymentStatus on IO and acts on the main thread: success stores
 * premium status unless in the sponsor flow, calls back and dismisses, while failed statuses
 * regenerate the code. Closing, refreshing and detaching all stop both timers.
 */
package com.renvoro.alarm.payment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.renvoro.alarm.databinding.DialogQrPaymentBinding
import com.renvoro.alarm.ui.dialog.PaymentAwareDialog
import com.renvoro.alarm.utils.ApiConfig
import com.renvoro.alarm.utils.DeviceInfoManager
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.renvoro.alarm.utils.QRCodeGenerator
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Callers pass a display price and product name that are sent to the backend as-is; isSponsorFlow
 * adds a sponsor flag to the request and skips the local premium unlock on success.
 */
class QRPaymentDialog(
    context: Context,
    private val price: String,
    private val productName: String,
    internal val callback: PaymentCallback,
    internal val isSponsorFlow: Boolean = false
) : PaymentAwareDialog(context) {

    internal lateinit var binding: DialogQrPaymentBinding
    internal val TAG = "QRPaymentDialog"
    private val paymentManager: PaymentManager = PaymentManager.getInstance(context)
    /**
     * Written by each generateQRCode run and read by every status query, so a refresh switches
     * polling to the new order; stays empty until the first generation, and queries are skipped
     * while empty.
     */
    internal var orderId = ""
    private var codeUrl = ""
    /**
     * The poll runnable checks this before each query; clearing it stops any later reposting even
     * if a callback is already queued.
     */
    private val isCheckingPayment = AtomicBoolean(false)
    /**
     * Main-looper handler that runs the poll loop, the expiry refresh and the error retries, so
     * all of them touch the views on the UI thread.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private var queryRunnable: Runnable? = null
    /**
     * Counts polls for the current QR code only; startPaymentQuery sets it back to zero.
     */
    private var queryCount = 0
    private var queryJob: Job? = null
    private val QUERY_INTERVAL = 3000L
    private var qrCodeRefreshTask: Runnable? = null
    private val QR_CODE_EXPIRY_TIME = 60000L
    /**
     * With a 3000 ms interval, 20 polls span about 60 s, which matches the 60000 ms expiry after
     * which the code is regenerated.
     */
    private val MAX_QUERY_COUNT = 20
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 移除默认的Dialog标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        
        // 使用ViewBinding
        binding = DialogQrPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 设置窗口属性
        window?.let { window ->
            window.setGravity(Gravity.CENTER)
            // Copies the current attributes so that only width and height change and the other
            // window settings are kept.
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(window.attributes)
            // Takes 90% of the screen width, e.g. 1080 px gives 972 px.
            layoutParams.width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        
        // 禁止点击外部取消
        setCancelable(false)
        
        initView()
        initListeners()
        generateQRCode()
    }
    
    private fun initView() {
        binding.tvProductName.text = productName
    }
    
    private fun initListeners() {
        // Both timers are stopped before the callback so no poll or refresh fires after the caller
        // is told the payment was cancelled.
        binding.imgClose.setOnClickListener {
            stopPaymentQuery()
            cancelQRCodeRefresh()
            callback.onPaymentCancelled()
            dismiss()
        }
    }
    
    /**
     * Must run on the main thread because it touches views; it resets the UI to loading, stops the
     * old poll and expiry timer, then requests a brand-new order and code.
     */
    internal fun refreshQRCode() {
        // 显示加载状态
        binding.progressBar.visibility = View.VISIBLE
        binding.tvError.visibility = View.GONE
        binding.imgQRCode.setImageBitmap(null)
        binding.tvInstructions.text = "请使用微信扫一扫\n扫描上方二维码完成支付"
        
        // 停止当前的支付查询
        stopPaymentQuery()
        cancelQRCodeRefresh()
        
        // 生成新的二维码
        generateQRCode()
    }
    
    /**
     * Fetches the link off the main thread and switches back for all view and handler work; an
     * empty link, a null bitmap and any exception all show the error text and retry via
     * refreshQRCode after 3 s, so failures keep retrying while the dialog lives.
     */
    private fun generateQRCode() {
        // 在后台线程生成二维码
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 生成特定格式的订单ID: LST-T+Ymd+Hms+-R+4位验证码
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                val formattedTime = dateFormat.format(Date())
                // The suffix is zero-padded to four digits, e.g. 42 becomes "0042", giving an ID
                // such as LST-T followed by 14 time digits, then -R0042.
                val randomNum = (0..9999).random()
                val randomSuffix = "%04d".format(Locale.US, randomNum)
                orderId = "LST-T${formattedTime}-R${randomSuffix}"
                
                LogUtils.d(TAG, "生成订单ID: $orderId")
                
                // 获取二维码链接
                val qrCodeUrl = getQRCodeUrl(orderId, price, productName)
                
                if (qrCodeUrl.isNotEmpty()) {
                    codeUrl = qrCodeUrl
                    
                    // 使用QRCodeGenerator生成二维码
                    val qrBitmap = QRCodeGenerator.generateQRCode(qrCodeUrl)
                    
                    // 切换到主线程更新 UI
                    withContext(Dispatchers.Main) {
                        // Polling starts only once a bitmap is shown, so the user never waits on
                        // an order they cannot see.
                        if (qrBitmap != null) {
                            binding.imgQRCode.setImageBitmap(qrBitmap)
                            binding.progressBar.visibility = View.GONE
                            binding.tvError.visibility = View.GONE
                            
                            // 设置二维码自动刷新定时器
                            scheduleQRCodeRefresh()
                            
                            // 开始查询支付状态
                            startPaymentQuery()
                            
                            // 显示二维码说明
                            binding.tvInstructions.text = "请使用微信扫一扫\n扫描上方二维码完成支付"
                        } else {
                            // 显示错误
                            binding.progressBar.visibility = View.GONE
                            binding.tvError.visibility = View.VISIBLE
                            
                            // 3秒后重试
                            handler.postDelayed({
                                refreshQRCode()
                            }, 3000)
                        }
                    }
                } else {
                    // 在主线程更新UI
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.GONE
                        binding.tvError.visibility = View.VISIBLE
                        
                        // 3秒后重试
                        handler.postDelayed({
                            refreshQRCode()
                        }, 3000)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "生成二维码时出错: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    binding.tvError.visibility = View.VISIBLE
                    
                    // 3秒后重试
                    handler.postDelayed({
                        refreshQRCode()
                    }, 3000)
                }
            }
        }
    }
    
    /**
     * Replaces any pending expiry task first, so at most one refresh is queued through this field
     * at a time.
     */
    internal fun scheduleQRCodeRefresh() {
        cancelQRCodeRefresh()
        qrCodeRefreshTask = Runnable {
            LogUtils.d(TAG, "二维码已过期，自动刷新")
            refreshQRCode()
        }
        // Fires 60 s after the code appears and calls refreshQRCode, which issues a new order ID.
        handler.postDelayed(qrCodeRefreshTask!!, QR_CODE_EXPIRY_TIME)
    }
    
    /**
     * Only the task stored in qrCodeRefreshTask is removed.
     */
    internal fun cancelQRCodeRefresh() {
        qrCodeRefreshTask?.let {
            handler.removeCallbacks(it)
        }
        qrCodeRefreshTask = null
    }
    
    /**
     * Sends a GET with the order details as query parameters and returns the code_url from a JSON
     * reply whose own code is 200; every other outcome, including network errors, is logged and
     * returns an empty string, which the caller treats as failure.
     */
    private suspend fun getQRCodeUrl(orderId: String, price: String, productName: String): String {
        try {
            // 获取设备ID
            val deviceInfoManager = DeviceInfoManager(context)
            val deviceId = deviceInfoManager.getDeviceId()
            LogUtils.d(TAG, "当前设备ID: $deviceId")
            
            // 获取应用版本号
            var appVersion = "unknown"
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // Keeps "unknown" when the package lookup fails or versionName is null.
                appVersion = packageInfo.versionName ?: appVersion
            } catch (e: Exception) {
                // 忽略错误
            }
            
            // 使用URL参数方式构建请求URL
            val urlBuilder = StringBuilder(ApiConfig.API_WECHAT_NATIVE_PAY_V3)
            // Every value is URL-encoded as UTF-8 so spaces or non-ASCII product names do not
            // break the query string.
            urlBuilder.append("?orderId=").append(URLEncoder.encode(orderId, "UTF-8"))
            urlBuilder.append("&productId=").append(URLEncoder.encode("com.renvoro.alarm.full_version", "UTF-8"))
            urlBuilder.append("&price=").append(URLEncoder.encode(price, "UTF-8"))
            urlBuilder.append("&productName=").append(URLEncoder.encode(productName, "UTF-8"))
            urlBuilder.append("&deviceId=").append(URLEncoder.encode(deviceId, "UTF-8"))
            urlBuilder.append("&appVersion=").append(URLEncoder.encode(appVersion, "UTF-8"))
            // 标记捐赠流程
            if (isSponsorFlow) {
                // Sent only in the sponsor flow; otherwise the parameter is left out.
                urlBuilder.append("&sponsor=1")
            }
            
            val apiUrl = urlBuilder.toString()
            LogUtils.d(TAG, "请求二维码链接，URL: $apiUrl")
            
            // A new client with 15 s connect, read and write timeouts is built per call; execute
            // below blocks, which is why this runs on the IO dispatcher.
            val client = OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
            
            // 使用GET请求
            val request = Request.Builder()
                .url(apiUrl)
                .get()
                .build()
            
            val response = client.newCall(request).execute()
            val code = response.code
            // A missing body becomes an empty string, which then fails the brace search and ends
            // in the "no JSON" log.
            val responseBody = response.body?.string() ?: ""
            
            LogUtils.d(TAG, "API响应码: $code")
            LogUtils.d(TAG, "API响应体: $responseBody")
            
            if (code == 200) {
                try {
                    // 尝试从响应中提取有效的JSON部分
                    val startIdx = responseBody.indexOf("{")
                    // Cuts from the first "{" to the last "}" so text around the JSON is ignored;
                    // for a body like xx{"code":200}yy only {"code":200} is parsed.
                    val endIdx = responseBody.lastIndexOf("}")
                    
                    if (startIdx >= 0 && endIdx > startIdx) {
                        val jsonContent = responseBody.substring(startIdx, endIdx + 1)
                        LogUtils.d(TAG, "提取的JSON部分: $jsonContent")
                        
                        val jsonResponse = JSONObject(jsonContent)
                        // This shadows the HTTP status above: from here on code is the JSON field,
                        // defaulting to -1 when absent.
                        val code = jsonResponse.optInt("code", -1)
                        
                        if (code == 200) {
                            val dataObject = jsonResponse.optJSONObject("data")
                            if (dataObject != null && dataObject.has("code_url")) {
                                val codeUrl = dataObject.getString("code_url")
                                LogUtils.d(TAG, "成功获取二维码链接: $codeUrl")
                                return codeUrl
                            }
                        } else {
                            val message = jsonResponse.optString("message", "未知错误")
                            LogUtils.e(TAG, "获取二维码链接失败: $message")
                        }
                    } else {
                        LogUtils.e(TAG, "响应中未找到有效的JSON数据")
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "解析JSON响应时出错: ${e.message}", e)
                }
            } else {
                LogUtils.e(TAG, "API请求失败，响应码: $code")
            }
            
            // Reached when HTTP or JSON code is not 200, when the brace search fails, when parsing
            // throws, or when data lacks code_url.
            return ""
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取二维码链接时出错: ${e.message}", e)
            return ""
        }
    }
    
    /**
     * The counter is reset before stopping the old loop, and the flag is set only after, so the
     * new runnable is the only one that can pass the flag check.
     */
    internal fun startPaymentQuery() {
        queryCount = 0 // 重置查询计数
        stopPaymentQuery() // 先停止之前可能存在的查询
        isCheckingPayment.set(true)
        
        queryRunnable = object : Runnable {
            override fun run() {
                // Run 1 to 20 each query and repost 3 s later; the 21st run finds the count at 20
                // and stops polling. If the flag was cleared instead, the runnable just ends
                // without reposting.
                if (isCheckingPayment.get() && queryCount < MAX_QUERY_COUNT) {
                    queryCount++
                    queryPaymentStatus()
                    // 继续定时查询
                    handler.postDelayed(this, QUERY_INTERVAL)
                } else if (queryCount >= MAX_QUERY_COUNT) {
                    // 达到最大尝试次数，停止查询
                    stopPaymentQuery()
                }
            }
        }
        
        // 开始第一次查询
        handler.post(queryRunnable!!)
    }
    
    /**
     * Stops the poll loop in three ways: clears the flag, removes the queued runnable and cancels
     * the IO job from the latest query; the count and order ID are left as they are.
     */
    internal fun stopPaymentQuery() {
        isCheckingPayment.set(false)
        queryRunnable?.let {
            handler.removeCallbacks(it)
        }
        queryRunnable = null
        queryJob?.cancel()
        queryJob = null
    }
    
    private fun queryPaymentStatus() {
        // Nothing to ask about before the first order ID exists.
        if (orderId.isEmpty()) return
        
        // Each poll starts its own coroutine and overwrites queryJob, so stopPaymentQuery can
        // cancel only the most recent one.
        queryJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                // 构建查询URL
                val urlBuilder = StringBuilder(ApiConfig.API_CHECK_PAYMENT)
                urlBuilder.append("?order_id=").append(URLEncoder.encode(orderId, "UTF-8"))
                
                val apiUrl = urlBuilder.toString()
                LogUtils.d(TAG, "查询支付状态URL: $apiUrl")
                
                val client = OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build()
                
                // 使用GET请求
                val request = Request.Builder()
                    .url(apiUrl)
                    .get()
                    .build()
                
                val response = client.newCall(request).execute()
                val code = response.code
                val responseBody = response.body?.string() ?: ""
                
                LogUtils.d(TAG, "查询支付结果API响应码: $code")
                
                if (code == 200) {
                    // 尝试从响应中提取有效的JSON部分
                    val startIdx = responseBody.indexOf("{")
                    val endIdx = responseBody.lastIndexOf("}")
                    
                    if (startIdx >= 0 && endIdx > startIdx) {
                        val jsonContent = responseBody.substring(startIdx, endIdx + 1)
                        LogUtils.d(TAG, "查询支付结果API响应: $jsonContent")
                        
                        try {
                            val jsonResponse = JSONObject(jsonContent)
                            // Like the HTTP status, a missing code gives -1, and then no status is
                            // read and polling simply goes on.
                            val statusCode = jsonResponse.optInt("code", -1)
                            
                            if (statusCode == 200) {
                                val dataObject = jsonResponse.optJSONObject("data")
                                
                                if (dataObject != null) {
                                    // An absent status gives an empty string, which falls into the
                                    // unknown-status branch and leaves polling running.
                                    val status = dataObject.optString("status", "")
                                    
                                    // 根据支付状态更新UI
                                    withContext(Dispatchers.Main) {
                                        when (status) {
                                            "SUCCESS" -> {
                                                // 支付成功
                                                LogUtils.d(TAG, "检测到支付成功，立即关闭对话框")
                                                
                                                // 停止查询并立即关闭对话框
                                                stopPaymentQuery()
                                                // Both timers stop before the callback so a queued
                                                // refresh cannot replace the order after it has been
                                                // paid.
                                                cancelQRCodeRefresh()
                                                
                                                // 获取服务器返回的实付金额
                                                var realAmount = 0.0
                                                // The amount is read again from the same JSON; when
                                                // missing it stays 0.0, and that value is both sent
                                                // to the server record and passed to the callback.
                                                try {
                                                    val statusData = JSONObject(jsonContent).optJSONObject("data")
                                                    realAmount = statusData?.optDouble("amount", 0.0) ?: 0.0

                                                    // 捐赠流程：不解锁高级版
                                                    if (!isSponsorFlow) {
                                                        // Only the purchase flow records the payment and
                                                        // marks premium; an exception here is logged and the
                                                        // success callback and dismiss still follow.
                                                        val pm = PaymentManager.getInstance(context)
                                                        pm.recordPaymentToServer(orderId, realAmount.toFloat())
                                                        pm.savePremiumStatus(true)
                                                    }
                                                } catch (e: Exception) {
                                                    LogUtils.e(TAG, "保存支付结果到本地失败: ${e.message}")
                                                }

                                                // 立即回调成功
                                                callback.onPaymentSuccess(orderId, realAmount)

                                                // 立即关闭对话框
                                                dismiss()
                                            }
                                            "NOTPAY", "USERPAYING" -> {
                                                // 待支付或支付中，继续查询
                                                LogUtils.d(TAG, "支付状态: $status，继续等待")
                                            }
                                            "PAYERROR", "REVOKED", "CLOSED" -> {
                                                // 支付失败、已撤销或已关闭，刷新二维码
                                                binding.tvInstructions.text = "支付已取消或失败，正在刷新二维码..."
                                                // refreshQRCode already stops polling; the new
                                                // code's poll starts only after its network call
                                                // returns in a later main-thread task, so the stop
                                                // below cannot cancel it.
                                                refreshQRCode()
                                                stopPaymentQuery()
                                            }
                                            else -> {
                                                // 其他未知状态
                                                LogUtils.d(TAG, "未知支付状态: $status")
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "解析查询结果JSON时出错: ${e.message}", e)
                        }
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "查询支付结果时出错: ${e.message}", e)
                // 只记录错误，不影响下一次查询
            }
        }
    }
    
    /**
     * Covers every way the window goes away, including dismiss after success, so no timer keeps
     * posting to a detached dialog.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPaymentQuery()
        cancelQRCodeRefresh()
    }
}
