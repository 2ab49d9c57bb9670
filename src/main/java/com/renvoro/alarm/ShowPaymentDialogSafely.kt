/*
 * Shows PaymentDialog with PaymentDialogResultLogger as its callback and clears the pending flag;
 * if showing throws, the error is logged and the flag stays set.
 */
package com.renvoro.alarm

import android.content.Context
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentDialog

internal fun showPaymentDialogSafely(context: Context) {
    try {
        PaymentDialog(context).show(PaymentDialogResultLogger)
        RenvoRoAlarmApp.shouldShowPaymentDialogOnNextActivity = false
    } catch (e: Exception) {
        LogUtils.e("RenvoRoAlarmApp", "显示激活软件弹窗异常", e)
    }
}
