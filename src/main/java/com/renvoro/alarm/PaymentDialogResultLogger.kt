/*
 * A singleton (Boolean) -> Unit callback that logs whether the user completed or cancelled the
 * activation payment.
 */
package com.renvoro.alarm

import com.renvoro.alarm.utils.LogUtils

internal object PaymentDialogResultLogger : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            LogUtils.d("RenvoRoAlarmApp", "用户完成激活支付")
        } else {
            LogUtils.d("RenvoRoAlarmApp", "用户取消激活支付")
        }
    }
}
