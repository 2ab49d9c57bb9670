/*
 * After a six-second delay, asks paymentManager whether the activation dialog is due and, if the
 * app is still in the foreground, shows it; exceptions are only logged.
 */
package com.renvoro.alarm

import com.renvoro.alarm.utils.LogUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun RenvoRoAlarmApp.checkAndShowPaymentDialogAsync() {
    try {
        delay(6000)
        if (!RenvoRoAlarmApp.isAppInForeground) {
            LogUtils.d("RenvoRoAlarmApp", "应用在后台，跳过激活软件弹窗检查")
            return
        }
        if (paymentManager.shouldShowPaymentDialog()) {
            // The dialog is shown on the main thread, as UI work requires.
            withContext(Dispatchers.Main) {
                showPaymentDialogIfForeground()
            }
        }
    } catch (e: Exception) {
        LogUtils.e("RenvoRoAlarmApp", "异步支付弹窗检查失败", e)
    }
}
