/*
 * Callback for a failed WeChat payment: toasts that WeChat Pay is unavailable and suggests Alipay.
 */
package com.renvoro.alarm.utils

import android.widget.Toast

internal class WechatPaymentFailure(
    private val dialog: SponsorDialog,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("微信支付暂不可用,请使用支付宝支付"), Toast.LENGTH_SHORT).show()
    }
}
