/*
 * Re-checks the foreground flag after the delay, then shows the payment dialog on the current
 * foreground Activity.
 */
package com.renvoro.alarm

import com.renvoro.alarm.utils.LogUtils

internal fun RenvoRoAlarmApp.showPaymentDialogIfForeground() {
    if (!RenvoRoAlarmApp.isAppInForeground) {
        LogUtils.d("RenvoRoAlarmApp", "延迟期间应用已进入后台，取消显示激活软件弹窗")
        return
    }

    val context = getCurrentForegroundActivity()
    if (context != null) {
        showPaymentDialog(context)
        return
    }

    // With no Activity, a flag is set so the dialog can be shown later; showPaymentDialogSafely
    // clears it.
    LogUtils.d("RenvoRoAlarmApp", "无法获取前台Activity，稍后再尝试显示激活软件弹窗")
    RenvoRoAlarmApp.shouldShowPaymentDialogOnNextActivity = true
}
