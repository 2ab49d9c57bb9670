package com.renvoro.alarm.payment

/**
 * 支付回调接口
 */
interface PaymentCallback {
    /**
     * 支付成功回调
     */
    fun onPaymentSuccess() {
        // 默认空实现
    }
    
    /**
     * 支付成功回调（带支付详情）
     */
    fun onPaymentSuccess(orderId: String, paidAmountYuan: Double) {
        // 默认转调无参的支付成功回调
        onPaymentSuccess()
    }
    
    /**
     * 支付失败回调
     */
    fun onPaymentFailure(errorCode: Int, errorMsg: String)
    
    /**
     * 支付取消回调
     */
    fun onPaymentCancelled()
}
