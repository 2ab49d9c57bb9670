/*
 * Callback for a successful QR-code payment: toasts thanks, records the order, then dismisses the
 * sponsor dialog.
 */
package com.renvoro.alarm.utils

import android.widget.Toast

internal class QrPaymentSuccess(
    private val dialog: SponsorDialog,
    private val orderId: String,
    private val paidAmountYuan: Double,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("赞助成功,感谢您的支持~"), Toast.LENGTH_SHORT).show()
        // Unlike the Alipay and WeChat callbacks, this one also passes the paid amount in yuan.
        dialog.recordSponsorInfo(orderId, "qr", paidAmountYuan)
        dialog.dismiss()
    }
}
