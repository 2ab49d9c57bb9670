/*
 * Callback for a failed Alipay payment: toasts that Alipay is unavailable and suggests WeChat Pay.
 */
package com.renvoro.alarm.utils

import android.widget.Toast

internal class AlipayPaymentFailure(
    private val dialog: SponsorDialog,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("支付宝支付暂不可用,请使用微信支付"), Toast.LENGTH_SHORT).show()
    }
}
