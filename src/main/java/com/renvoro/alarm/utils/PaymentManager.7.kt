package com.renvoro.alarm.utils

import android.content.Context
import com.renvoro.alarm.RenvoRoAlarmApp
import java.text.SimpleDateFormat
import java.util.Locale

class PaymentManager private constructor(private val context: Context) {
    
    private val TAG = "PaymentManager"

    private var cachedShouldShowPaymentDialog: Boolean? = null
    private var lastPaymentDialogCheckTime = 0L
    
    private val PREF_PAYMENT_STATUS = "premium_paid"
    // 服务器真实支付状态
    private val PREF_REAL_PAID_SERVER = "premium_paid_server_status"
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    // 用户创建时间（服务器，毫秒时间戳）
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms"
    // 记录试用起点的稳定自动闹铃数（本地）
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"

    /**
     * Fires only when this change crosses the trial limit. Counts are taken relative to the
     * baseline, e.g. baseline 3 and limit 5 give before 7 (relative 4) and after 8 (relative 5),
     * which triggers.
     */
    private fun maybeNotifyTrialEndedDueToAuto(beforeCount: Int, afterCount: Int) {
        try {
            val requirePayment = AppUpdateChecker.isPaymentRequiredCached(context)
            if (!requirePayment || isPaid()) return

            val prefs = getSharedPreferences()
            val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
            val relativeBefore = beforeCount - baselineAutoCount
            val relativeAfter = afterCount - baselineAutoCount
            val limit = getTrialAutoLimit()

            val beforeEnded = relativeBefore >= limit
            val afterEnded = relativeAfter >= limit

            if (!beforeEnded && afterEnded) {
                // Clear the cached dialog decision so the next check re-evaluates instead of
                // reusing the stale value.
                cachedShouldShowPaymentDialog = null
                lastPaymentDialogCheckTime = 0L
                LogUtils.d(TAG, "检测到试用期因闹铃响铃次数刚刚结束: $beforeCount -> $afterCount，立即广播同步用户状态")
                broadcastSyncUserStatus("auto_count_exceeded", forceRefresh = true)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "闹铃响铃次数阈值切换即时通知失败: ${e.message}", e)
        }
    }
    
    /**
     * 检查用户是否为新用户（创建时间在2天内），与isWithinNewUserWindow相同
     */
    fun isWithinSevenDays(): Boolean {
        // Despite the name, this is the 2-day new-user window.
        return isWithinNewUserWindow()
    }

    /**
     * 是否处于新用户窗口（创建时间在2天内），出错时按新用户处理
     */
    fun isWithinNewUserWindow(): Boolean {
        return try {
            val prefs = getSharedPreferences()
            // getLong throws if the key holds another type; that case is treated as no server
            // time.
            val serverCreateTimeMs = try { prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L) } catch (e: Exception) { 0L }
            val storedFirstInstall = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            // Source order: server creation time, then the stored install string, then the
            // package's firstInstallTime.
            val createMsEffective = if (serverCreateTimeMs > 0L) serverCreateTimeMs else (if (!storedFirstInstall.isNullOrEmpty()) {
                val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                // The first pattern also accepts strings with milliseconds, because parse ignores
                // trailing text.
                fmts.firstNotNullOfOrNull { f -> try { SimpleDateFormat(f, Locale.getDefault()).parse(storedFirstInstall)?.time } catch (e: Exception) { null } } ?: context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } else context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime)
            val newUserWindowMs = 2 * 24 * 60 * 60 * 1000L
            // 2 days = 172,800,000 ms. A creation time in the future also counts as new.
            System.currentTimeMillis() - createMsEffective <= newUserWindowMs
        } catch (e: Exception) {
            // On any error, the user counts as new.
            true
        }
    }

    /**
     * 是否处于活跃期（创建时间在2天外、7天内）
     */
    fun isActiveUser(): Boolean {
        return try {
            val prefs = getSharedPreferences()
            val serverCreateTimeMs = try { prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L) } catch (e: Exception) { 0L }
            val storedFirstInstall = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            val createMsEffective = if (serverCreateTimeMs > 0L) serverCreateTimeMs else (if (!storedFirstInstall.isNullOrEmpty()) {
                val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                fmts.firstNotNullOfOrNull { f -> try { SimpleDateFormat(f, Locale.getDefault()).parse(storedFirstInstall)?.time } catch (e: Exception) { null } } ?: context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } else context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime)
            val nowMs = System.currentTimeMillis()
            val elapsed = nowMs - createMsEffective
            // Exclusive at 2 days so exactly 2 days stays a new user. Inclusive at 7 days.
            val timeDays = elapsed > 2 * 24 * 60 * 60 * 1000L
            val timeWindowOk = timeDays && elapsed <= 7 * 24 * 60 * 60 * 1000L
            timeWindowOk
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取用户类型：0=新用户，1=活跃用户，2=老用户
     */
    fun getUserType(): Int {
        return try {
            when {
                // Order matters: the new-user check must win over the active check.
                isWithinSevenDays() -> 0
                isActiveUser() -> 1
                else -> 2
            }
        } catch (e: Exception) { 2 }
    }
    
    /**
     * 保存支付状态
     */
    fun savePremiumStatus(isPaid: Boolean) {
        try {
            // commit writes synchronously so the state is on disk before the broadcast and sync
            // below.
            getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                .putBoolean(PREF_REAL_PAID_SERVER, isPaid)
                .commit()
        } catch (e: Exception) {
            // 回退到异步写入保证状态至少在内存中生效
            getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                .putBoolean(PREF_REAL_PAID_SERVER, isPaid)
                .apply()
        }
        
        LogUtils.d(TAG, "保存支付状态: isPaid=$isPaid")
        // 立即广播，以便UI即时刷新
        broadcastPaymentStatusChanged(isPaid)
        
        // 立即同步数据到服务器
        syncLocalDataToRemote(force = true)

        if (isPaid) {
            try {
                restoreBackupAlarmSettingsIfAny()
            } catch (e: Exception) {
                LogUtils.e(TAG, "恢复备份闹铃设置失败: ${e.message}", e)
            }

            updateAlarmServiceAfterActivation()
            refreshPaymentDetailsFromServerAfterPurchase()
        } else {
            // 非支付状态也触发刷新
            RenvoRoAlarmApp.notifyPaymentStatusChanged()
        }
    }
    
}
