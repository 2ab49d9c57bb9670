/*
 * Forwards payment-dialog show and close events to the PaymentManager suppress count; each
 * markActive needs a matching markInactive.
 */
package com.renvoro.alarm.utils

import android.content.Context

/**
 * 支付相关对话框显示期间抑制自动弹出激活弹窗：
 * 显示时计数 +1，关闭时 -1（由 [PaymentManager] 的抑制计数维护，全部关闭后才解除）。
 */
object PaymentProcessSuppressor {

    fun markActive(context: Context) {
        PaymentManager.getInstance(context).acquirePaymentProcessSuppress()
    }

    fun markInactive(context: Context) {
        PaymentManager.getInstance(context).releasePaymentProcessSuppress()
    }
}
