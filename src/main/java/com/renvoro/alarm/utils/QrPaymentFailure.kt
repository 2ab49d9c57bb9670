/*
 * Callback for a failed QR-code payment: toasts that scan-to-pay is unavailable and suggests
 * another method.
 */
package com.renvoro.alarm.utils

import android.widget.Toast

internal class QrPaymentFailure(
    private val dialog: SponsorDialog,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("扫码支付暂不可用,请使用其他支付方式"), Toast.LENGTH_SHORT).show()
    }
}
