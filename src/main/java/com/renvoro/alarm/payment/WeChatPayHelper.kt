package com.renvoro.alarm.payment

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renvoro.alarm.utils.LogUtils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信 App 支付入口。
 *
 * App 支付需要服务器下发的预支付参数（prepayId、签名），本应用的服务器接口只提供扫码（Native）下单，
 * 因此 [doPay] 不会调起微信，而是以失败回调结束（未安装微信时提示安装）。
 * 微信回调（WXPayEntryActivity）通过 [handlePayResult] 把结果交给等待中的回调。
 */
class WeChatPayHelper private constructor() {

    private var api: IWXAPI? = null
    private var pendingCallback: PaymentCallback? = null

    companion object {
        private const val TAG = "WeChatPayHelper"
        const val APP_ID = "YOUR_WECHAT_APP_ID"

        /** 支付渠道不可用 */
        const val ERROR_UNAVAILABLE = -1

        @Volatile
        private var instance: WeChatPayHelper? = null

        fun getInstance(): WeChatPayHelper {
            return instance ?: synchronized(this) {
                instance ?: WeChatPayHelper().also { instance = it }
            }
        }
    }

    /** 创建并注册微信 API */
    fun init(context: Context) {
        try {
            val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
            wxApi.registerApp(APP_ID)
            api = wxApi
        } catch (e: Exception) {
            LogUtils.e(TAG, "微信API初始化失败: ${e.message}", e)
        }
    }

    /**
     * 发起微信 App 支付：缺少预支付参数，不调起微信，在主线程回调失败。
     */
    fun doPay(
        activity: Activity,
        orderId: String,
        productId: String,
        price: String,
        productName: String,
        callback: PaymentCallback
    ) {
        if (api == null) init(activity)
        val installed = try { api?.isWXAppInstalled == true } catch (_: Exception) { false }
        val message = if (!installed) "未安装微信，请使用其他支付方式" else "微信App支付暂不可用，请使用扫码支付"
        LogUtils.d(TAG, "微信支付不可用: orderId=$orderId, productId=$productId, price=$price, product=$productName, 已安装微信=$installed")
        Handler(Looper.getMainLooper()).post {
            callback.onPaymentFailure(ERROR_UNAVAILABLE, message)
        }
    }

    /**
     * 处理微信支付结果（来自 WXPayEntryActivity）并通知等待中的回调
     */
    fun handlePayResult(errCode: Int, errStr: String) {
        val callback = pendingCallback ?: return
        pendingCallback = null
        when (errCode) {
            BaseResp.ErrCode.ERR_OK -> callback.onPaymentSuccess()
            BaseResp.ErrCode.ERR_USER_CANCEL -> callback.onPaymentCancelled()
            else -> callback.onPaymentFailure(errCode, errStr)
        }
    }
}
