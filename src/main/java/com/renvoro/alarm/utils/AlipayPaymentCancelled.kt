/*
 * Callback run when an Alipay payment is cancelled; it only shows a short toast.
 */
package com.renvoro.alarm.utils

import android.widget.Toast

internal class AlipayPaymentCancelled(
    private val dialog: SponsorDialog,
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(dialog.context, dialog.cs("支付已取消"), Toast.LENGTH_SHORT).show()
    }
}
