/*
 * Callback for a successful Alipay payment: toasts thanks, records the order under the "alipay"
 * channel, then dismisses the sponsor dialog.
 */
package com.renvoro.alarm.utils

import android.widget.Toast

internal class AlipayPaymentSuccess(
    private val dialog: SponsorDialog,
    private val orderId: String,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("赞助成功,感谢您的支持~"), Toast.LENGTH_SHORT).show()
        dialog.recordSponsorInfo(orderId, "alipay")
        dialog.dismiss()
    }
}
