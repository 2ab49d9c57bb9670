/*
 * Marks PaymentProcessSuppressor active before the dialog shows and inactive once it dismisses; a
 * theme id of 0 selects R.style.DialogTheme.
 */
package com.renvoro.alarm.ui.dialog

import android.app.Dialog
import android.content.Context

import com.renvoro.alarm.R
import com.renvoro.alarm.utils.PaymentProcessSuppressor

/**
 * 带支付流程感知的 Dialog 基类。
 * 当 Dialog 显示时，通知 PaymentProcessSuppressor 支付弹窗活跃状态；
 * Dialog 关闭时自动解除。
 */
open class PaymentAwareDialog @JvmOverloads constructor(context: Context, themeResId: Int = 0) :
    Dialog(context, if (themeResId != 0) themeResId else R.style.DialogTheme) {

    override fun show() {
        PaymentProcessSuppressor.markActive(context)
        super.show()
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } finally {
            // Runs in finally so the inactive mark is still sent even if super.dismiss throws.
            PaymentProcessSuppressor.markInactive(context)
        }
    }
}
