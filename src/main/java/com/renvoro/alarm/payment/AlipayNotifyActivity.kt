/*
 * Reads the Alipay return URI's query string into a key-value map. When resultStatus is 9000, it
 * records the order and amount through PaymentManager and reports success. onCreate and
 * onNewIntent both feed the same handler, so a first launch and a redelivered intent are treated
 * alike. Each outcome that reaches the status check goes out as a PAYMENT_RESULT broadcast with a
 * success flag and a message, and the activity finishes after every attempt.
 */
package com.renvoro.alarm.payment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager

/**
 * 支付宝支付回调Activity，用于处理支付宝支付后的回调
 */
class AlipayNotifyActivity : AppCompatActivity() {

    /**
     * The action and extra names match those in WeChatPayService, so one receiver filtering on
     * this action gets results from both payment paths.
     */
    companion object {
        const val ACTION_PAYMENT_RESULT = "com.renvoro.alarm.PAYMENT_RESULT"
        const val EXTRA_PAYMENT_SUCCESS = "payment_success"
        const val EXTRA_PAYMENT_MESSAGE = "payment_message"
    }

    private lateinit var paymentManager: PaymentManager

    private val TAG = "AlipayNotifyActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化支付管理器
        paymentManager = PaymentManager.getInstance(this)

        // 处理支付回调
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored, so this activity does not finish until another intent arrives.
        intent?.let {
            handleIntent(it)
        }
    }

    /**
     * 处理Intent
     */
    private fun handleIntent(intent: Intent) {
        try {
            val uri: Uri? = intent.data
            // With no data URI or no query string, nothing is broadcast and the activity just
            // finishes.
            if (uri != null) {
                val params = uri.query
                LogUtils.d(TAG, "支付宝回调参数: $params")

                // 解析支付结果
                params?.let {
                    val paramMap = parseParams(it)
                    val resultStatus = paramMap["resultStatus"]

                    // 9000表示支付成功
                    if (resultStatus == "9000") {
                        LogUtils.d(TAG, "支付宝支付成功")
                        // 从回调参数中获取订单号和付款金额
                        val orderId = paramMap["out_trade_no"] ?: paymentManager.getLastOrderId()
                        // A missing order number falls back to PaymentManager's last order id, and
                        // a missing or unparseable amount is recorded as 0.01.
                        val amount = paramMap["total_amount"]?.toFloatOrNull() ?: 0.01f
                        // 记录支付金额
                        paymentManager.recordPayment(orderId, amount)
                        // 发送支付成功广播
                        sendPaymentBroadcast(true, "支付成功")
                    } else {
                        LogUtils.e(TAG, "支付宝支付失败，状态码: $resultStatus")
                        sendPaymentBroadcast(false, "支付失败，状态码: $resultStatus")
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理支付宝回调异常: ${e.message}", e)
            sendPaymentBroadcast(false, "支付异常: ${e.message}")
        }
        // This runs after both the normal and the exception paths, so every handled intent closes
        // the activity.
        finish()
    }

    /**
     * 解析参数
     */
    private fun parseParams(params: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        params.split("&").forEach {
            val pair = it.split("=")
            // Segments without exactly one '=' are dropped, such as "flag" or "a=b=c", and a
            // repeated key keeps its last value.
            if (pair.size == 2) {
                result[pair[0]] = pair[1]
            }
        }
        return result
    }

    /**
     * 发送支付结果广播
     */
    private fun sendPaymentBroadcast(success: Boolean, message: String) {
        val intent = Intent(ACTION_PAYMENT_RESULT).apply {
            putExtra(EXTRA_PAYMENT_SUCCESS, success)
            putExtra(EXTRA_PAYMENT_MESSAGE, message)
        }
        sendBroadcast(intent)
    }
}
