package com.renvoro.alarm.payment

import android.app.AlertDialog
import android.content.Context
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.LogUtils

/**
 * 支付方式选择对话框：微信支付、支付宝支付、微信扫码支付，显示应付金额。
 */
class PaymentMethodDialog(
    private val context: Context,
    private val amount: String,
    private val productName: String,
    private val callback: PaymentMethodCallback
) {

    interface PaymentMethodCallback {
        fun onWeChatPaySelected(finalAmount: Double)
        fun onAlipaySelected(finalAmount: Double)
        fun onQRPaySelected(finalAmount: Double)
        fun onCancel()
    }

    companion object {
        private const val TAG = "PaymentMethodDialog"
    }

    private fun cs(text: String): String = ChineseScriptUtil.convertText(context, text)

    fun show() {
        val finalAmount = amount.toDoubleOrNull()
        if (finalAmount == null || finalAmount <= 0.0) {
            LogUtils.e(TAG, "支付金额无效: $amount")
            callback.onCancel()
            return
        }
        val items = arrayOf(cs("微信支付"), cs("支付宝支付"), cs("微信扫码支付"))
        var chosen = false
        AlertDialog.Builder(context)
            .setTitle(cs("$productName  ¥$amount"))
            .setItems(items) { dialog, which ->
                chosen = true
                dialog.dismiss()
                when (which) {
                    0 -> callback.onWeChatPaySelected(finalAmount)
                    1 -> callback.onAlipaySelected(finalAmount)
                    else -> callback.onQRPaySelected(finalAmount)
                }
            }
            .setNegativeButton(cs("取消"), null)
            .setOnDismissListener {
                if (!chosen) callback.onCancel()
            }
            .show()
    }
}
