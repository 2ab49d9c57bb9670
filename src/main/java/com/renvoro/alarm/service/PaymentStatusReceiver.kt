/*
 * Listens for three app broadcasts on behalf of the alarm service. A payment-status change closes
 * every payment dialog when any one of three things holds: payment is not required, a temporary
 * activation is active, or the broadcast reports paid. A user-status change recalculates the next
 * ring time and then re-posts the alarm notification under the service's fixed ID. This order lets
 * the notification reflect the new state. A sync broadcast delegates to SyncUserStatusAction. Both
 * async branches run in the service's coroutine scope.
 */
package com.renvoro.alarm.service

import android.content.Context
import android.content.Intent
import com.renvoro.alarm.utils.AppUpdateChecker
import com.renvoro.alarm.utils.LogUtils
import com.renvoro.alarm.utils.PaymentDialog
import com.renvoro.alarm.utils.PaymentManager
import kotlinx.coroutines.launch

/**
 * 支付相关广播接收者：收到支付状态/用户状态变更广播后，按规则自动关闭激活付款类弹窗，
 * 并刷新闹钟通知
 */
internal class PaymentStatusReceiver(private val service: UnifiedAlarmService) : android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED" -> {
                // A missing extra counts as unpaid.
                val isPaid = intent.getBooleanExtra("isPaid", false)
                LogUtils.d(service.TAG, "收到支付状态变更广播: isPaid=$isPaid")
                val pm = PaymentManager.getInstance(service.applicationContext)
                val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(service.applicationContext)
                // An exception while reading temporary activation counts as not activated, so it
                // can only keep dialogs open, never abort the receiver.
                val isTemporaryActivated = try { pm.isTemporaryActivated() } catch (_: Exception) { false }

                LogUtils.d(service.TAG, "支付状态变更: isPaid=$isPaid, isPaymentRequired=$isPaymentRequired, isTemporaryActivated=$isTemporaryActivated")

                // Example: payment required, not temporarily activated and isPaid false leaves the
                // dialogs open. Any single true condition closes them.
                val shouldAutoClose = (!isPaymentRequired || isTemporaryActivated || isPaid)
                if (shouldAutoClose) {
                    try {
                        // 统一关闭所有激活付款类弹窗
                        PaymentDialog.dismissAll()

                        // The log follows the condition order, so the free period is reported
                        // ahead of activation and payment even when several hold.
                        if (!isPaymentRequired) {
                            LogUtils.d(service.TAG, "服务器全员免费期间，已自动关闭激活软件弹窗")
                        } else if (isTemporaryActivated) {
                            LogUtils.d(service.TAG, "临时激活活动生效，已自动关闭激活软件弹窗")
                        } else if (isPaid) {
                            LogUtils.d(service.TAG, "用户已付费，已自动关闭激活软件弹窗")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(service.TAG, "自动关闭激活软件弹窗时出错", e)
                    }
                }
            }
            "com.renvoro.alarm.ACTION_USER_STATUS_CHANGED" -> {
                LogUtils.d(service.TAG, "收到用户状态变更广播，强制重新计算闹钟调度")

                // 关键：使用服务的协程作用域来执行异步操作
                service.serviceScope.launch {
                    service.recalcNextAlarmRingAtAndText()

                    // 刷新通知以反映最新的激活状态
                    try {
                        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                        val notification = service.createAlarmNotification()
                        notificationManager.notify(UnifiedAlarmService.NOTIFICATION_ID, notification)
                    } catch (e: Exception) {
                        LogUtils.e(service.TAG, "刷新通知失败", e)
                    }
                }
            }
            "com.renvoro.alarm.ACTION_SYNC_USER_STATUS" -> {
                LogUtils.d(service.TAG, "收到同步用户状态广播，强制重新计算闹钟调度")

                // 关键：使用服务的协程作用域来执行异步操作
                service.serviceScope.launch {
                    SyncUserStatusAction(service).invoke()
                }
            }
        }
    }
}
