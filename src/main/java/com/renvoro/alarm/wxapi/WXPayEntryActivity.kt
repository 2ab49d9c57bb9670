/*
 * Receives WeChat SDK callbacks. The API object is created with `APP_ID`, and each incoming intent
 * goes to `handleIntent`, which calls back `onReq` or `onResp` on this handler. On a successful
 * pay response it records the last order, marks premium status, notifies the UI and starts a
 * server sync. Every pay result is then passed to `WeChatPayHelper`, and the activity finishes
 * after any response.
 */
package com.renvoro.alarm.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.payment.WeChatPayHelper
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 微信支付回调Activity
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    
    /**
     * Set in `onCreate` before the first `handleIntent`; `onNewIntent` relies on it already being
     * set.
     */
    private lateinit var api: IWXAPI
    val TAG = "WXPayEntryActivity"
    private val APP_ID = "YOUR_WECHAT_APP_ID"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化微信API
        api = WXAPIFactory.createWXAPI(this, APP_ID)
        
        try {
            // 处理从微信返回的Intent
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理微信支付回调失败: ${e.message}", e)
            // The activity finishes only when the first intent fails. A failure in `onNewIntent`
            // keeps it open.
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the newest intent so that later `getIntent` calls return it instead of the launch
        // intent.
        setIntent(intent)
        try {
            // 处理从微信返回的Intent
            api.handleIntent(intent, this)
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理新Intent微信支付回调失败: ${e.message}", e)
        }
    }
    
    /**
     * 微信请求调用
     */
    override fun onReq(req: BaseReq) {
        // Requests are only logged. This path doesn't finish the activity.
        LogUtils.d(TAG, "收到微信请求: ${req.type}")
    }
    
    /**
     * 微信支付结果回调
     */
    override fun onResp(resp: BaseResp) {
        LogUtils.d(TAG, "收到微信响应: type=${resp.type}, errCode=${resp.errCode}, errStr=${resp.errStr}")
        
        // Only pay responses change state. Any other type just logs and finishes.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 处理支付结果
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    LogUtils.d(TAG, "支付成功")
                    
                    // 获取支付管理器
                    val paymentManager = PaymentManager.getInstance(applicationContext)
                    
                    // 获取订单信息并记录支付结果
                    try {
                        // The amount is read from the "last_payment_amount" preference and is
                        // 0.01f when that key is absent. A payment is recorded only for a
                        // non-empty order id.
                        val orderId = paymentManager.getLastOrderId()
                        val amount = paymentManager.sharedPreferences.getFloat("last_payment_amount", 0.01f)
                        
                        if (orderId.isNotEmpty()) {
                            paymentManager.recordPayment(orderId, amount)
                        }
                    } catch (e: Exception) {
                    }
                    
                    // 保存支付状态
                    paymentManager.savePremiumStatus(true)
                    
                    // 通知所有UI组件刷新支付状态
                    RenvoRoAlarmApp.notifyPaymentStatusChanged()
                    LogUtils.d(TAG, "已通知所有UI组件刷新支付状态")
                    
                    // 在协程中同步数据到服务器
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // 成功支付后主动同步数据到服务器
                            paymentManager.syncLocalDataToRemote(true)
                            LogUtils.d(TAG, "成功将支付状态同步到服务器")
                        } catch (e: Exception) {
                            LogUtils.e(TAG, "同步支付状态到服务器失败: ${e.message}")
                        }
                    }
                }
                
                // Cancel and failure codes are only logged here. Handling is left to
                // `WeChatPayHelper`.
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    LogUtils.d(TAG, "用户取消支付")
                }
                
                BaseResp.ErrCode.ERR_COMM -> {
                    LogUtils.e(TAG, "支付失败: ${resp.errStr}")
                }
                
                else -> {
                    LogUtils.e(TAG, "支付错误，未知错误码: ${resp.errCode}")
                }
            }
            
            // 将支付结果交给 WeChatPayHelper 处理
            WeChatPayHelper.getInstance().handlePayResult(resp.errCode, resp.errStr ?: "")
            
            // Finishes after handing every pay result to the helper, whatever the error code.
            finish()
        } else {
            LogUtils.d(TAG, "未知的响应类型: ${resp.type}")
            finish()
        }
    }
}
