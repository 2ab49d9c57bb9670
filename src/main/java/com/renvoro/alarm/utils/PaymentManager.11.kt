package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentManager(private val context: Context) {

    private val TAG = "PaymentManager"
    // 使用 getSharedPreferences() 方法，确保初始化完成后再使用
    private val PREF_ORDER_ID = "aphrodite_order_id"
    private val PREF_LAST_PAYMENT_TIME = "aphrodite_last_payment_time"

    private lateinit var deviceInfoManager: DeviceInfoManager

    private var cachedShouldShowPaymentDialog: Boolean? = null
    private var lastPaymentDialogCheckTime = 0L
    private var sponsorPayLedgerSuppressUntilMs = 0L

    private var isInPaymentProcess = false
    /** 是否显式 setPaymentProcessActive(true) 处于「暂停弹窗」 */
    private var paymentSuppressExplicitHold = false
    /** 多路对话框/流程同时打开时，须全部 release 后短期抑制才解除 */
    private var paymentSuppressHoldCount = 0

    /**
     * 根据显式持有与计数刷新 [isInPaymentProcess]（不含 sponsorPayLedger 临时窗口）
     */
    private fun refreshPaymentProcessSuppressState() {
        // The sponsorPayLedger window is deliberately left out here, so isInPaymentProcess() can
        // be false while isSponsorPayLedgerSuppressActive() is true.
        isInPaymentProcess = paymentSuppressExplicitHold || paymentSuppressHoldCount > 0
    }

    /**
     * 显式设置「支付弹窗展示」是否暂停自动弹窗逻辑（与 [acquirePaymentProcessSuppress] 叠加取或）。
     */
    fun setPaymentProcessActive(active: Boolean) {
        // This is a single flag, not a counter. One call with false clears it even after several
        // calls with true, but any outstanding acquire still keeps suppression on.
        paymentSuppressExplicitHold = active
        refreshPaymentProcessSuppressState()
        LogUtils.d(TAG, "支付流程显式持有: $active, 抑制中=${isInPaymentProcess}")
    }

    /** 多处对话框可同时存在时使用 acquire/release 计数，避免一结束就误解除抑制 */
    fun acquirePaymentProcessSuppress() {
        paymentSuppressHoldCount++
        refreshPaymentProcessSuppressState()
        LogUtils.d(TAG, "弹窗抑制计数+1: $paymentSuppressHoldCount")
    }

    fun releasePaymentProcessSuppress() {
        // Extra releases stop at zero. Example: one acquire and two releases leave 0, not -1, so
        // the next acquire suppresses again right away.
        paymentSuppressHoldCount = (paymentSuppressHoldCount - 1).coerceAtLeast(0)
        refreshPaymentProcessSuppressState()
        LogUtils.d(TAG, "弹窗抑制计数-1: $paymentSuppressHoldCount")
    }

    fun isInPaymentProcess(): Boolean = isInPaymentProcess

    fun periodicSaveCurrentSessionTime(): Boolean { return false }

    fun saveCurrentSessionTime() {}

    fun getPaymentTime(): String {
        val sharedPreferences = getSharedPreferences()
        // When not paid, the stored time is ignored and "未激活" is returned.
        return if (isPaid()) {
            sharedPreferences.getString(PREF_LAST_PAYMENT_TIME, "未知") ?: "未知"
        } else {
            "未激活"
        }
    }

    fun getOrderId(): String {
        val sharedPreferences = getSharedPreferences()
        return if (isPaid()) {
            sharedPreferences.getString(PREF_ORDER_ID, "无") ?: "无"
        } else {
            "无"
        }
    }

    fun clearCachedStatus() {
        try {
            cachedShouldShowPaymentDialog = null
            lastPaymentDialogCheckTime = 0L
            LogUtils.d(TAG, "已清空PaymentManager缓存状态")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清空缓存状态失败: ${e.message}", e)
        }
    }

    private fun refreshUserStatusAfter6HourSync(beforeRefreshPaid: Boolean, beforeRefreshTrialStatus: Boolean, beforeRefreshPaymentRequired: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The "after" values are read one second after launch, not when the method is
                // called.
                kotlinx.coroutines.delay(1000)
                val afterRefreshPaid = isPaid()
                val afterRefreshTrialStatus = isInFreeTrial()
                val afterRefreshPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                val paidStatusChanged = beforeRefreshPaid != afterRefreshPaid
                val trialStatusChanged = beforeRefreshTrialStatus != afterRefreshTrialStatus
                val paymentRequiredChanged = beforeRefreshPaymentRequired != afterRefreshPaymentRequired
                if (paidStatusChanged || trialStatusChanged || paymentRequiredChanged) {
                    LogUtils.i(TAG, "6小时同步后检测到用户状态变化:")
                    LogUtils.i(TAG, "  付费状态: $beforeRefreshPaid -> $afterRefreshPaid (变化: $paidStatusChanged)")
                    LogUtils.i(TAG, "  试用状态: $beforeRefreshTrialStatus -> $afterRefreshTrialStatus (变化: $trialStatusChanged)")
                    LogUtils.i(TAG, "  需要付费: $beforeRefreshPaymentRequired -> $afterRefreshPaymentRequired (变化: $paymentRequiredChanged)")
                    clearCachedStatus()
                    broadcastSyncUserStatus("6hour_sync_status_change", true)
                    // Broadcast order is sync status, then ACTION_USER_STATUS_CHANGED after 100
                    // ms, then the forced ACTION_SYNC_USER_STATUS after another 200 ms. Each send
                    // fails on its own without stopping the rest.
                    kotlinx.coroutines.delay(100)
                    try {
                        val intent = Intent("com.renvoro.alarm.ACTION_USER_STATUS_CHANGED").apply {
                            putExtra("reason", "6hour_sync_status_change")
                            putExtra("paid_changed", paidStatusChanged)
                            putExtra("trial_changed", trialStatusChanged)
                            putExtra("payment_required_changed", paymentRequiredChanged)
                        }
                        context.sendBroadcast(intent)
                        LogUtils.i(TAG, "已发送用户状态变化广播，通知定时器服务重新计算闹钟逻辑")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送用户状态变化广播失败: ${e.message}", e)
                    }
                    kotlinx.coroutines.delay(200)
                    try {
                        val forceRefreshIntent = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS").apply { putExtra("force_refresh", true); putExtra("reason", "6hour_sync_force_refresh") }
                        context.sendBroadcast(forceRefreshIntent)
                        LogUtils.i(TAG, "已发送强制刷新广播")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送强制刷新广播失败: ${e.message}", e)
                    }
                    // The cache is cleared a second time after the broadcasts. This discards any
                    // dialog decision cached during the 300 ms of delays, while receivers may
                    // still have seen the old state.
                    cachedShouldShowPaymentDialog = null
                    lastPaymentDialogCheckTime = 0L
                    LogUtils.i(TAG, "用户状态刷新完成，已通知相关组件重新计算逻辑")
                } else {
                    LogUtils.d(TAG, "6小时同步后用户状态无变化，无需通知")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "6小时同步后状态刷新失败: ${e.message}", e)
            }
        }
    }

    /**
     * 开启一段时间的 sponsorPayLedger 抑制窗口，时长至少 5 秒。
     */
    fun beginSponsorPayLedgerSuppressWindow(durationMs: Long = 60_000L) {
        // The duration is clamped up to 5 seconds. Example: durationMs = 1000 gives now + 5000,
        // and the default gives now + 60000.
        sponsorPayLedgerSuppressUntilMs = System.currentTimeMillis() + durationMs.coerceAtLeast(5_000L)
    }

    fun endSponsorPayLedgerSuppressWindow() {
        sponsorPayLedgerSuppressUntilMs = 0L
    }

    /**
     * The comparison is strict, so the window is already over at exactly the stored time. After
     * end…(), the stored 0 makes this always false.
     */
    fun isSponsorPayLedgerSuppressActive(): Boolean =
        System.currentTimeMillis() < sponsorPayLedgerSuppressUntilMs

    /**
     * 支付成功后按设备 ID/已注册邮箱从后端拉取付款方式与订单信息，并重新检查激活状态。
     */
    fun refreshPaymentDetailsFromServerAfterPurchase() {
        CoroutineScope(Dispatchers.IO).launch {
            var ok = true
            try {
                // If deviceInfoManager was never assigned, the exception is caught here and ok
                // becomes false.
                val deviceId = deviceInfoManager.getDeviceId()
                var info = getPaymentInfoByDeviceId(deviceId)
                if (info == null) {
                    val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                    val userEmail = emailPrefs.getString("registered_email", null)?.trim() ?: ""
                    val isEmailRegistered = emailPrefs.getBoolean("email_registered", false)
                    // The email lookup runs only when the device ID lookup returns null and a
                    // non-empty registered email is flagged.
                    if (isEmailRegistered && userEmail.isNotEmpty()) info = getPaymentInfoByEmail(userEmail)
                }
                if (info != null) {
                    PersonalInfoNetworkGuard.markTransmitted(context, "check_payment_after_pay")
                    LogUtils.d(TAG, "付款后已刷新支付详情: method=${info.activationMethod}, order=${info.orderId}")
                } else {
                    LogUtils.d(TAG, "付款后拉取支付详情为空，将依赖本地缓存展示")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "付款后刷新支付详情失败: ${e.message}", e)
                ok = false
            }
            // An empty result still counts as ok. Only a thrown exception skips the activation
            // check.
            if (ok) {
                try { checkActivationStatus(true) } catch (_: Exception) {}
            }
            // The notification is refreshed on Main whether or not the fetch succeeded.
            withContext(Dispatchers.Main) {
                try {
                    com.renvoro.alarm.service.TimerService.getInstance()?.refreshNotification()
                } catch (_: Exception) { }
            }
        }
    }

    fun getPaymentInfoByDeviceId(deviceId: String): PaymentInfo? {
        return queryPaymentInfo("${ApiConfig.API_CHECK_PAYMENT}?deviceId=$deviceId") { true }
    }
}
