/*
 * Acts as the WeChat SDK event handler: each start command hands its intent to a newly created
 * WeChat API object, which calls back onResp with the payment outcome. On success, the service
 * reads the last order id and amount stored by PaymentManager and reports them to the server.
 * Every pay response becomes the same PAYMENT_RESULT broadcast that the Alipay activity sends, and
 * the service stops itself after any response.
 */
package com.renvoro.alarm.payment

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付服务，用于处理微信支付回调
 */
class WeChatPayService : Service(), IWXAPIEventHandler {

    companion object {
        const val ACTION_PAYMENT_RESULT = "com.renvoro.alarm.PAYMENT_RESULT"
        const val EXTRA_PAYMENT_SUCCESS = "payment_success"
        const val EXTRA_PAYMENT_MESSAGE = "payment_message"
    }

    private val TAG = "WeChatPayService"
    private val APP_ID = "YOUR_WECHAT_APP_ID"

    // 支付相关常量
    private var PAY_SUCCESS = 0
    private val PAY_CANCEL = -2

    private lateinit var paymentManager: PaymentManager

    override fun onCreate() {
        super.onCreate()
        paymentManager = PaymentManager.getInstance(this)
    }

    /**
     * Returning null means the service cannot be bound and works only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val wxApi = WXAPIFactory.createWXAPI(this, APP_ID)
            // The SDK parses the intent and dispatches to onReq or onResp on this object; any
            // exception it throws is only logged.
            wxApi.handleIntent(intent, this)
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理微信支付回调失败: ${e.message}", e)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onReq(baseReq: BaseReq ?) {
        // 空实现
    }

    override fun onResp(baseResp: BaseResp?) {
        // Responses of other command types, or a null response, skip every branch but still reach
        // stopSelf below.
        if (baseResp != null && baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when {
                baseResp.errCode == PAY_SUCCESS -> {
                    LogUtils.d(TAG, "微信支付成功")
                    // 调用PaymentManager的服务器记录功能
                    val orderId = paymentManager.getLastOrderId()
                    // The amount comes from the stored last_payment_amount, defaulting to 0.01,
                    // and the server is only told when a last order id exists.
                    val amount = paymentManager.getSharedPreferences().getFloat("last_payment_amount", 0.01f)
                    if (orderId.isNotEmpty()) {
                        paymentManager.recordPaymentToServer(orderId, amount)
                    }
                    sendPaymentBroadcast(true, "支付成功")
                }
                // Error code -2 is reported as a user cancel; any code other than 0 or -2 is a
                // failure whose message carries that code.
                baseResp.errCode == PAY_CANCEL -> {
                    LogUtils.d(TAG, "用户取消支付")
                    sendPaymentBroadcast(false, "用户取消支付")
                }
                else -> {
                    LogUtils.e(TAG, "微信支付失败，错误码: ${baseResp.errCode}")
                    sendPaymentBroadcast(false, "支付失败，错误码: ${baseResp.errCode}")
                }
            }
        }
        // 支付完成后停止服务
        stopSelf()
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
