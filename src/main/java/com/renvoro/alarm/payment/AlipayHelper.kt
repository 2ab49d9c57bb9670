package com.renvoro.alarm.payment

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renvoro.alarm.utils.LogUtils

/**
 * 支付宝支付入口。
 *
 * 本构建不含支付宝 SDK：[doPay] 不发起任何扣款，始终以失败回调结束，从不报告支付成功。
 * 激活仍需经服务器确认（扫码支付或激活状态查询）。
 */
class AlipayHelper {

    private var appContext: Context? = null

    companion object {
        private const val TAG = "AlipayHelper"

        /** 支付渠道不可用 */
        const val ERROR_UNAVAILABLE = -1

        @Volatile
        private var instance: AlipayHelper? = null

        fun getInstance(): AlipayHelper {
            return instance ?: synchronized(this) {
                instance ?: AlipayHelper().also { instance = it }
            }
        }
    }

    /** 保存应用上下文 */
    fun init(context: Context) {
        appContext = context.applicationContext
        LogUtils.d(TAG, "支付宝支付初始化（未集成SDK）")
    }

    /**
     * 发起支付宝支付：没有可用的支付宝 SDK，直接在主线程回调失败。
     */
    fun doPay(
        activity: Activity,
        orderId: String,
        productId: String,
        price: String,
        productName: String,
        productDesc: String,
        callback: PaymentCallback
    ) {
        LogUtils.d(TAG, "支付宝支付不可用: orderId=$orderId, productId=$productId, price=$price, product=$productName")
        Handler(Looper.getMainLooper()).post {
            callback.onPaymentFailure(ERROR_UNAVAILABLE, "支付宝支付暂不可用，请使用其他支付方式")
        }
    }
}
