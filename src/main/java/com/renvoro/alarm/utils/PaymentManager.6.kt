package com.renvoro.alarm.utils

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class PaymentManager(private val context: Context) {

    private val TAG: String

    private val FREE_TRIAL_LOGIN_COUNT: Int // 软件打开次数限制
    private val FREE_TRIAL_AUTO_TIMER_COUNT: Int // 自动定时执行次数限制
    
    // 集中维护所有 SharedPreferences Key，避免散落硬编码
    private val PREF_NAME: String
    private val PREF_PAYMENT_STATUS: String // 仅作为展示使用，激活判定以 PREF_REAL_PAID_SERVER 为准
    private val PREF_REAL_PAID_SERVER: String // 真实支付
    private val PREF_LOGIN_COUNT: String
    private val PREF_ORDER_ID: String // 统一订单号字段
    private val PREF_LAST_ORDER_NO: String
    private val PREF_LAST_PAYMENT_AMOUNT: String
    private val PREF_LAST_PAYMENT_TIME: String // 支付时间
    private val PREF_ACTIVE_STATUS: String
    // 试用期基准次数：记录试用开始时的真实打开次数/自动定时次数，只算试用期自然消耗
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT: String
    private val PREF_TRIAL_BASELINE_AUTO_COUNT: String
    
    // 同步状态字段
    private val PREF_HAS_SYNCED_FROM_REMOTE: String // 是否已经从远程同步过
    
    // 缓存计算结果，避免重复计算
    private var cachedShouldShowPaymentDialog: Boolean? = null
    private var lastPaymentDialogCheckTime: Long = 0
    private val PAYMENT_DIALOG_CACHE_TIME: Long

    // 是否正在支付流程中
    private var isInPaymentProcess = false
    
    // 添加计数器，减少日志输出频率
    private var logCounter = 0
    
    private lateinit var deviceInfoManager: DeviceInfoManager

    // ============ 试用进度（相对试用阈值） ============

    /**
     * 试用进度（0..100），基于“相对试用期的打开次数/自动定时次数”的较大进度者。
     * 已激活返回 0。
     */
    fun getTrialTimePercentage(): Int {
        // Paid users report 0 progress rather than 100.
        if (isPaid()) return 0
        val loginNow = getLoginCount()
        val autoNow = getAutoTimerCount()
        val sp = getSharedPreferences()
        val loginBase = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
        val autoBase = sp.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
        val loginRel = loginNow - loginBase
        val autoRel = autoNow - autoBase
        val loginThr = getTrialLoginLimit()
        val autoThr = getTrialAutoLimit()
        // Example: relative opens 3 with limit 10 gives 30. The larger of the two percentages
        // wins, and the result is clamped to 0..100, so a negative or over-limit count still stays
        // in range.
        val loginPct = if (loginThr > 0) (loginRel * 100) / loginThr else 0
        val autoPct = if (autoThr > 0) (autoRel * 100) / autoThr else 0
        return maxOf(loginPct, autoPct).coerceIn(0, 100)
    }

    /**
     * 软件打开次数增长后，检查是否刚好跨过试用阈值。
     * 如果是，广播同步下发状态，触发 UI 更新和定时器重新计算。
     */
    private fun maybeNotifyTrialEndedDueToLogin(oldLoginCount: Int, newLoginCount: Int) {
        try {
            // Any exception is caught and logged, so a failure here never interrupts the caller
            // that bumped the open count.
            val required = com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)
            if (!required) return
            if (isPaid()) return // 已付费用户不关心

            // 判断是否跨过了试用时期相对阈值
            val sp = getSharedPreferences()
            val loginBase = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
            val oldRel = oldLoginCount - loginBase
            val newRel = newLoginCount - loginBase
            val loginThr = getTrialLoginLimit()

            // Fires only on the step that crosses the limit. With base 2 and limit 10, going from
            // 11 to 12 (relative 9 to 10) broadcasts, and going from 12 to 13 does not.
            val wasBeforeLimit = oldRel < loginThr
            val nowAfterLimit = newRel >= loginThr

            if (wasBeforeLimit && nowAfterLimit) {
                // 刚好跨过阈值，广播同步状态，触发定时器重新计算和 UI 更新
                cachedShouldShowPaymentDialog = null
                lastPaymentDialogCheckTime = 0L
                LogUtils.d(TAG, "检测到试用期因软件打开次数刚刚结束: $oldLoginCount -> $newLoginCount，立即广播同步用户状态并重算闹钟")
                broadcastSyncUserStatus(reason = "login_count_exceeded", forceRefresh = true)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "软件打开次数阈值切换即时通知失败: ${e.message}", e)
        }
    }
    
    // =========================
    // 支付/激活状态判定总览
    // =========================
    // PREF_PAYMENT_STATUS：展示字段，不参与激活判定。
    // PREF_REAL_PAID_SERVER：真实支付标记，由服务器用户数据写入。
    //
    // 检查是否已支付（返回是否真实付费）
    fun isPaid(): Boolean {
        val sp = getSharedPreferences()
        return sp.getBoolean(PREF_REAL_PAID_SERVER, false)
    }

    fun isRealPaidOnly(): Boolean {
        return getSharedPreferences().getBoolean(PREF_REAL_PAID_SERVER, false)
    }

    /**
     * 重置所有与付费状态相关的本地字段到默认值（未付费）。
     */
    private fun applyUnpaidStateToEditor(editor: android.content.SharedPreferences.Editor): android.content.SharedPreferences.Editor {
        // Also removes the plain string keys alongside the PREF_ keys, so hasLocalPaymentHint
        // finds no order id afterwards.
        return editor
            .putBoolean(PREF_PAYMENT_STATUS, false)
            .putBoolean(PREF_REAL_PAID_SERVER, false)
            .remove(PREF_ORDER_ID)
            .remove("cached_order_id")
            .remove("order_id")
            .remove(PREF_LAST_PAYMENT_TIME)
            .remove("cached_payment_time")
            .remove("activation_method")
            .remove("cached_pay_way")
            .remove("activation_source")
    }

    /**
     * 用户状态为“未付费”时，清理所有本地激活/订单缓存并通知 UI。
     */
    private fun clearLocalActivationFromServer(notifyUi: Boolean = true) {
        // Read before the unpaid fields are written, because isPaid is false afterwards.
        val hadPaid = isPaid() || hasLocalPaymentHint()
        val sp = getSharedPreferences()
        val editor = sp.edit()
        applyUnpaidStateToEditor(editor).apply()

        // 保持 activeStatus 与当前状态一致
        try {
            // Runs after the unpaid fields are applied. apply updates the in-memory values at
            // once, so reads in this process already see the cleared state.
            getSharedPreferences().edit()
                .putInt(PREF_ACTIVE_STATUS, getActiveStatus())
                .apply()
        } catch (_: Exception) {}

        // The payment-changed broadcast goes out only if something looked paid before. The sync
        // broadcast is always sent.
        if (notifyUi && hadPaid) {
            broadcastPaymentStatusChanged(false)
        }

        try {
            broadcastSyncUserStatus(reason = "activation_cleared", forceRefresh = true)
        } catch (_: Exception) {}

        LogUtils.d(TAG, "已按服务器结果清除本地激活/订单缓存")
    }

    /**
     * 应用服务器 get_user_data 返回的真实支付状态，刷新本地激活状态与关键字段。
     */
    fun applyUserDataFromServer(data: JSONObject) {
        try {
            val isPaidFromServer = data.optBoolean("isPaid", false)
            val orderId = data.optString("orderId", "").trim()
            val hasPaymentRecord = orderId.isNotEmpty() && orderId != "无"
            // Either the server flag or a real order id is enough to mark the user as paid.
            val shouldBePaid = isPaidFromServer || hasPaymentRecord
            if (!shouldBePaid) {
                // Clears only when something local still looks paid, so an already unpaid state is
                // not rewritten or broadcast again.
                if (isPaid() || hasLocalPaymentHint()) {
                    clearLocalActivationFromServer(notifyUi = true)
                }
                return
            }

            val wasPaid = isPaid()
            val editor = getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, true)
                .putBoolean(PREF_REAL_PAID_SERVER, true)

            val activeStatusFromServer = try { data.optInt("activeStatus", -1) } catch (_: Exception) { -1 }
            // Only 0..2 is stored. Any other value, including the -1 fallback, keeps the existing
            // active status.
            if (activeStatusFromServer in 0..2) {
                editor.putInt(PREF_ACTIVE_STATUS, activeStatusFromServer)
            }

            if (hasPaymentRecord) {
                editor.putString(PREF_ORDER_ID, orderId)
                editor.putString("cached_order_id", orderId)
            }

            val paidTime = data.optString("paidTime", "").trim()
            // The placeholder "未知" is not stored as a payment time.
            if (paidTime.isNotEmpty() && paidTime != "未知") {
                editor.putString(PREF_LAST_PAYMENT_TIME, paidTime)
                editor.putString("cached_payment_time", paidTime)
            }

            val amount = data.optDouble("amount", 0.0)
            if (amount > 0.0) {
                editor.putFloat(PREF_LAST_PAYMENT_AMOUNT, amount.toFloat())
            }

            editor.apply()
            LogUtils.d(TAG, "已从 get_user_data 应用激活状态: isPaid=true, orderId=$orderId")

            // Payment-changed fires only on the unpaid-to-paid transition. The sync broadcast
            // fires on every applied response.
            if (!wasPaid) {
                broadcastPaymentStatusChanged(true)
            }
            broadcastSyncUserStatus(reason = "user_data_applied", forceRefresh = true)
        } catch (e: Exception) {
            LogUtils.e(TAG, "应用 get_user_data 激活状态失败: ${e.message}", e)
        }
    }

    /** 是否存在本地付费提示（本地缓存了有效订单号） */
    private fun hasLocalPaymentHint(): Boolean {
        val sp = getSharedPreferences()
        // Only the first non-null key is used. A blank value stored under an earlier key ends the
        // chain, so the result is false even if a later key holds an order id.
        val cachedOrderId = sp.getString(PREF_ORDER_ID, null)
            ?: sp.getString("cached_order_id", null)
            ?: sp.getString("order_id", null)
        // The placeholder "无" is treated as no order, the same as in applyUserDataFromServer.
        return !cachedOrderId.isNullOrBlank() && cachedOrderId != "无"
    }

    /**
     * 判断是否由赞助/打赏获得的“激活”
     */
    fun isSponsorRewardActivation(): Boolean {
        // 从统一的激活来源来判断
        val isRealPaidNow = isRealPaidOnly()
        // A sponsor source counts only while the real paid flag is set.
        if (!isRealPaidNow) return false
        return try {
            val sp = getSharedPreferences()
            val source = sp.getString("activation_source", "") ?: ""
            source == "sponsor_info"
        } catch (e: Exception) {
            false
        }
    }

    /** 是否为临时激活（远程关闭支付期间的免费软件） */
    fun isTemporaryActivated(): Boolean {
        val isRemoteRequired = com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)
        val isPaidActual = isRealPaidOnly()
        // True only while payment is not required and the user has not really paid.
        return (!isRemoteRequired) && (!isPaidActual)
    }
    
    
    /**
     * 写入 PREF_PAYMENT_STATUS（不参与激活判定）并同步本地数据到远程。
     */
    fun setPaymentStatus(isPaid: Boolean) {
        val editor = getSharedPreferences().edit()
        // Does not change isPaid, which reads only PREF_REAL_PAID_SERVER.
        editor.putBoolean(PREF_PAYMENT_STATUS, isPaid)
        editor.apply()

        syncLocalDataToRemote()
    }
    /** 获取登录次数：返回 PREF_LOGIN_COUNT 存储值 */
    fun getLoginCount(): Int {
        val sp = getSharedPreferences()
        val count = sp.getInt(PREF_LOGIN_COUNT, 0)
        // A stored 0 or negative value reads as 1, so a first launch already counts as one open.
        return if (count > 0) count else 1 // 登录即开启，首次默认视为1次
    }

    /** 活跃时长不统计，统一返回 0 */
    fun getTotalUsageTimeInSeconds(): Long { return 0L }

    fun getFormattedUsageTime(): String {
        return "0小时0分0秒"
    }

    fun getFormattedUsageTimeNumeric(): String {
        return "0.00"
    }
    
    fun getCurrentSessionTimeInSeconds(): Long { return 0L }

    fun getTotalUsageTimeWithCurrentSession(): Long { return 0L }

    fun getRemoteUsageDuration(): Long { return 0L }
    
    /**
     * 格式化时间显示为 天+小时+分钟+秒 格式，仅显示非零单位
     * @param seconds 总秒数
     * @return 格式化后的时间字符串
     */
    fun formatTime(seconds: Long): String {
        // Example: 90061 seconds gives "1天1小时1分1秒", and 3601 gives "1小时1秒". Zero units after the
        // leading unit are skipped, and 0 gives "0秒".
        val days = seconds / (24 * 3600)
        val hours = (seconds % (24 * 3600)) / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60
        
        return when {
            days > 0 -> {
                val result = StringBuilder("${days}天")
                if (hours > 0) result.append("${hours}小时")
                if (minutes > 0) result.append("${minutes}分")
                if (remainingSeconds > 0) result.append("${remainingSeconds}秒")
                result.toString()
            }
            hours > 0 -> {
                val result = StringBuilder("${hours}小时")
                if (minutes > 0) result.append("${minutes}分")
                if (remainingSeconds > 0) result.append("${remainingSeconds}秒")
                result.toString()
            }
            minutes > 0 -> {
                val result = StringBuilder("${minutes}分")
                if (remainingSeconds > 0) result.append("${remainingSeconds}秒")
                result.toString()
            }
            else -> "${remainingSeconds}秒"
        }
    }

    /**
     * 获取支付相关的 SharedPreferences
     */
    fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 是否已从远程同步过关键数据
     */
    fun hasEverSyncedFromRemote(): Boolean {
        return try {
            getSharedPreferences().getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
        } catch (e: Exception) { false }
    }
    
    /**
     * 根据当前时间戳生成本地订单号
     * @return 订单号
     */
    fun generateOrderId(): String {
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val timestamp = dateFormat.format(java.util.Date())
        
        // 生成四位随机数
        val random = java.util.Random().nextInt(10000)
        // nextInt(10000) yields 0..9999, padded to four ASCII digits, e.g. 42 becomes "0042".
        val randomStr = String.format(Locale.US, "%04d", random)
        
        // Example: LST-T20240101120000-R0042.
        return "LST-T${timestamp}-R${randomStr}"
    }
    
    /**
     * 获取设备ID
     * @return 设备ID
     */
    fun getDeviceId(): String {
        return deviceInfoManager.getDeviceId()
    }
    
    /**
     * 保存最后的订单和支付信息
     * @param orderId 订单号
     * @param amount 支付金额
     */
    fun saveLastOrderInfo(orderId: String, amount: Float) {
        val editor = getSharedPreferences().edit()
        editor.putString(PREF_LAST_ORDER_NO, orderId)
        editor.putFloat(PREF_LAST_PAYMENT_AMOUNT, amount)
        editor.apply()
    }
    
    /**
     * 获取最后的订单号
     * @return 最后的订单号，如果没有则返回空字符串
     */
    fun getLastOrderId(): String {
        return getSharedPreferences().getString(PREF_LAST_ORDER_NO, "") ?: ""
    }
    
    /**
     * 检查是否应该显示支付弹窗
     * @return true-显示激活软件弹窗，false-不显示
     */
    fun shouldShowPaymentDialog(): Boolean {
        // 1. 如果已经真实付费，不显示激活软件弹窗
        if (isPaid()) return false
        
        // 2. 动态检查支付功能远程关闭状态
        val isPaymentRequired = com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)
        if (!isPaymentRequired) {
            // 远程关闭支付功能，不显示激活软件弹窗
            return false
        }
        
        // 2.1 如果仍处于免费试用期内，直接不显示激活软件弹窗
        if (isInFreeTrial()) {
            LogUtils.d(TAG, "仍在免费试用期内，不自动显示激活软件弹窗")
            return false
        }

        // 2.2 会话级节流：本轮打开应用仅展示一次
        try {
            // A failure while checking the session flag is ignored, and the remaining checks still
            // decide.
            if (PaymentDialog.hasShownInSession()) {
                LogUtils.d(TAG, "本次会话已展示过激活软件弹窗，不再自动弹出")
                return false
            }
        } catch (_: Exception) {}

        // 2.5 如果正在支付流程中，不显示激活软件弹窗
        if (isInPaymentProcess) {
            LogUtils.d(TAG, "正在支付流程中，不显示激活软件弹窗")
            return false
        }
        
        // 3. 检查缓存是否有效
        val currentTime = System.currentTimeMillis()
        // Only the trial-ended result is cached. The paid, remote, trial, session and in-process
        // checks above run on every call.
        if (cachedShouldShowPaymentDialog != null && 
            (currentTime - lastPaymentDialogCheckTime) < PAYMENT_DIALOG_CACHE_TIME) {
            return cachedShouldShowPaymentDialog!!
        }
        
        // 4. 检查试用是否已结束
        val shouldShow = isTrialEnded()
        
        // 5. 缓存结果
        cachedShouldShowPaymentDialog = shouldShow
        lastPaymentDialogCheckTime = currentTime
        
        // 6. 每10次检查才输出一次日志，减少日志干扰
        logCounter++
        if (logCounter % 10 == 0) {
            LogUtils.d(TAG, "检查是否显示激活软件弹窗: 试用已结束=$shouldShow")
            // Resetting keeps the counter from growing without bound.
            logCounter = 0
        }
        
        return shouldShow
    }
    
    /**
     * 检查是否在免费试用期内
     * @return true-免费试用期内，false-已超过试用期
     */
    fun isInFreeTrial(): Boolean {
        // 1. 如果已经真实付费，不在免费试用期内
        if (isPaid()) return false
        
        // 2. 动态检查支付功能远程关闭状态
        val isPaymentRequired = com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)
        if (!isPaymentRequired) {
            // 远程关闭支付功能，不在免费试用期内
            return false
        }
        
        // 3. 检查使用次数是否超过限制（基于试用期开始时的相对次数，只算试用期自然消耗）
        val loginCount = getLoginCount()
        val autoTimerCount = getAutoTimerCount()
        val sp = getSharedPreferences()
        // Here -1 marks "no baseline yet" and switches to total counts. getTrialTimePercentage
        // reads the same keys with a default of 0.
        val loginBase = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val autoBase = sp.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        if (loginBase < 0 || autoBase < 0) {
            // 未建立基线时按总次数判断；首次使用视为试用中
            if (loginCount <= 1 && autoTimerCount <= 1) return true
            return loginCount < FREE_TRIAL_LOGIN_COUNT && autoTimerCount < FREE_TRIAL_AUTO_TIMER_COUNT
        }
        val loginRelative = loginCount - loginBase
        val autoTimerRelative = autoTimerCount - autoBase
        val loginLimit = getTrialLoginLimit()
        val autoLimit = getTrialAutoLimit()
        // The trial ends as soon as either relative count reaches its limit.
        return loginRelative < loginLimit && autoTimerRelative < autoLimit
    }

}
