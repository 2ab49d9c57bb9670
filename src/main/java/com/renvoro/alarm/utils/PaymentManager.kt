/*
 * Tracks whether the app is paid, in a free trial or temporarily activated, and keeps that state
 * in the payment_pref SharedPreferences in step with the server. Launch and alarm-ring counters
 * are stored locally and measured against a trial baseline tied to the app version; the result is
 * compared with fixed limits to decide whether the trial has ended and the payment dialog may
 * appear. Network paths push local data (update_user_data), pull and merge user data
 * (get_user_data), check activation (check_payment) and record payments, each on its own IO
 * coroutine with its own retry or redirect handling. After state changes the manager sends
 * broadcasts to the app's own receivers so the UI and the alarm service refresh. One process-wide
 * instance, obtained through getInstance, owns all of this state.
 */
package com.renvoro.alarm.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.renvoro.alarm.RenvoRoAlarmApp
import com.renvoro.alarm.data.model.AlarmSettings
import com.renvoro.alarm.data.model.AlarmType
import com.renvoro.alarm.data.model.NotificationType
import com.renvoro.alarm.data.model.TimeFormat
import com.renvoro.alarm.data.model.VoiceType
import com.renvoro.alarm.service.UnifiedAlarmService
import com.renvoro.alarm.util.DefaultVoiceTypeHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 支付管理类
 * 用于管理应用程序的付费功能
 */
class PaymentManager private constructor(private val context: Context) {

    // DeviceInfoManager实例，用于获取设备ID等信息
    private var deviceInfoManager: com.renvoro.alarm.utils.DeviceInfoManager = com.renvoro.alarm.utils.DeviceInfoManager(context)

    /**
     * Result of the last full trial-ended check in shouldShowPaymentDialog, reused while less than
     * PAYMENT_DIALOG_CACHE_TIME has passed since lastPaymentDialogCheckTime. Null forces a fresh
     * check, which is why the threshold-crossing handlers and clearCachedStatus reset it together
     * with the timestamp.
     */
    private var cachedShouldShowPaymentDialog: Boolean? = null
    /**
     * Derived flag, recomputed only by refreshPaymentProcessSuppressState from the explicit hold
     * and the hold count; while it is true shouldShowPaymentDialog returns false before looking at
     * its cache.
     */
    private var isInPaymentProcess: Boolean = false
    private var lastPaymentDialogCheckTime: Long = 0L
    /**
     * Counts uncached evaluations in shouldShowPaymentDialog so that only every tenth one is
     * logged; it goes back to 0 after each log line.
     */
    private var logCounter: Int = 0
    /**
     * Set only through setPaymentProcessActive and ORed with a positive paymentSuppressHoldCount,
     * so either source alone keeps the dialog suppressed.
     */
    private var paymentSuppressExplicitHold: Boolean = false
    /**
     * Nesting count for acquirePaymentProcessSuppress and releasePaymentProcessSuppress; release
     * clamps it at 0, so an unmatched release cannot make it negative.
     */
    private var paymentSuppressHoldCount: Int = 0
    /**
     * Wall-clock deadline in milliseconds for the sponsorPayLedger window; the window is active
     * while the current time is before it, and 0 ends it at once. It does not feed
     * isInPaymentProcess.
     */
    private var sponsorPayLedgerSuppressUntilMs: Long = 0L

    private val TAG = "PaymentManager"
    private val PREF_NAME = "payment_pref"
    /**
     * The display flag PREF_PAYMENT_STATUS is written alongside PREF_REAL_PAID_SERVER in most
     * paths, but isPaid and isRealPaidOnly read only PREF_REAL_PAID_SERVER, so writing just the
     * display flag does not activate anything.
     */
    private val PREF_PAYMENT_STATUS = "payment_status"
    private val PREF_REAL_PAID_SERVER = "real_paid_server"
    private val PREF_LOGIN_COUNT = "login_count"
    private val PREF_FIRST_INSTALL_TIME = "first_install_time"
    private val PREF_SERVER_CREATE_TIME_MS = "server_create_time_ms" // 存储服务器创建时间戳
    private val PREF_PAYMENT_AMOUNT = "payment_amount"
    private val PREF_ORDER_ID = "order_id"  // 订单ID
    private val PREF_LAST_ORDER_NO = "last_order_no"  // 最后记录的订单号
    private val PREF_LAST_TRADE_NO = "last_trade_no"  // 最后记录的交易号
    private val PREF_LAST_PAYMENT_AMOUNT = "last_payment_amount"  // 最后记录的支付金额
    private val PREF_LAST_PAYMENT_TIME = "last_payment_time"  // 最后记录的支付时间
    private val PREF_AUTO_TIMER_COUNT = "auto_timer_count"  // 闹钟响铃次数

    private val PREF_ACTIVE_STATUS = "active_status"

    /**
     * The trial baseline stores the launch and ring counts at the moment the current trial began,
     * and trial progress is the current count minus the baseline. A missing baseline reads as -1
     * in isInFreeTrial and the sync helpers, but as 0 in isTrialEnded, getTrialTimePercentage and
     * the crossing checks, where an absent key means counting from zero.
     */
    private val PREF_TRIAL_BASELINE_LOGIN_COUNT = "trial_baseline_login_count"
    private val PREF_TRIAL_BASELINE_AUTO_COUNT = "trial_baseline_auto_count"
    /**
     * The versionName the baseline belongs to; comparing it with the installed versionName decides
     * baseline resets and whether the limit functions return the reset allowance or 0.
     */
    private val PREF_TRIAL_VERSION = "trial_version"
    /**
     * Set once a get_user_data merge has handled the baseline, even when the server sent none;
     * isFirstInstallForTrial and the first-run branch of the version check read it.
     */
    private val PREF_TRIAL_BASELINE_SYNCED = "trial_baseline_synced"
    /**
     * Also set when the server answers that the device does not exist, so the one-time launch pull
     * in recordAppLaunchSync is not attempted again; syncEmailOnColdStart only runs after it is
     * true.
     */
    private val PREF_HAS_SYNCED_FROM_REMOTE = "has_synced_from_remote" // 记录是否已从远程同步过本地数据
    /**
     * First-install allowance: the trial ends as soon as either the relative launch count reaches
     * 18 or the relative ring count reaches 4, whichever comes first.
     */
    val FREE_TRIAL_LOGIN_COUNT: Int = 18
    val FREE_TRIAL_AUTO_TIMER_COUNT: Int = 4

    /**
     * Allowance used after a version upgrade or while the installed version equals trial_version;
     * it currently equals the first-install values, so both limit functions return the same
     * numbers on those paths.
     */
    val RESET_TRIAL_LOGIN_COUNT: Int = 18
    val RESET_TRIAL_AUTO_TIMER_COUNT: Int = 4

    private val SYNC_INTERVAL_MILLIS: Long = 5 * 60 * 1000L // 同步间隔5分钟

    private val PAYMENT_DIALOG_CACHE_TIME = 10 * 1000L // 10秒缓存

    companion object {
        private const val LOGIN_SESSION_VALID_PERIOD = 4 * 60 * 60 * 1000L

        /**
         * Kept in the companion object, so each flag lives for the whole process: once
         * compareAndSet flips it to true, every later call in that process skips the guarded work.
         */
        private val coldStartActivationVerified = AtomicBoolean(false)
        private val coldStartEmailSynced = AtomicBoolean(false)

        @Volatile
        private var instance: PaymentManager? = null

        /**
         * Double-checked locking: the unsynchronized read avoids the lock once the instance
         * exists, and the second check inside synchronized stops two racing threads from each
         * building one. The application context is stored, so the singleton never holds an
         * Activity.
         */
        fun getInstance(context: Context): PaymentManager {
            return instance ?: synchronized(this) {
                val temp = instance ?: PaymentManager(context.applicationContext).also { instance = it }
                temp
            }
        }
        }

    /**
     * In-memory copy of auto_timer_count, used only as the default when the key is absent or a
     * read throws; incrementAutoTimerCount and processUserDataResponse update it together with the
     * stored value so the two agree.
     */
    @Volatile
    private var autoTimerCount: Int

    /**
     * Runs once per process because the class is a singleton. The ring count is loaded first, and
     * the trial baseline is then adjusted for any version change before anything else can read the
     * trial limits.
     */
    init {
        val prefs = getSharedPreferences()
        autoTimerCount = prefs.getInt(PREF_AUTO_TIMER_COUNT, 0)
        LogUtils.d(TAG, "初始化时加载的闹钟响铃次数: $autoTimerCount 次")
        checkAndResetTrialBaselineIfVersionChanged(prefs)

        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "当前设备ID: $deviceId")

        // Fire-and-forget admin-role refresh on a new IO coroutine: construction does not wait for
        // it and failures are only logged. The email comes from the email_registration preferences
        // that processUserDataResponse also rewrites, and a blank or missing email skips the
        // refresh.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                val registeredEmail = prefs.getString("registered_email", null)
                if (!registeredEmail.isNullOrBlank()) {
                    LogUtils.d(TAG, "启动时检查管理员身份，邮箱: $registeredEmail")
                    val isAdmin = AdminRoleManager.forceRefresh(context, registeredEmail)
                    LogUtils.d(TAG, "管理员身份检查结果: ${if (isAdmin) "管理员" else "非管理员"}")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "启动时检查管理员身份失败: ${e.message}", e)
            }
        }
    }

    /**
     * Prefers the persisted value; the in-memory count is used only as the default for a missing
     * key or when reading throws.
     */
    fun getAutoTimerCount(): Int {
        return try {
            getSharedPreferences().getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount)
        } catch (e: Exception) {
            autoTimerCount
        }
    }

    /**
     * Called once per alarm ring. It reads the stored count, adds one, updates memory before disk,
     * and runs the crossing check with the before and after values. Example: stored 3 becomes 4;
     * with baseline 0 and limit 4 the crossing check fires its broadcast.
     */
    fun incrementAutoTimerCount(): Int {
        val sp = getSharedPreferences()
        val before = try { sp.getInt(PREF_AUTO_TIMER_COUNT, autoTimerCount) } catch (e: Exception) { autoTimerCount }
        val after = before + 1
        autoTimerCount = after

        maybeNotifyTrialEndedDueToAuto(before, after)

        try {
            // commit() writes synchronously, so the new count is on disk before this method
            // returns; a failed write is swallowed and only the in-memory value holds the
            // increment.
            sp.edit().putInt(PREF_AUTO_TIMER_COUNT, after).commit()
        } catch (e: Exception) {
        }

        // Only even counts schedule a deferred push: counts 2, 4, 6 and so on each launch one
        // coroutine that waits a random whole number of minutes from 1 to 20 inclusive, then calls
        // the suspend overload. Example: delayMinutes 7 gives 420000 ms.
        if (after % 2 == 0) {
            val MIN_DELAY_MINUTES = 1
            val MAX_DELAY_MINUTES = 20
            val delayMinutes = (MIN_DELAY_MINUTES..MAX_DELAY_MINUTES).random()
            val delayMillis = delayMinutes * 60 * 1000L
            LogUtils.d(TAG, "闹钟响铃次数达到${after}次，将在延迟${delayMinutes}分钟后同步")
            
            // 每2次响铃触发一次延迟同步
            CoroutineScope(Dispatchers.IO).launch {
                incrementAutoTimerCountSync(delayMillis, this@PaymentManager)
            }
        }

        return after
    }

    /**
     * 获取应用激活状态
     * 返回值：0=未付费, 1=真实付费, 2=临时激活
     */
    fun getActiveStatus(): Int {
        // Temporary activation is tested first, but it already requires not being really paid, so
        // the two cases never overlap. The value 2 appears only while the cached remote payment
        // switch is off.
        val isTemporaryActivated = isTemporaryActivated()
        return when {
            isTemporaryActivated -> 2 // 临时激活
            isPaid() -> 1       // 已付费
            else -> 0           // 未付费
        }
    }
    
    /**
     * 将时间戳转换为格式化的日期时间字符串
     * @param timestamp 时间戳（毫秒）
     * @return 格式化后的日期时间字符串
     */
    private fun formatDateTime(timestamp: Long): String {
        // A new SimpleDateFormat is built on every call, since that class is not thread-safe and
        // this manager is used from several coroutines; the pattern keeps milliseconds.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return sdf.format(java.util.Date(timestamp))
    }

    /**
     * 记录应用打开
     * @param fromWelcomeScreen 是否从欢迎界面进入，只有true时才增加计数
     */
    fun recordAppLaunch(fromWelcomeScreen: Boolean = false) {
        // Only entries from the welcome screen count as launches. The count is not incremented
        // here; recordAppLaunchSync does that on IO, so the value read below is only the starting
        // hint passed to it.
        val prefs = getSharedPreferences()

        if (!fromWelcomeScreen) {
            LogUtils.d(TAG, "不是从欢迎界面进入，不增加软件打开次数")
            return
        }

        val currentTime = System.currentTimeMillis()
        
        // 保存最后记录的时间到本地，使用 apply() 异步写入
        prefs.edit().putLong("last_login_recorded_time", currentTime).apply()

        
        // 获取当前登录次数和同步标记
        val currentCount = prefs.getInt(PREF_LOGIN_COUNT, 0)
        val hasSynced = prefs.getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
        // A stored count of 0 means no launch was ever recorded; recordAppLaunchSync then pushes
        // immediately with force instead of scheduling the 30-second deferred push.
        val isNewInstall = currentCount == 0
        LogUtils.d(TAG, "启动同步: 打开次数(前)=$currentCount, 已远程同步=$hasSynced")

        // 在后台线程执行同步操作
        CoroutineScope(Dispatchers.IO).launch {
            recordAppLaunchSync(currentCount, hasSynced, this@PaymentManager, isNewInstall)
        }
        
        // 记录首次安装时间
        if (!prefs.contains(PREF_FIRST_INSTALL_TIME)) {
            // The install time is written only once, as local time. Later merges in
            // processUserDataResponse may replace it with an earlier server value. The launch
            // coroutine is already running at this point, so it may see the prefs with or without
            // this key.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            prefs.edit().putString(PREF_FIRST_INSTALL_TIME, dateFormat.format(java.util.Date())).apply()
        }
    }

    /**
     * 延迟30秒后将本地数据推送到服务器。
     */
    private fun scheduleDeferredLocalDataPush() {
        // A non-forced push: syncLocalDataToRemote still applies the 30-second interval and the
        // network guard, so this may end up sending nothing. Exceptions, including coroutine
        // cancellation, are swallowed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(30000)
                syncLocalDataToRemote(false)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * 根据本地注册邮箱刷新管理员身份。
     */
    private fun refreshAdminRoleFromLocalEmail() {
        // Unlike the check in init, the email is passed on even when it is null or blank; what
        // forceRefresh does with such a value is decided there.
        try {
            val prefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
            val registeredEmail = prefs.getString("registered_email", null)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    AdminRoleManager.forceRefresh(context, registeredEmail)
                } catch (_: Exception) {
                    // ignore
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 不做任何处理，始终返回 false
     */
    fun saveCurrentSessionTimeWithoutReset() : Boolean {
        return false
    }

    fun saveAllSessionTime() {
    }

    /**
     * 记录用户支付信息并同步到服务器
     * @param orderId 订单ID
     * @param amount 支付金额
     */
    fun recordPayment(orderId: String, amount: Float) {
        // 保存到本地
        val prefs = getSharedPreferences().edit()
        // Only the display flag is set here; real_paid_server, which isPaid reads, is left
        // unchanged, so local activation still waits for server data or savePremiumStatus.
        prefs.putBoolean(PREF_PAYMENT_STATUS, true)
        prefs.putString(PREF_ORDER_ID, orderId)
        prefs.putFloat(PREF_PAYMENT_AMOUNT, amount)

        // 记录支付时间
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val payTime = dateFormat.format(java.util.Date())
        prefs.putString(PREF_LAST_PAYMENT_TIME, payTime)

        // apply() updates the in-memory map at once and writes to disk later, so the forced sync
        // that follows already reads the new order id and amount from the same preferences.
        prefs.apply()
        syncLocalDataToRemote(true)


        LogUtils.d(TAG, "用户付费记录已保存并同步到服务器: 订单ID=$orderId, 金额=$amount")
    }



    /**
     * 检查设备激活状态，失败时最多重试3次；支持一次 301/302/303 重定向
     */
    private suspend fun checkActivationStatus(deviceId: String) {
        // Up to three attempts. A 3xx with a Location header is followed once within an attempt,
        // and a 200 from either the direct or the redirected request goes to
        // processActivationResponse, after which the failure counter is reset and the transmission
        // recorded. Every other outcome, including one where handleNetworkException switches
        // protocol, uses up one attempt.
        var retryCount = 0
        var requestSuccess = false
        while (retryCount < 3 && !requestSuccess) {
            try {
                val apiUrl = ApiConfig.API_CHECK_PAYMENT + "?deviceId=$deviceId"
                LogUtils.d(TAG, "激活状态检查URL: $apiUrl (协议: ${ApiConfig.currentProtocol})")
                val connection = NetworkHelper.openConnectionPreferHttps(apiUrl, 15000, 15000) { it.requestMethod = "GET" }
                try {
                    val responseCode = connection.responseCode
                    LogUtils.d(TAG, "激活状态检查响应码: $responseCode")
                    // Redirects are handled by hand for 301, 302 and 303 only; a 3xx without a
                    // Location header falls through to the non-200 branch and counts as a failed
                    // attempt.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        val newUrl = connection.getHeaderField("Location")
                        LogUtils.d(TAG, "检测到重定向，新URL: $newUrl")
                        if (newUrl != null) {
                            connection.disconnect()
                            // preferHttpsLocation is applied to the Location value before
                            // reconnecting, and the redirected request repeats the same GET with
                            // the same 15-second timeouts.
                            val httpsUrl = NetworkHelper.preferHttpsLocation(newUrl)
                            val redirectConnection = NetworkHelper.openConnectionPreferHttps(httpsUrl, 15000, 15000) { it.requestMethod = "GET" }
                            val redirectResponseCode = redirectConnection.responseCode
                            LogUtils.d(TAG, "重定向后响应码: $redirectResponseCode")
                            if (redirectResponseCode == HttpURLConnection.HTTP_OK) {
                                processActivationResponse(redirectConnection)
                                NetworkHelper.resetFailureCount()
                                PersonalInfoNetworkGuard.markTransmitted(context, "check_payment")
                                requestSuccess = true
                                // break leaves the retry loop; the finally block below still runs
                                // and disconnects the first connection.
                                break
                            }
                            LogUtils.e(TAG, "重定向后激活状态检查失败，HTTP响应码: $redirectResponseCode")
                            redirectConnection.disconnect()
                            retryCount++
                            continue
                        }
                    }
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        processActivationResponse(connection)
                        NetworkHelper.resetFailureCount()
                        PersonalInfoNetworkGuard.markTransmitted(context, "check_payment")
                        requestSuccess = true
                        break
                    }
                    LogUtils.e(TAG, "激活状态检查失败，HTTP响应码: $responseCode")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "激活状态检查过程中发生异常: ${e.message}", e)
                    if (NetworkHelper.handleNetworkException(e)) {
                        LogUtils.d(TAG, "已切换网络协议，准备重试激活状态检查")
                        retryCount++
                        continue
                    }
                } finally {
                    try {
                        connection.disconnect()
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
                    }
                }
                // Reached after a response that is neither 200 nor a followed redirect, or after
                // an exception that did not switch protocol; the finally block has already closed
                // the connection.
                retryCount++
            } catch (e: Exception) {
                LogUtils.e(TAG, "创建连接时发生异常: ${e.message}", e)
                if (NetworkHelper.handleNetworkException(e)) {
                    LogUtils.d(TAG, "已切换网络协议，准备重试激活状态检查")
                    retryCount++
                    continue
                }
                retryCount++
            }
        }
        // After a success retryCount can be below 3 or requestSuccess is true, so this log appears
        // only when all three attempts failed.
        if (!requestSuccess && retryCount >= 3) {
            LogUtils.e(TAG, "检查设备激活状态失败，已重试${retryCount}次")
        }
    }

    /**
     * 闹钟响铃后延迟一段时间，再上报本地数据并检查应用更新
     */
    suspend fun incrementAutoTimerCount(delayMillis: Long) {
        // This overload does not change the count. Cancellation during the wait returns before
        // anything is sent. The push is not forced, so the 30-second interval and the guard in
        // syncLocalDataToRemote may still skip it; an exception there also skips the update check.
        try {
            delay(delayMillis)
        } catch (e: Exception) {
            LogUtils.e(TAG, "闹钟响铃延迟上报失败", e)
            return
        }

        // 1) 将本地数据同步到云端
        try {
            syncLocalDataToRemote()
        } catch (e: Exception) {
            LogUtils.e(TAG, "闹钟响铃延迟上报失败", e)
            return
        }

        // 2) 检查应用更新，失败时忽略
        try {
            // The update check is started with its second argument true and an empty callback, so
            // its result is not used here.
            AppUpdateChecker.checkNow(context.applicationContext, true) { _ -> }
        } catch (e: Exception) {
            return
        }
    }



    /**
     * 同步本地数据到远程服务器
     * 用于将本地收集的设备数据同步到远程服务器
     * @param force 是否强制同步（true=跳过同步间隔与上报限流检查）
     */
    fun syncLocalDataToRemote(force: Boolean = false) {
        // The gate checks run on the caller's thread and only the network work moves to IO.
        // last_sync_time is written only when the server answers success, so failed attempts do
        // not start the 30-second quiet period.
        val prefs = sharedPreferences

        // 检查上次同步时间，防止频繁同步
        val currentTime = System.currentTimeMillis()
        val lastSyncTime = prefs.getLong("last_sync_time", 0)
        val minSyncInterval = 1000L * 30 // 30秒最小同步间隔，防止频繁同步

        // force=true skips both the interval and the guard quota; savePremiumStatus, recordPayment
        // and the new-install launch path call it that way.
        if (!force) {
            // 非强制同步，检查同步时间间隔是否足够以及上报限流
            if (currentTime - lastSyncTime < minSyncInterval) {
                LogUtils.d(TAG, "本地同步间隔未到，跳过远程上报")
                return
            }
            // A denied acquire returns silently; nothing is queued for a later attempt.
            if (!PersonalInfoNetworkGuard.tryAcquire("update_user_data", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
                return
            }
        }

        // 创建协程在后台线程中执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            // All values are read when the coroutine runs, not when the call was made, so a merge
            // that lands in between changes what is sent.
            try {
                // 获取本地存储的重要数据
                val deviceId = deviceInfoManager.deviceId
                val isPaid = isPaid()

                // 计算activeStatus（激活状态：0=未激活, 1=已激活, 2=试用中）
                val activeStatus = when {
                    // Same precedence as getActiveStatus, so the uploaded number matches what
                    // getActiveStatus would return at this moment.
                    isTemporaryActivated() -> 2 // 试用中
                    isPaid -> 1 // 已激活
                    else -> 0 // 未激活
                }

                // getLoginCount reports at least 1, so a fresh install uploads loginCount 1 even
                // before any launch has been stored.
                val loginCount = getLoginCount()

                // 使用时长暂未统计，固定上报0
                val usageTimeSeconds = 0L

                // 构建请求数据
                val dataInfo = JSONObject().apply {
                    // 用户标识信息
                    put("deviceId", deviceId)
                    
                    // 支付信息
                    put("isPaid", isPaid)
                    put("activeStatus", activeStatus)
                    
                    // 应用使用数据
                    put("loginCount", loginCount)
                    put("auto_timer_count", getAutoTimerCount())
                    
                    val sharedPrefs = sharedPreferences
                    // Missing baselines are sent as 0 and a missing trial_version is left out;
                    // syncTrialBaselineFromRemoteData later reads the server copy and treats
                    // negative values or an empty version as no baseline.
                    val baselineLoginCount = sharedPrefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                    val baselineAutoCount = sharedPrefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                    val trialVersion = sharedPrefs.getString(PREF_TRIAL_VERSION, null)
                    put("trial_baseline_login_count", baselineLoginCount)
                    put("trial_baseline_auto_count", baselineAutoCount)
                    if (trialVersion != null) put("trial_version", trialVersion)

                    put("usageTime", usageTimeSeconds)
                    
                    // 设备硬件信息
                    put("deviceModel", Build.MODEL)
                    put("deviceBrand", Build.BRAND)
                    put("osVersion", Build.VERSION.RELEASE)
                    put("androidId", deviceInfoManager.androidId)
                    
                    // 获取屏幕分辨率
                    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    // Sent as width x height in pixels, for example 1080x2400; any failure sends
                    // an empty string, so the key is always present in the upload.
                    val screenResolution = try {
                        // 使用新API获取分辨率(Android 11+)，向下兼容Android Q和更早版本
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            val windowMetrics = windowManager.currentWindowMetrics
                            val bounds = windowMetrics.bounds
                            "${bounds.width()}x${bounds.height()}"
                        } else {
                            // 向下兼容Android Q及更早版本
                            @Suppress("DEPRECATION")
                            val display = windowManager.defaultDisplay
                            val metrics = DisplayMetrics()
                            display.getMetrics(metrics)
                            "${metrics.widthPixels}x${metrics.heightPixels}"
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "获取屏幕分辨率失败: ${e.message}")
                        ""
                    }
                    put("screenResolution", screenResolution)
                    
                    // 从SharedPreferences读取时间戳和订单信息
                    val firstInstallTime = prefs.getString(PREF_FIRST_INSTALL_TIME, "")
                    val orderId = prefs.getString(PREF_ORDER_ID, "")
                    val amount = prefs.getFloat(PREF_PAYMENT_AMOUNT, 0.0f)
                    
                    // 添加安装时间和订单信息
                    if (!firstInstallTime.isNullOrEmpty()) {
                        put("firstInstallTime", firstInstallTime)
                    }
                    if (!orderId.isNullOrEmpty()) {
                        put("orderId", orderId)
                    }
                    if (amount > 0.0f) {
                        put("amount", amount)
                    }
                    
                    // 应用版本
                    try {
                        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        put("appVersion", packageInfo.versionName)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "获取应用版本信息失败: ${e.message}")
                    }
                }

                // 更新本地存储以匹配同步的数据
                try {
                    // The computed status is stored before any network attempt, so the local copy
                    // changes even if every upload fails.
                    sharedPreferences.edit().putInt(PREF_ACTIVE_STATUS, activeStatus).apply()
                } catch (e: Exception) {
                }

                LogUtils.d(
                    TAG,
                    "准备同步本地数据到服务器(详细): DeviceID=$deviceId, 是否付费=$isPaid, 激活状态=$activeStatus, 软件打开次数=$loginCount, 使用时长=${usageTimeSeconds}秒"
                )

                // 记录完整的同步数据，便于调试API问题
                LogUtils.d(TAG, "完整同步数据: $dataInfo")

                // 实现重试逻辑
                var retryCount = 0
                // success means an HTTP 200 body was read, even when its JSON reports failure or
                // cannot be parsed; that ends the loop without a retry. Each non-200 response,
                // failed redirect or exception uses one of the three attempts.
                var success = false

                while (retryCount < 3 && !success) {
                    try {
                        val uploadUrl = ApiConfig.API_UPDATE_USER_DATA
                        // initialUrl is only used in the log line below; the connection itself is
                        // opened from uploadUrl by openConnectionPreferHttps.
                        val initialUrl = NetworkHelper.ensureHttpsUrl(uploadUrl)
                        LogUtils.d(TAG, "同步请求URL: $uploadUrl")

                        // 创建HTTP连接，同步网络请求始终优先 HTTPS
                        val connection = NetworkHelper.openConnectionPreferHttps(
                            apiUrl = uploadUrl,
                            connectTimeout = 60000,
                            readTimeout = 60000,
                            setup = { conn ->
                                conn.requestMethod = "POST"
                                conn.doOutput = true
                                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                            }
                        )
                        
                        LogUtils.d(TAG, "使用请求: $initialUrl (失败时回退 HTTP)")

                        try {
                            // 写入请求数据
                            connection.outputStream.apply {
                                // The body is the full JSON in UTF-8; closing the stream before
                                // reading responseCode finishes sending the request.
                                write(dataInfo.toString().toByteArray(Charsets.UTF_8))
                                flush()
                                close()
                            }

                            // 获取响应
                            val responseCode = connection.responseCode
                            LogUtils.d(TAG, "同步响应码: $responseCode")

                            // 处理重定向
                            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                                // 获取重定向URL
                                val redirectUrl = connection.getHeaderField("Location")
                                LogUtils.d(TAG, "检测到重定向，新URL: $redirectUrl")

                                // 没有重定向地址时按普通失败响应处理
                                if (redirectUrl != null) {
                                    // The POST is sent again to the redirect target with the same
                                    // body. After either outcome, continue goes back to the loop
                                    // test, which ends the loop on success or starts another
                                    // attempt.
                                    connection.disconnect()

                                    val upgradedRedirect = NetworkHelper.preferHttpsLocation(redirectUrl)
                                    // 创建新的HTTP连接到重定向URL
                                    val newConnection = NetworkHelper.openConnectionPreferHttps(
                                        apiUrl = upgradedRedirect,
                                        connectTimeout = 60000,
                                        readTimeout = 60000,
                                        setup = { conn ->
                                            conn.requestMethod = "POST"
                                            conn.doOutput = true
                                            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                                        }
                                    )

                                    // 写入请求数据
                                    newConnection.outputStream.apply {
                                        write(dataInfo.toString().toByteArray(Charsets.UTF_8))
                                        flush()
                                        close()
                                    }

                                    // 获取重定向后的响应
                                    val newResponseCode = newConnection.responseCode
                                    LogUtils.d(TAG, "重定向后响应码: $newResponseCode")

                                    // Only a 200 from the redirect target counts; other codes
                                    // close the new connection and use up one attempt.
                                    if (newResponseCode == HttpURLConnection.HTTP_OK) {
                                        // 读取响应内容
                                        val reader = BufferedReader(
                                            InputStreamReader(newConnection.inputStream)
                                        )
                                        val response = StringBuilder()
                                        var line: String?
                                        while (reader.readLine().also { line = it } != null) {
                                            response.append(line)
                                        }
                                        reader.close()

                                        // 记录响应信息
                                        LogUtils.d(TAG, "重定向后同步响应内容: $response")
                                        
                                        // 更新最后同步时间
                                        try {
                                            val responseJson = JSONObject(response.toString())
                                            val responseSuccess = responseJson.optBoolean("success", false)
                                            if (responseSuccess) {
                                                LogUtils.d(TAG, "数据同步成功")
                                                prefs.edit().putLong("last_sync_time", currentTime).apply()
                                                PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                            } else {
                                                val message = responseJson.optString("message", "未知错误")
                                                LogUtils.e(TAG, "数据同步失败: $message")
                                            }
                                        } catch (e: Exception) {
                                            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                        }

                                        // Set after any 200, whether or not the JSON reported
                                        // success, so a server-side rejection is not retried.
                                        success = true
                                    } else {
                                        LogUtils.e(
                                            TAG,
                                            "重定向后同步请求失败，HTTP响应码: $newResponseCode"
                                        )
                                        newConnection.disconnect()
                                        retryCount++
                                    }
                                    continue
                                }
                            }

                            // Also reached by a 3xx that had no Location header, which then takes
                            // the failure branch.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                // 读取响应内容
                                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                                val response = StringBuilder()
                                var line: String?
                                while (reader.readLine().also { line = it } != null) {
                                    response.append(line)
                                }
                                reader.close()

                                // 记录响应信息
                                LogUtils.d(TAG, "同步响应内容: $response")
                                
                                // 更新最后同步时间
                                try {
                                    val responseJson = JSONObject(response.toString())
                                    val responseSuccess = responseJson.optBoolean("success", false)
                                    if (responseSuccess) {
                                        LogUtils.d(TAG, "数据同步成功")
                                        prefs.edit().putLong("last_sync_time", currentTime).apply()
                                        PersonalInfoNetworkGuard.markTransmitted(context, "update_user_data")
                                    } else {
                                        val message = responseJson.optString("message", "未知错误")
                                        LogUtils.e(TAG, "数据同步失败: $message")
                                    }
                                } catch (e: Exception) {
                                    LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
                                }

                                success = true
                            } else {
                                // 记录错误流（如果有）
                                try {
                                    // errorStream can be null, for example when the server sent no
                                    // body; it is read only so the log shows the server's reason.
                                    val errorStream = connection.errorStream
                                    if (errorStream != null) {
                                        val reader = BufferedReader(InputStreamReader(errorStream))
                                        val errorResponse = StringBuilder()
                                        var line: String?
                                        while (reader.readLine().also { line = it } != null) {
                                            errorResponse.append(line)
                                        }
                                        reader.close()
                                        LogUtils.e(TAG, "错误响应内容: $errorResponse")
                                    }
                                } catch (e: Exception) {
                                    LogUtils.e(TAG, "读取错误响应失败: ${e.message}", e)
                                }

                                LogUtils.e(TAG, "同步请求失败，HTTP响应码: $responseCode")
                                retryCount++
                            }
                        } catch (e: Exception) {
                            if (e is SocketTimeoutException) {
                                LogUtils.e(TAG, "数据同步超时，可能是网络问题或服务器响应时间过长", e)
                            } else {
                                LogUtils.e(TAG, "数据同步过程中发生异常: ${e.message}", e)
                            }

                            // 使用NetworkHelper解析并处理网络异常
                            if (NetworkHelper.handleNetworkException(e)) {
                                LogUtils.d(TAG, "已切换网络协议，准备重试请求")
                            }

                            // A protocol switch only affects the next attempt; the failed attempt
                            // still counts.
                            retryCount++
                        } finally {
                            try {
                                connection.disconnect()
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "关闭连接时发生异常: ${e.message}")
                            }
                        }
                    } catch (e: Exception) {
                        // Covers failures before the try above, such as opening the connection;
                        // handleNetworkException is still consulted so the next attempt can use
                        // another protocol.
                        LogUtils.e(TAG, "创建连接时发生异常: ${e.message}", e)

                        // 使用NetworkHelper解析并处理网络异常
                        val switched = NetworkHelper.handleNetworkException(e)
                        if (switched) {
                            LogUtils.d(TAG, "已切换网络协议，准备重试请求")
                        }

                        retryCount++
                    }
                }

                // Like the activation check, this only logs; no later retry is scheduled.
                if (!success && retryCount >= 3) {
                    LogUtils.e(TAG, "同步本地数据到远程失败，已重试${retryCount}次")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "同步本地数据到远程异常: ${e.message}", e)
            }
        }
    }



    /**
     * 从服务器拉取用户数据并同步到本地
     *
     * @return true 表示同步成功；false 表示同步失败
     */
    suspend fun pullUserDataFromServerForEmailSync(): Boolean {
        // Runs the full get_user_data merge, which rewrites email_registration among many other
        // keys, and returns its success flag.
        val deviceId = deviceInfoManager.getDeviceId()

        return syncRemoteDataToLocal(deviceId)
    }
    /**
     * UI 显示时轻量刷新用户状态：
     * 在频次限制允许时拉取一次 get_user_data，随后检查激活状态。
     */
    fun refreshUserStatusForUi() {
        // The pull and the activation check are independent: the check always runs afterwards,
        // even when the pull was throttled or failed. markTransmitted is recorded only after a
        // successful merge. The check itself is not forced, so the guard can also skip it.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val allowed = PersonalInfoNetworkGuard.tryAcquire(
                    "get_user_data_ui_refresh",
                    PersonalInfoNetworkGuard.Tier.APP_LAUNCH
                )
                if (allowed) {
                    val success = syncRemoteDataToLocal(deviceInfoManager.getDeviceId())
                    if (success) {
                        PersonalInfoNetworkGuard.markTransmitted(
                            context,
                            "get_user_data_ui_refresh"
                        )
                    }
                    LogUtils.d(TAG, "UI刷新 get_user_data ${if (success) "成功" else "失败（网络/服务器异常）"}")
                } else {
                    LogUtils.d(TAG, "UI刷新 get_user_data 受节流限制，跳过本次")
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "UI刷新 get_user_data 异常", e)
            }
            try {
                checkActivationStatus()
            } catch (e: Exception) {
                LogUtils.e(TAG, "UI刷新 checkActivationStatus 异常", e)
            }
        }
    }
    
    /**
     * 从远程同步用户数据到本地
     * @param deviceId 设备ID
     * @return Boolean 同步是否成功
     */
    private suspend fun syncRemoteDataToLocal(
        deviceId: String
    ): Boolean {
        // Moves the blocking request to IO and turns any exception into false, so callers only
        // ever see a Boolean.
        return try {
            withContext(Dispatchers.IO) {
                syncRemoteDataToLocalWork(deviceId)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "从远程同步数据失败: ${e.message}", e)
            false
        }
    }

    /**
     * 本地缺少 server_create_time_ms 时，异步触发一次轻量拉取以刷新注册时间
     */
    private fun refreshServerCreateTimeAsync() {
        // Skipped when a positive create time is already cached, when the guard reports the launch
        // data sync as done, or when the guard denies the request. A failed preference read counts
        // as no value.
        val existing = try { getSharedPreferences().getLong(PREF_SERVER_CREATE_TIME_MS, 0L) } catch (e: Exception) { 0L }
        if (existing > 0L) return // 已有值
        
        // 启动数据同步已完成时不再单独拉取
        if (PersonalInfoNetworkGuard.isLaunchDataSyncDone()) return
        
        // 启动协程前检查频次限制
        val canFire = PersonalInfoNetworkGuard.tryAcquire(
            "get_user_data_create_time",
            PersonalInfoNetworkGuard.Tier.APP_LAUNCH
        )
        if (!canFire) return

        CoroutineScope(Dispatchers.IO).launch {
            /**
             * 支持多格式与纯数值(秒/毫秒)的createTime解析
             */
            fun parseMs(patterns: List<String>, s: String): Long? {
                // All-digit strings are epoch values: up to 10 digits are seconds and are
                // multiplied by 1000, longer ones are milliseconds, so 123 gives 123000 ms. Other
                // strings try the patterns in order; patterns with 'Z' or XXX parse in UTC, the
                // rest in Asia/Shanghai time. DateFormat.parse stops at the first character it
                // cannot use, so the first pattern that matches wins.
                if (s.isEmpty()) return null
                if (s.all { it.isDigit() }) { return try { val v = s.toLong(); if (s.length <= 10) v * 1000L else v } catch (_: Exception) { null } }
                for (p in patterns) {
                    try {
                        val sdf = SimpleDateFormat(p, Locale.getDefault())
                        val withZone = p.contains("XXX") || p.contains("'Z'")
                        sdf.timeZone = TimeZone.getTimeZone(if (withZone) "UTC" else "Asia/Shanghai")
                        val d = sdf.parse(s)
                        if (d != null) return d.time
                    } catch (_: Exception) {}
                }
                return null
            }

            try {
                val deviceId = deviceInfoManager.getDeviceId()
                val json = JSONObject().apply { put("deviceId", deviceId) }.toString()
                // The request body is only the device id; the same endpoint serves the full merge
                // in syncRemoteDataToLocalWork, but here only createTime is taken from the reply.
                val conn = NetworkHelper.openConnectionPreferHttps(ApiConfig.API_GET_USER_DATA, 15000, 15000) { c ->
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }
                try {
                    conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                    val code = conn.responseCode
                    // A non-200 reply ends the coroutine without marking a transmission, so a
                    // later call can fetch again if the guard allows it.
                    if (code != 200) {
                        LogUtils.d(TAG, "轻量刷新createTime响应码: $code")
                        return@launch
                    }
                    val resp = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(resp)
                    if (obj.optBoolean("success", false)) {
                        val data = obj.optJSONObject("data")
                        val createRaw = data?.optString("createTime", "") ?: ""
                        if (createRaw.isNotEmpty()) {
                            val ms = try {
                                val patterns = listOf(
                                    "yyyy-MM-dd HH:mm:ss",
                                    "yyyy-MM-dd HH:mm:ss.SSS",
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                                )
                                parseMs(patterns, createRaw)
                            } catch (e: Exception) { null }
                            // Only a positive parsed time is cached; a zero or unparseable
                            // createTime leaves the key absent, so isWithinNewUserWindow falls
                            // back to the first install time.
                            if (ms != null && ms > 0) {
                                getSharedPreferences().edit().putLong(PREF_SERVER_CREATE_TIME_MS, ms).apply()
                                // 标记已传输
                                PersonalInfoNetworkGuard.markTransmitted(
                                    context,
                                    "get_user_data_create_time"
                                )
                                
                                LogUtils.d(TAG, "已轻量刷新 server_create_time_ms=$ms")
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "轻量刷新createTime失败: ${e.message}")
                } finally {
                    try { conn.disconnect() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "refreshServerCreateTimeAsync异常: ${e.message}")
            }
        }
    }

    
    // 解析并处理用户数据响应    
    private fun processUserDataResponse(connection: HttpURLConnection): Boolean {
        // Returns true only when the body parses, success is true and a data object exists; that
        // case rewrites payment state, email registration, counters, the trial baseline, install
        // and create times, order id and amount, then broadcasts and may push local values back. A
        // message saying the device does not exist marks the first remote sync as handled but
        // still returns false.
        val response = StringBuilder()
        
        try {
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            LogUtils.d(TAG, "获取用户数据响应内容: $response")
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "读取响应失败: ${e.message}", e)
            return false
        }
        
        return try {
            val responseJson = JSONObject(response.toString())
            val success = responseJson.optBoolean("success", false)
            
            if (success) {
                val data = responseJson.optJSONObject("data")
                if (data != null) {
                    // 有用户数据，保存到本地SharedPreferences
                    val hasServerData = data.has("loginCount") || data.has("autoTimerCount") || data.has("usageTime")
                    // Only logged; the merges below run whether or not the server holds data.
                    LogUtils.d(TAG, "服务器是否有数据: $hasServerData")
                    
                    // Read before the editor below is created, so this is the count as it was
                    // before this merge.
                    val existingLoginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
                    // 如果服务端返回的次数小于本地，则需要回推本地到服务器
                    var needPushToServerIn = false
                    
                    // Most merged fields go into this single editor and land together at
                    // prefs.apply() further down; the ring count and the email are written
                    // separately and earlier.
                    val prefs = getSharedPreferences().edit()
                    
                    // 同步付费状态
                    val isPaidField = data.optBoolean("isPaid", false)
                    val hasOrderId = data.has("orderId")
                    val orderIdValue = if (hasOrderId) data.optString("orderId", "") else ""
                    val orderIdExists = orderIdValue != null && orderIdValue.isNotBlank()
                    // Either the isPaid flag or a non-blank orderId makes the device paid.
                    // Example: isPaid false with orderId A1 gives paid. This check does not
                    // exclude the string 无, although the order-id step further down skips it.
                    val finalIsPaid = isPaidField || orderIdExists
                    prefs.putBoolean(PREF_PAYMENT_STATUS, finalIsPaid)
                    prefs.putBoolean(PREF_REAL_PAID_SERVER, finalIsPaid)
                    // 未付费时确保所有付费相关状态都被清空
                    if (!finalIsPaid) {
                        // Uses the same editor, so the removals are written together with the rest
                        // of this merge.
                        applyUnpaidStateToEditor(prefs)
                    }

                    // 同步 activeStatus
                    val remoteActiveStatus = try { data.optInt("activeStatus", -1) } catch (_: Exception) { -1 }
                    // Server values outside 0..2, or a missing key read as -1, fall back to
                    // getActiveStatus, which reads the current prefs and not this editor's pending
                    // writes.
                    val finalActiveStatus = if (remoteActiveStatus in 0..2) remoteActiveStatus else getActiveStatus()
                    prefs.putInt(PREF_ACTIVE_STATUS, finalActiveStatus)

                    // 同步 email -> email_registration
                    try {
                        val remoteEmail = data.optString("email", "").trim()
                        val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                        val emailEditor = emailPrefs.edit()
                        // A blank value or the text null in any letter case clears the
                        // registration; any other value marks the email as registered.
                        if (remoteEmail.isNotEmpty() && !remoteEmail.equals("null", true)) {
                            emailEditor.putBoolean("email_registered", true)
                            emailEditor.putString("registered_email", remoteEmail)
                        } else {
                            emailEditor.putBoolean("email_registered", false)
                            emailEditor.remove("registered_email")
                        }
                        emailEditor.apply()
                        LogUtils.d(TAG, "已从服务器同步邮箱: ${if (remoteEmail.isNotEmpty()) remoteEmail else "(未绑定)"}")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "同步邮箱到本地时异常: ${e.message}", e)
                    }
                    
                    // 同步loginCount（软件打开次数）：服务端小于本地则采用本地并需回推
                    val remoteLoginCount = data.optInt("loginCount", 0)
                    // Keeps the larger count so a reinstall cannot lower it; when both are 0 or
                    // less the result is 1. Examples: remote 5 and local 8 give 8 and flag a push;
                    // remote 10 and local 8 give 10; remote 0 and local 0 give 1.
                    val finalLoginCount = when {
                        remoteLoginCount < existingLoginCount -> existingLoginCount
                        remoteLoginCount <= 0 && existingLoginCount <= 0 -> 1
                        else -> remoteLoginCount
                    }
                    prefs.putInt(PREF_LOGIN_COUNT, finalLoginCount)
                    if (remoteLoginCount < existingLoginCount) needPushToServerIn = true
                    LogUtils.d(TAG, "软件打开次数同步: 远程=$remoteLoginCount, 本地=$existingLoginCount, 采用=$finalLoginCount, needPush=$needPushToServerIn")
                    
                    // 同步autoTimerCount（闹钟响铃次数）：若本地大于远程，设置同步标记以触发回推
                    val remoteAutoCount = try { data.optInt("autoTimerCount", 0) } catch (_: Exception) { 0 }
                    val existingAutoCount = getAutoTimerCount()
                    // The same rule without the floor of 1: remote 2 and local 3 give 3 and flag a
                    // push. The result is written at once with its own apply and to the in-memory
                    // copy, ahead of the shared editor.
                    val finalAutoCount = if (remoteAutoCount < existingAutoCount) {
                        needPushToServerIn = true
                        existingAutoCount
                    } else {
                        remoteAutoCount
                    }
                    getSharedPreferences().edit().putInt(PREF_AUTO_TIMER_COUNT, finalAutoCount).apply()
                    autoTimerCount = finalAutoCount
                    LogUtils.d(TAG, "闹钟响铃次数同步: 远程=$remoteAutoCount, 本地=$existingAutoCount, 采用=$finalAutoCount, needPush=$needPushToServerIn")

                    // 同步试用基准值
                    needPushToServerIn = syncTrialBaselineFromRemoteData(
                        data,
                        prefs,
                        finalLoginCount,
                        finalAutoCount,
                        needPushToServerIn
                    )

                    // 同步 firstInstallTime：仅当服务端早于本地时，才用服务端覆盖本地（取最早）
                    val remoteFirstInstallStr = data.optString("firstInstallTime", "")
                    // createTime is parsed below only to cache it; firstInstallTime decides
                    // whether the local install string is replaced.
                    val remoteCreateTimeRaw = data.optString("createTime", "")
                    try {
                        val patterns = listOf(
                            "yyyy-MM-dd HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss.SSS",
                            "yyyy-MM-dd'T'HH:mm:ss'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ssXXX",
                            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
                        )
                        // Same rules as the parser in refreshServerCreateTimeAsync: all-digit
                        // strings are seconds when 10 digits or fewer, otherwise milliseconds, and
                        // patterns with a zone designator parse in UTC.
                        fun parseMs(s: String): Long? {
                            if (s.isEmpty()) return null
                            // 纯数字时间戳（秒或毫秒）
                            if (s.all { it.isDigit() }) {
                                return try { val v = s.toLong(); if (s.length <= 10) v * 1000L else v } catch (_: Exception) { null }
                            }
                            for (p in patterns) {
                                try {
                                    val sdf = SimpleDateFormat(p, Locale.getDefault())
                                    sdf.timeZone = if (p.contains("XXX") || p.contains("'Z'")) TimeZone.getTimeZone("UTC") else TimeZone.getTimeZone("Asia/Shanghai")
                                    val d = sdf.parse(s)
                                    if (d != null) return d.time
                                } catch (_: Exception) {}
                            }
                            return null
                        }
                        val sp = getSharedPreferences()
                        val localStr = sp.getString(PREF_FIRST_INSTALL_TIME, null)
                        // The earliest of the parsed local string and the package manager's first
                        // install time is the baseline. The remote value replaces the local string
                        // only when strictly earlier, and the raw remote string is stored as sent.
                        // Example: local 1000 ms, system 900, remote 950 give baseline 900; remote
                        // is not earlier, so nothing changes.
                        val localParsedMs = localStr?.let { parseMs(it) }
                        val systemMs: Long? = try {
                            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
                        } catch (_: Exception) { null }
                        // 取最早的基准值
                        val currentBaselineMs = listOfNotNull(localParsedMs, systemMs).minOrNull()
                        val remoteMs = parseMs(remoteFirstInstallStr)
                        val remoteCreateMs = parseMs(remoteCreateTimeRaw)
                        // 本地无值或『远程更早』→ 更新本地为远程值
                        if (remoteMs != null && (currentBaselineMs == null || remoteMs < currentBaselineMs)) {
                            prefs.putString(PREF_FIRST_INSTALL_TIME, remoteFirstInstallStr)
                        }
                        // 缓存服务端 createTime
                        if (remoteCreateMs != null && remoteCreateMs > 0L) {
                            // Cached only when positive, so isWithinNewUserWindow and isActiveUser
                            // prefer this server time over the local install time.
                            prefs.putLong(PREF_SERVER_CREATE_TIME_MS, remoteCreateMs)
                        }
                    } catch (_: Exception) {}
                    
                    // 同步订单ID
                    val orderId = data.optString("orderId", "").trim()
                    // Empty and 无 values are not stored; for an unpaid device they instead remove
                    // the order-id keys, which applyUnpaidStateToEditor has already queued for
                    // removal.
                    if (orderId.isNotEmpty() && orderId != "无") {
                        prefs.putString(PREF_ORDER_ID, orderId)
                        prefs.putString("cached_order_id", orderId)
                    } else if (!finalIsPaid) {
                        // 未付费时清理订单相关缓存，避免残留
                        prefs.remove(PREF_ORDER_ID)
                        prefs.remove("cached_order_id")
                        // 备用键也清空
                        prefs.remove("order_id")
                    }
                    
                    // 同步支付金额
                    val amount = data.optDouble("amount", 0.0)
                    // The amount is written only when positive; zero or missing leaves the
                    // previous payment_amount in place, even for an unpaid device.
                    if (amount > 0) {
                        prefs.putFloat(PREF_PAYMENT_AMOUNT, amount.toFloat())
                    }
                    
                    // syncTrialBaselineFromRemoteData may already have called commit() on this
                    // editor, which writes everything queued up to then; apply() here writes
                    // whatever was added after that.
                    prefs.apply()
                    
                    // 远程同步到本地完成后，广播一次
                    try {
                        // Sent after apply(), whose in-memory update is immediate, so receivers
                        // that read the prefs see the merged values.
                        broadcastSyncUserStatus(reason = "remote_sync_complete", forceRefresh = true)
                    } catch (_: Exception) {}

                    // The push-back is not forced, so the 30-second interval and the guard can
                    // still skip it.
                    if (needPushToServerIn) {
                        LogUtils.d(TAG, "本地数据大于服务器，触发同步回推服务器以覆盖较小值")
                        try { syncLocalDataToRemote() } catch (_: Exception) {}
                    }

                    // 检查loginCount变化
                    val loginCount = getSharedPreferences().getInt(PREF_LOGIN_COUNT, 0)
                    LogUtils.d(TAG, "远程数据同步到本地成功: 软件打开次数=$loginCount, 是否付费=$finalIsPaid")
                    
                    return true
                } else {
                    LogUtils.d(TAG, "从服务器同步数据成功，但无用户数据")
                    return false
                }
            } else {
                val errorMessage = responseJson.optString("message", "未知错误")
                // Matched as a substring of the server message; this is the only failure that
                // marks the first remote sync as handled.
                if (errorMessage.contains("设备不存在")) {
                    LogUtils.d(TAG, "服务器无此设备，视为首次使用：跳过再次拉取，并标记已处理首启同步")
                    // 标记已处理过首次远程同步
                    try { getSharedPreferences().edit().putBoolean(PREF_HAS_SYNCED_FROM_REMOTE, true).apply() } catch (_: Exception) {}
                    return false
                } else {
                    LogUtils.e(TAG, "获取用户数据失败: $errorMessage")
                    return false
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "解析响应JSON失败: ${e.message}", e)
            false
        }
    }

    // 判断免费试用是否已满（启动次数或响铃次数达到限额）
    // - 基于相对试用基准值的次数进行判定
    fun isTrialEnded(): Boolean {
        // The trial ends when either relative count reaches its limit, and missing baselines count
        // as 0 here. Example: launches 20 with baseline 3 give 17, below 18; rings 7 with baseline
        // 3 give 4, which reaches 4, so the trial has ended. A limit of 0 ends it at once for a
        // non-paying user. The remote payment switch is not consulted here.
        if (isPaid()) return false
        val loginCount = getLoginCount()
        val autoCount = getAutoTimerCount()
        val prefs = getSharedPreferences()
        val baselineLogin = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
        val baselineAuto = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
        val relLoginCount = loginCount - baselineLogin
        val relAutoCount = autoCount - baselineAuto
        val loginLimit = getTrialLoginLimit()
        val autoLimit = getTrialAutoLimit()
        val result = (relLoginCount >= loginLimit || relAutoCount >= autoLimit)
        LogUtils.d(TAG, "免费试用检查: 登录=$loginCount(基准=$baselineLogin,相对=$relLoginCount,限=$loginLimit), 响铃=$autoCount(基准=$baselineAuto,相对=$relAutoCount,限=$autoLimit), 结束=$result")
        return result
    }


    // ============ 试用进度（相对试用阈值） ============

    /**
     * 试用进度（0..100），基于“相对试用期的打开次数/自动定时次数”的较大进度者。
     * 已激活返回 0。
     */
    fun getTrialTimePercentage(): Int {
        // Integer percentage for each counter, with the larger one clamped to 0..100. Example:
        // launches 9 of 18 give 50 and rings 3 of 4 give 75, so the result is 75. A zero limit
        // gives 0 for that counter instead of dividing by zero, and negative relative counts clamp
        // to 0.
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
        val loginPct = if (loginThr > 0) (loginRel * 100) / loginThr else 0
        val autoPct = if (autoThr > 0) (autoRel * 100) / autoThr else 0
        return maxOf(loginPct, autoPct).coerceIn(0, 100)
    }

    /**
     * 软件打开次数增长后，检查是否刚好跨过试用阈值。
     * 如果是，广播同步下发状态，触发 UI 更新和定时器重新计算。
     */
    private fun maybeNotifyTrialEndedDueToLogin(oldLoginCount: Int, newLoginCount: Int) {
        // Fires only on the step from below the limit to at or above it, so launches after the end
        // do not broadcast again. Example: baseline 0 and limit 18: 17 to 18 fires, 18 to 19 does
        // not. It also clears the dialog cache, so the next shouldShowPaymentDialog recomputes.
        try {
            val required = com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)
            if (!required) return
            if (isPaid()) return // 已付费用户不关心

            // 判断是否跨过了试用时期相对阈值
            val sp = getSharedPreferences()
            val loginBase = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
            val oldRel = oldLoginCount - loginBase
            val newRel = newLoginCount - loginBase
            val loginThr = getTrialLoginLimit()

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
        // Only queues changes; the caller chooses apply or commit. payment_amount,
        // last_payment_amount, the counters and the trial baseline are left untouched.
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
        // hadPaid is taken before clearing, so the payment-status broadcast goes out only when
        // there was paid-looking state to clear; the sync broadcast is sent either way.
        val hadPaid = isPaid() || hasLocalPaymentHint()
        val sp = getSharedPreferences()
        val editor = sp.edit()
        applyUnpaidStateToEditor(editor).apply()

        // 保持 activeStatus 与当前状态一致
        try {
            // Recomputed after the clear; apply() has already updated memory, so getActiveStatus
            // sees real_paid_server as false and yields 0 or 2.
            getSharedPreferences().edit()
                .putInt(PREF_ACTIVE_STATUS, getActiveStatus())
                .apply()
        } catch (_: Exception) {}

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
        // Either the server isPaid flag or an order id other than empty or 无 makes the device
        // paid. Unpaid data clears local state only when something paid-looking exists. Paid data
        // sets both flags and the optional fields, and broadcasts the status change only on a
        // false-to-true transition; the sync broadcast follows every paid update.
        try {
            val isPaidFromServer = data.optBoolean("isPaid", false)
            val orderId = data.optString("orderId", "").trim()
            val hasPaymentRecord = orderId.isNotEmpty() && orderId != "无"
            val shouldBePaid = isPaidFromServer || hasPaymentRecord
            if (!shouldBePaid) {
                if (isPaid() || hasLocalPaymentHint()) {
                    clearLocalActivationFromServer(notifyUi = true)
                }
                return
            }

            val wasPaid = isPaid()
            val editor = getSharedPreferences().edit()
                .putBoolean(PREF_PAYMENT_STATUS, true)
                .putBoolean(PREF_REAL_PAID_SERVER, true)

            // Only a server value in 0..2 is stored; otherwise the previous active_status stays.
            val activeStatusFromServer = try { data.optInt("activeStatus", -1) } catch (_: Exception) { -1 }
            if (activeStatusFromServer in 0..2) {
                editor.putInt(PREF_ACTIVE_STATUS, activeStatusFromServer)
            }

            if (hasPaymentRecord) {
                editor.putString(PREF_ORDER_ID, orderId)
                editor.putString("cached_order_id", orderId)
            }

            val paidTime = data.optString("paidTime", "").trim()
            if (paidTime.isNotEmpty() && paidTime != "未知") {
                editor.putString(PREF_LAST_PAYMENT_TIME, paidTime)
                editor.putString("cached_payment_time", paidTime)
            }

            val amount = data.optDouble("amount", 0.0)
            if (amount > 0.0) {
                // Written to last_payment_amount, while processUserDataResponse writes
                // payment_amount, so the two keys can hold different amounts.
                editor.putFloat(PREF_LAST_PAYMENT_AMOUNT, amount.toFloat())
            }

            editor.apply()
            LogUtils.d(TAG, "已从 get_user_data 应用激活状态: isPaid=true, orderId=$orderId")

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
        // The fallback to the next key happens only when a key is absent; a present but blank
        // value ends the chain and the result is false.
        val sp = getSharedPreferences()
        val cachedOrderId = sp.getString(PREF_ORDER_ID, null)
            ?: sp.getString("cached_order_id", null)
            ?: sp.getString("order_id", null)
        return !cachedOrderId.isNullOrBlank() && cachedOrderId != "无"
    }

    /**
     * 判断是否由赞助/打赏获得的“激活”
     */
    fun isSponsorRewardActivation(): Boolean {
        // 从统一的激活来源来判断
        val isRealPaidNow = isRealPaidOnly()
        // True only for really paid devices whose activation_source is exactly sponsor_info, as
        // written by processActivationResponse or queryPaymentInfo.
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
        // The cached remote switch is read on every call, so flipping it changes this result
        // without any local write.
        val isRemoteRequired = com.renvoro.alarm.utils.AppUpdateChecker.isPaymentRequiredCached(context)
        val isPaidActual = isRealPaidOnly()
        return (!isRemoteRequired) && (!isPaidActual)
    }
    
    
    /**
     * 写入 PREF_PAYMENT_STATUS（不参与激活判定）并同步本地数据到远程。
     */
    fun setPaymentStatus(isPaid: Boolean) {
        // The push is not forced, so the new flag may not reach the server on this call.
        val editor = getSharedPreferences().edit()
        editor.putBoolean(PREF_PAYMENT_STATUS, isPaid)
        editor.apply()

        syncLocalDataToRemote()
    }
    /** 获取登录次数：返回 PREF_LOGIN_COUNT 存储值 */
    fun getLoginCount(): Int {
        val sp = getSharedPreferences()
        val count = sp.getInt(PREF_LOGIN_COUNT, 0)
        // A stored value of 0 or less reads as 1, so relative counts against a 0 baseline start at
        // 1 on a fresh install.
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
        // Splits the seconds into days, hours, minutes and seconds and prints from the largest
        // non-zero unit, leaving out zero units after it. Examples: 90061 gives 1天1小时1分1秒, 3600
        // gives 1小时, 0 gives 0秒.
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
        // The framework caches the instance per file name, so repeated calls here return the same
        // SharedPreferences object.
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
        // The local date and time form the middle part, down to the second.
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        val timestamp = dateFormat.format(java.util.Date())
        
        // 生成四位随机数
        val random = java.util.Random().nextInt(10000)
        // Locale.US keeps the zero-padded digits ASCII; random 42 gives the suffix R0042, so two
        // ids created in the same second differ only if their random parts differ.
        val randomStr = String.format(Locale.US, "%04d", random)
        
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
        // Writes only last_order_no and last_payment_amount; payment flags and the uploaded order
        // id are unaffected.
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
        // The checks run in order: paid, remote switch, trial, once-per-session flag, payment
        // hold, then the 10-second cache; only the last step calls isTrialEnded. The early returns
        // do not touch the cache, so a cached value can be served again once the earlier checks
        // pass.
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
            // An exception from the session check is ignored and evaluation continues as if the
            // dialog had not been shown.
            if (PaymentDialog.hasShownInSession()) {
                LogUtils.d(TAG, "本次会话已展示过激活软件弹窗，不再自动弹出")
                return false
            }
        } catch (_: Exception) {}

        // 2.5 如果正在支付流程中，不显示激活软件弹窗
        if (isInPaymentProcess) {
            // Set while setPaymentProcessActive(true) holds or any acquire is still unreleased.
            LogUtils.d(TAG, "正在支付流程中，不显示激活软件弹窗")
            return false
        }
        
        // 3. 检查缓存是否有效
        val currentTime = System.currentTimeMillis()
        // Example: checked at time t and cached false; a call at t plus 9 s returns false without
        // recounting, while one at t plus 10 s recomputes.
        if (cachedShouldShowPaymentDialog != null && 
            (currentTime - lastPaymentDialogCheckTime) < PAYMENT_DIALOG_CACHE_TIME) {
            return cachedShouldShowPaymentDialog!!
        }
        
        // 4. 检查试用是否已结束
        val shouldShow = isTrialEnded()
        
        // 5. 缓存结果
        cachedShouldShowPaymentDialog = shouldShow
        // Only freshly computed results refresh the timestamp, so cached answers never extend
        // their own lifetime.
        lastPaymentDialogCheckTime = currentTime
        
        // 6. 每10次检查才输出一次日志，减少日志干扰
        logCounter++
        if (logCounter % 10 == 0) {
            // The counter is reset after logging, so it never grows past 10.
            LogUtils.d(TAG, "检查是否显示激活软件弹窗: 试用已结束=$shouldShow")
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
        // With payment switched off remotely this returns false, which is not the same as a
        // finished trial; shouldShowPaymentDialog has already returned before this for that case.
        if (!isPaymentRequired) {
            // 远程关闭支付功能，不在免费试用期内
            return false
        }
        
        // 3. 检查使用次数是否超过限制（基于试用期开始时的相对次数，只算试用期自然消耗）
        val loginCount = getLoginCount()
        val autoTimerCount = getAutoTimerCount()
        val sp = getSharedPreferences()
        // A missing baseline reads as -1 here and selects the absolute-count rule with the
        // first-install limits: counts of at most 1 each are a trial, otherwise both must stay
        // below 18 and 4. Example: 10 launches and 3 rings are in trial, 4 rings are not.
        // isTrialEnded treats a missing baseline as 0 instead.
        val loginBase = sp.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val autoBase = sp.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        if (loginBase < 0 || autoBase < 0) {
            // 未建立基线时按总次数判断；首次使用视为试用中
            if (loginCount <= 1 && autoTimerCount <= 1) return true
            return loginCount < FREE_TRIAL_LOGIN_COUNT && autoTimerCount < FREE_TRIAL_AUTO_TIMER_COUNT
        }
        // With a baseline, both relative counts must stay below their limits; a limit of 0 means
        // never in trial.
        val loginRelative = loginCount - loginBase
        val autoTimerRelative = autoTimerCount - autoBase
        val loginLimit = getTrialLoginLimit()
        val autoLimit = getTrialAutoLimit()
        return loginRelative < loginLimit && autoTimerRelative < autoLimit
    }

    

    /**
     * Same edge detection as the launch variant, also returning early when payment is not
     * required. Example: baseline 2 and limit 4: 5 to 6 fires, because the relative count moves
     * from 3 to 4.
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
        // Delegates without change, so the window is the same 2 days.
        return isWithinNewUserWindow()
    }

    /**
     * 是否处于新用户窗口（创建时间在2天内），出错时按新用户处理
     */
    fun isWithinNewUserWindow(): Boolean {
        // Creation time comes from the cached server create time, else the stored install string
        // parsed in the default time zone, else the package manager's first install time. New
        // means at most 48 hours have passed; any exception counts as new.
        return try {
            val prefs = getSharedPreferences()
            val serverCreateTimeMs = try { prefs.getLong(PREF_SERVER_CREATE_TIME_MS, 0L) } catch (e: Exception) { 0L }
            val storedFirstInstall = prefs.getString(PREF_FIRST_INSTALL_TIME, null)
            val createMsEffective = if (serverCreateTimeMs > 0L) serverCreateTimeMs else (if (!storedFirstInstall.isNullOrEmpty()) {
                val fmts = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS")
                fmts.firstNotNullOfOrNull { f -> try { SimpleDateFormat(f, Locale.getDefault()).parse(storedFirstInstall)?.time } catch (e: Exception) { null } } ?: context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
            } else context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime)
            // Example: created 47 hours ago gives true, 49 hours gives false. A creation time in
            // the future gives a negative difference and also returns true.
            val newUserWindowMs = 2 * 24 * 60 * 60 * 1000L
            System.currentTimeMillis() - createMsEffective <= newUserWindowMs
        } catch (e: Exception) {
            true
        }
    }

    /**
     * 是否处于活跃期（创建时间在2天外、7天内）
     */
    fun isActiveUser(): Boolean {
        // Uses the same creation-time source as isWithinNewUserWindow; true when more than 48
        // hours and at most 168 hours have passed. Exceptions count as not active.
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
            // Strictly greater than 48 hours, so a creation exactly 48 hours ago belongs to the
            // new-user window and not here.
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
        // Checked in order. Because isWithinNewUserWindow treats its own errors as new, a failed
        // lookup usually yields 0 rather than the 2 from this catch.
        return try {
            when {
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
        // Sets both the display flag and the real-paid flag, unlike recordPayment. commit() writes
        // synchronously; if it throws, the same values are written with apply().
        try {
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

        // For paid: restore backed-up alarm settings, ask the alarm service to recompute, then
        // refresh payment details from the server. Each step catches its own errors, so one
        // failing does not stop the next.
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
    


    /**
     * Restores the alarm settings backup, if one exists, into the DataStore and the service, then
     * separately restores the sample alarm and the enabled states of all alarms in the database.
     */
    private fun restoreBackupAlarmSettingsIfAny() {
        try {
                // A backup exists only when backup_alarm_type is present; each other field falls
                // back to a default when its key is missing, and an unknown enum name falls back
                // to a default through the caught valueOf exception.
                val sp = context.getSharedPreferences("AlarmSettingsBackupPrefs", Context.MODE_PRIVATE)
                if (!sp.contains("backup_alarm_type")) {
                    LogUtils.d(TAG, "未发现闹钟设置备份，跳过恢复")
                    return
                }
                // 使用runBlocking在协程中获取当前自定义时间
                val currentCustomTimes = try {
                    // runBlocking blocks the calling thread until the first DataStore emission;
                    // the current settings supply custom times when the backup has none.
                    runBlocking { com.renvoro.alarm.data.local.AlarmPreferences(context.applicationContext).alarmSettings.first().customTimes }
                } catch (e: Exception) { emptyList<String>() }
                val customTimes = sp.getStringSet("backup_custom_times", null)?.toList() ?: currentCustomTimes

                // 获取当前电量设置
                val currentBatterySettings = try {
                    // A second DataStore read, used only for the battery-reminder fields, which
                    // keep their current values and are not restored from the backup; a failure
                    // leaves them off and empty.
                    runBlocking { com.renvoro.alarm.data.local.AlarmPreferences(context.applicationContext).alarmSettings.first() }
                } catch (e: Exception) { null }
                
                // The fallbacks are the values the restored settings take when a key is missing,
                // for example volume 60 and interval 70 minutes.
                val restored = AlarmSettings(
                    isEnabled = sp.getBoolean("backup_is_enabled", true),
                    intervalMinutes = sp.getInt("backup_interval_minutes", 70),
                    alarmType = try { AlarmType.valueOf(sp.getString("backup_alarm_type", AlarmType.HALF_HOUR.name)!!) } catch (_: Exception) { AlarmType.HALF_HOUR },
                    notificationType = try { NotificationType.valueOf(sp.getString("backup_notification_type", NotificationType.RINGTONE.name)!!) } catch (_: Exception) { NotificationType.RINGTONE },
                    timeFormat = try { TimeFormat.valueOf(sp.getString("backup_time_format", TimeFormat.TIME_ONLY.name)!!) } catch (_: Exception) { TimeFormat.TIME_ONLY },
                    is24HourFormat = sp.getBoolean("backup_is_24_hour", false),
                    customTimes = customTimes,
                    personalizedBatteryReminderEnabled = currentBatterySettings?.personalizedBatteryReminderEnabled ?: false,
                    personalizedBatteryPercentages = currentBatterySettings?.personalizedBatteryPercentages ?: emptyList(),
                    announceBattery = sp.getBoolean("backup_announce_battery", true),
                    volume = sp.getInt("backup_volume", 60),
                    dawnHalfHourEnabled = sp.getBoolean("backup_dawn_half_hour", false),
                    amHalfHourEnabled = sp.getBoolean("backup_am_half_hour", false),
                    pmHalfHourEnabled = sp.getBoolean("backup_pm_half_hour", false),
                    nightHalfHourEnabled = sp.getBoolean("backup_night_half_hour", false),
                    dawnEnabled = sp.getBoolean("backup_dawn_enabled", true),
                    amEnabled = sp.getBoolean("backup_am_enabled", true),
                    pmEnabled = sp.getBoolean("backup_pm_enabled", true),
                    nightEnabled = sp.getBoolean("backup_night_enabled", true),
                    voiceType = try { VoiceType.valueOf(sp.getString("backup_voice_type", DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE.name)!!) } catch (_: Exception) { DefaultVoiceTypeHelper.STATIC_DEFAULT_VOICE_TYPE }
                )

                // 1) 写入 DataStore（协程）
                CoroutineScope(Dispatchers.IO).launch {
                    // The DataStore write and the service notification run in order within one
                    // coroutine, so the service is started only after the write has finished or
                    // failed.
                    try {
                        com.renvoro.alarm.data.local.AlarmPreferences(context.applicationContext).updateAlarmSettings(restored)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "写入DataStore失败: ${e.message}")
                    }

                    // 2) 通知服务应用恢复后的设置
                    try {
                        val intent = Intent(context, com.renvoro.alarm.service.UnifiedAlarmService::class.java).apply {
                            action = "ACTION_UPDATE_SETTINGS"
                            putExtra("alarmType", restored.alarmType.toString())
                            // customTimes is attached only for the CUSTOM type with a non-empty
                            // list; other types send none.
                            if (restored.alarmType == AlarmType.CUSTOM && restored.customTimes.isNotEmpty()) {
                                putExtra("customTimes", restored.customTimes.toTypedArray())
                            }
                            putExtra("timeFormat", restored.timeFormat.toString())
                            putExtra("is24HourFormat", restored.is24HourFormat)
                            putExtra("announceBattery", restored.announceBattery)
                            putExtra("volume", restored.volume)
                            putExtra("expectedVoiceType", restored.voiceType.toString())
                            putExtra("dawnHalfHourEnabled", restored.dawnHalfHourEnabled)
                            putExtra("amHalfHourEnabled", restored.amHalfHourEnabled)
                            putExtra("pmHalfHourEnabled", restored.pmHalfHourEnabled)
                            putExtra("nightHalfHourEnabled", restored.nightHalfHourEnabled)
                        }
                        // startForegroundService is used from Android O onward; the service must
                        // then call startForeground promptly, as the platform requires.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        } else {
                            context.startService(intent)
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "通知服务应用恢复设置失败: ${e.message}")
                    }
                }
                // 清理可见性缓存
                try {
                    // Resets the two limited flags to false.
                    val prefs = context.getSharedPreferences("ComponentVisibilityPrefs", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putBoolean("last_is_limited_timer", false)
                        .putBoolean("last_is_limited_alarm", false)
                        .apply()
                } catch (_: Exception) {}
                LogUtils.d(TAG, "已恢复备份的闹钟设置并通知服务应用")
        } catch (e: Exception) {
            LogUtils.e(TAG, "恢复备份闹钟设置过程中异常: ${e.message}", e)
        }
        // 恢复备份的示例闹钟参数和所有闹钟的启用状态
        try {
                // Runs in its own coroutine, independent of the settings restore above, so it
                // happens even when no settings backup existed.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val alarmRepository = com.renvoro.alarm.data.repository.AlarmRepository(
                            com.renvoro.alarm.data.db.AlarmDatabase.getDatabase(context.applicationContext).alarmDao()
                        )
                        ActivationRestrictionManager.restoreSampleAlarmFromBackup(
                            context.applicationContext, alarmRepository
                        )
                        // 恢复数据库中所有闹钟的启用状态
                        ActivationRestrictionManager.restoreAllAlarmsEnabledStates(
                            context.applicationContext, alarmRepository
                        )
                        LogUtils.d(TAG, "支付成功后已恢复示例闹钟参数和所有闹钟的启用状态")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "恢复示例闹钟备份参数或闹钟启用状态失败: ${e.message}", e)
                    }
                }
        } catch (_: Exception) {}
    }

    /**
     * 激活后更新闹钟服务配置
     */
    private fun updateAlarmServiceAfterActivation() {
        // Both the normal and the error path send the same ACTION_REFRESH_NEXT_RING intent.
        try {
            LogUtils.d(TAG, "用户已激活，立即更新闹钟服务配置")
            
            // 发送Intent通知闹钟服务重新计算下一次响铃
            sendRecalculateIntent()
            
        } catch (e: Exception) {
            LogUtils.e(TAG, "更新闹钟服务配置失败: ${e.message}", e)
            sendRecalculateIntent()
        }
    }

    /**
     * 发送重新计算Intent给闹钟服务
     */
    private fun sendRecalculateIntent() {
        try {
            // Only the action is set; the service decides what to recompute for the next ring.
            val intent = Intent(context, UnifiedAlarmService::class.java).apply {
                action = "ACTION_REFRESH_NEXT_RING"
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            
            LogUtils.d(TAG, "已发送重新计算Intent给闹钟服务")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送重新计算Intent失败: ${e.message}", e)
        }
    }
    /**
     * 记录支付到服务器
     */
    fun recordPaymentToServer(orderId: String, amount: Float, payWay: String? = null) {
        // 异步发送支付记录到服务器
        CoroutineScope(Dispatchers.IO).launch {
            // Saves time, order id and amount locally before any network call, then POSTs once,
            // following at most one redirect by hand and never retrying. The server reply only
            // affects logging, and the payment flags are not changed.
            try {
                // 构建支付记录数据
                val paymentData = JSONObject()
                val deviceId = deviceInfoManager.getDeviceId()
                // 获取当前时间作为支付时间（使用系统默认时区）
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val paidTime = dateFormat.format(Date())
                val loginCount = getLoginCount()
                val usageDuration = 0L
                
                // 获取应用版本信息
                val appVersion = try {
                    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    packageInfo.versionName
                } catch (e: Exception) {
                    "unknown"
                }
                
                paymentData.put("deviceId", deviceId)
                paymentData.put("paidTime", paidTime)
                paymentData.put("amount", amount)
                paymentData.put("orderId", orderId)
                paymentData.put("loginCount", loginCount)
                paymentData.put("usageDuration", usageDuration)
                paymentData.put("appVersion", appVersion)
                // 添加支付方式
                if (payWay != null) {
                    paymentData.put("payWay", payWay)
                }
                
                LogUtils.d(TAG, "记录支付到服务器: 设备ID=$deviceId, 订单ID=$orderId, 金额=$amount, 支付时间=$paidTime, 应用版本=$appVersion${if (payWay != null) ", 支付方式=$payWay" else ""}")
                
                // 总是立即保存支付信息到本地，即使服务器验证失败也不丢失
                try {
                    // The time goes under last_payment_time and the amount under
                    // last_payment_amount; the order id overwrites order_id even if the server
                    // later rejects the record.
                    sharedPreferences.edit().apply {
                        putString(PREF_LAST_PAYMENT_TIME, paidTime)
                        putString(PREF_ORDER_ID, orderId)
                        putFloat(PREF_LAST_PAYMENT_AMOUNT, amount)
                        apply()
                    }
                    LogUtils.d(TAG, "已立即保存支付信息到本地: 时间=$paidTime, 订单号=$orderId, 金额=$amount")
                } catch (e: Exception) {
                    LogUtils.e(TAG, "保存支付信息到本地失败: ${e.message}", e)
                }
                
                var apiUrl = ApiConfig.API_PAYMENT_RECORD
                LogUtils.d(TAG, "支付记录请求URL: $apiUrl")
                
                // Thirty-second timeouts; the Content-Type header carries no charset, but the body
                // is encoded as UTF-8.
                var connection = NetworkHelper.openConnectionPreferHttps(apiUrl, 30000, 30000) {
                    it.requestMethod = "POST"
                    it.setRequestProperty("Content-Type", "application/json")
                    it.doOutput = true
                    // Automatic following is off so that a 3xx can be answered with a fresh POST
                    // carrying the same body, rather than a plain follow.
                    it.instanceFollowRedirects = false
                }
                
                // 注意：POST请求不跟随重定向
                // 这里我们手动处理重定向，如果返回3xx，使用新URL重新发起POST
                
                // 发送请求
                val outputStream = connection.outputStream
                outputStream.write(paymentData.toString().toByteArray(Charsets.UTF_8))
                outputStream.flush()
                outputStream.close()
                
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "支付记录响应码: $responseCode")
                
                // 如果返回重定向，使用新URL重新发起POST请求
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    val redirectUrl = connection.getHeaderField("Location")
                    LogUtils.d(TAG, "检测到重定向，新URL: $redirectUrl")
                    // Without a Location header the redirect is treated as an ordinary non-200
                    // failure below.
                    if (redirectUrl != null) {
                        connection.disconnect()
                        // 优先使用HTTPS的重定向地址
                        val upgradedUrl = NetworkHelper.preferHttpsLocation(redirectUrl)
                        // 使用新URL重新发起POST请求
                        connection = NetworkHelper.openConnectionPreferHttps(upgradedUrl, 30000, 30000) {
                            it.requestMethod = "POST"
                            it.setRequestProperty("Content-Type", "application/json")
                            it.doOutput = true
                            it.instanceFollowRedirects = false
                        }
                        val newOutputStream = connection.outputStream
                        newOutputStream.write(paymentData.toString().toByteArray(Charsets.UTF_8))
                        newOutputStream.flush()
                        newOutputStream.close()
                        val newResponseCode = connection.responseCode
                        LogUtils.d(TAG, "重定向后响应码: $newResponseCode")
                        
                        if (newResponseCode == HttpURLConnection.HTTP_OK) {
                            val reader = BufferedReader(InputStreamReader(connection.inputStream))
                            val response = StringBuilder()
                            var line: String?
                            while (reader.readLine().also { line = it } != null) {
                                response.append(line)
                            }
                            reader.close()
                            
                            LogUtils.d(TAG, "重定向后支付记录响应内容: $response")
                            try {
                                val jsonResponse = JSONObject(response.toString())
                                val status = jsonResponse.optString("status", "")
                                if (status == "success") {
                                    LogUtils.d(TAG, "支付记录成功保存到服务器")
                                } else {
                                    val message = jsonResponse.optString("message", "未知错误")
                                    LogUtils.e(TAG, "支付记录保存失败: $message")
                                }
                            } catch (e: Exception) {
                                LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                            }
                        } else {
                            LogUtils.e(TAG, "重定向后支付记录请求失败，HTTP响应码: $newResponseCode")
                        }
                        connection.disconnect()
                        return@launch
                    }
                }
                
                // Also reached for a 3xx without Location, which is logged as a failed request.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    
                    LogUtils.d(TAG, "支付记录响应内容: $response")
                    
                    // 解析响应
                    try {
                        val jsonResponse = JSONObject(response.toString())
                        val status = jsonResponse.optString("status", "")
                        if (status == "success") {
                            LogUtils.d(TAG, "支付记录成功保存到服务器")
                        } else {
                            val message = jsonResponse.optString("message", "未知错误")
                            LogUtils.e(TAG, "支付记录保存失败: $message")
                        }
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "解析支付记录响应数据失败: ${e.message}", e)
                    }
                } else {
                    LogUtils.e(TAG, "支付记录请求失败，HTTP响应码: $responseCode")
                }
                
                connection.disconnect()
            } catch (e: Exception) {
                LogUtils.e(TAG, "记录支付到服务器发生错误: ${e.message}", e)
            }
        }
    }
    /** 冷启动时，本进程内只向服务端校验一次激活状态。 */
    fun verifyActivationOnColdStart() {
        // compareAndSet from false to true succeeds for exactly one caller in the process, even
        // under concurrency; later calls log and return. The check is forced past the guard.
        if (!coldStartActivationVerified.compareAndSet(false, true)) {
            LogUtils.d(TAG, "本进程已做过冷启动激活校验，跳过重复请求")
            return
        }
        LogUtils.d(TAG, "冷启动立即校验服务端激活状态")
        checkActivationStatus(force = true)
    }

    /**
     * 判断是否已缓存的邮箱需要在本次进程中从服务器刷新。
     * 每个进程只触发一次。
     */
    fun syncEmailOnColdStart() {
        // 每进程只允许跑一次
        if (!coldStartEmailSynced.compareAndSet(false, true)) {
            LogUtils.d(TAG, "本进程已做过冷启动邮箱刷新，跳过重复请求")
            return
        }
        
        // 仅在完成过一次远程同步后才触发
        val hasSynced = sharedPreferences.getBoolean(PREF_HAS_SYNCED_FROM_REMOTE, false)
        // The once-per-process flag is already used up at this point, so a skip here is not
        // retried later in the same process.
        if (!hasSynced) {
            // 首次启动时邮箱会由 recordAppLaunch 拉取
            LogUtils.d(TAG, "尚未完成过远程同步（首次启动），邮箱由 recordAppLaunch 拉取，跳过")
            return
        }

        // 检查网络节流，避免频繁请求
        if (!PersonalInfoNetworkGuard.tryAcquire("get_user_data_email_coldstart", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            LogUtils.d(TAG, "冷启动邮箱刷新受节流限制，跳过本次")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 从服务器拉取用户数据以刷新邮箱
                val ok = pullUserDataFromServerForEmailSync()
                LogUtils.d(TAG, "冷启动邮箱刷新" + (if (ok) "成功" else "失败（网络/服务器异常）"))
            } catch (e: Exception) {
                LogUtils.e(TAG, "冷启动邮箱刷新异常", e)
            }
        }
    }
    
    /**
     * 检查设备激活状态，默认遵守网络节流
     *
     * @param force 是否绕过节流强制请求；默认 false。
     */
    fun checkActivationStatus(force: Boolean = false) {
        // 检查网络节流；force=true 时跳过节流
        if (!force && !PersonalInfoNetworkGuard.tryAcquire("check_payment", PersonalInfoNetworkGuard.Tier.APP_LAUNCH)) {
            // Throttled calls return before the device id is read or any coroutine starts.
            LogUtils.d(TAG, "激活状态检查被节流，跳过")
            return
        }

        // 获取设备ID
        val deviceId = deviceInfoManager.getDeviceId()
        LogUtils.d(TAG, "检查设备激活状态: $deviceId")
        
        // The network work runs on a new IO coroutine and this call returns at once, so results
        // arrive only through prefs and broadcasts.
        CoroutineScope(Dispatchers.IO).launch {
            checkActivationStatus(deviceId)
        }
    }
    
    /**
     * 处理激活状态检查响应
     */
    private fun processActivationResponse(connection: HttpURLConnection) {
        // Without data, only a 400 whose message contains the empty-order-id text and whose
        // debug.get_data echoes deviceId is taken as not activated. With code 200 and data,
        // ACTIVATED stores real-paid and payment details, NOT_ACTIVATED clears local activation
        // and ERROR changes nothing; a 404 also clears. Every response that parses ends with the
        // sync broadcast.
        try {
            // 读取响应
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                response.append(line)
            }
            reader.close()
            
            val responseData = response.toString()
            LogUtils.d(TAG, "激活状态检查响应: $responseData")
            
            // 解析响应数据
            try {
                val jsonObject = JSONObject(responseData)
                // A missing code reads as 500, which counts as neither success nor not-found.
                val code = jsonObject.optInt("code", 500)
                
                // 检查data字段是否存在
                if (!jsonObject.has("data") || jsonObject.isNull("data")) {
                    // 处理无data字段的响应
                    if (code == 400) {
                        val message = jsonObject.optString("message", "")
                        if (message.contains("订单ID不能为空")) {
                            LogUtils.d(TAG, "收到'订单ID不能为空'错误，这表示服务器未正确处理deviceId查询")
                            // debug.get_data 中带有请求的deviceId
                            val debugObj = jsonObject.optJSONObject("debug")
                            if (debugObj != null) {
                                val getData = debugObj.optJSONObject("get_data")
                                if (getData != null && getData.has("deviceId")) {
                                    LogUtils.d(TAG, "设备ID在请求中存在，但服务器返回错误，表明设备未激活")
                                    
                                    // 更新本地激活状态
                                    val wasPayed = isPaid()
                                    val newStatus = false
                                
                                    // 如果状态发生变化，通知UI更新
                                    if (newStatus != wasPayed) {
                                        LogUtils.d(TAG, "更新本地激活状态: $wasPayed -> $newStatus")
                                        
                                        // 更新状态
                                        sharedPreferences.edit()
                                            .putBoolean(PREF_PAYMENT_STATUS, newStatus)
                                            .putBoolean(PREF_REAL_PAID_SERVER, newStatus)
                                            .apply()
                                        
                                        // 通知UI更新
                                        broadcastPaymentStatusChanged(newStatus)
                                    }
                                    
                                    // 清除真实付款标志
                                    sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, false).apply()
                                }
                            }
                        } else {
                            LogUtils.e(TAG, "激活状态检查失败: $message")
                        }
                    } else {
                        LogUtils.e(TAG, "激活状态检查失败: ${jsonObject.optString("message", "未知错误")}")
                    }
                    broadcastSyncUserStatus("activation_check_complete", true)
                    return
                }
                
                // 标准处理有data字段的响应
                val data = jsonObject.optJSONObject("data")
                
                if (code == 200 && data != null) {
                    // 获取激活状态
                    val status = data.optString("status", "")
                    
                    when (status) {
                        "ACTIVATED" -> {
                            // 设备已激活 - 使用动态判断逻辑
                            val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                            var isPaid = true // 服务器返回ACTIVATED表示已激活
                            if (!isPaymentRequired) {
                                // 全员免费模式，强制覆盖付费状态
                                isPaid = true
                            }
                            val reallyPaid = true // 真付走的是服务器返回ACTIVATED路径（非全员免费覆写）
                            // prevPaid is read before the real-paid write below, so the
                            // payment-status broadcast goes out only on a false-to-true change.
                            val prevPaid = isPaid()
                            LogUtils.d(TAG, "服务器返回的激活状态: $status, 全员免费: ${!isPaymentRequired}, 真正付费: $reallyPaid, 当前激活: $isPaid")
                            // 服务器返回ACTIVATED时记录真实付款标志
                            sharedPreferences.edit().putBoolean(PREF_REAL_PAID_SERVER, reallyPaid).apply()

                            if (isPaid != prevPaid) {
                                LogUtils.d(TAG, "更新本地激活状态: $prevPaid -> $isPaid")
                                sharedPreferences.edit()
                                    .putBoolean(PREF_PAYMENT_STATUS, isPaid)
                                    .putBoolean(PREF_REAL_PAID_SERVER, reallyPaid)
                                    .apply()
                                broadcastPaymentStatusChanged(isPaid)
                            }
                            
                            // 获取真实的支付信息
                            val paymentTime = data.optString("paid_time", "")
                            val orderId = data.optString("order_id", "")
                            val payWay = data.optString("pay_way", "")
                            val activationMethod = data.optString("activation_method", "")
                            val activationSource = data.optString("activation_source", "payment_info")
                            
                            LogUtils.d(TAG, "保存支付信息: 支付时间=$paymentTime, 订单号=$orderId, 方式=$payWay")
                            
                            // 保存支付信息到本地缓存
                            val editor = sharedPreferences.edit()
                            
                            // 只在有数据时才保存支付相关字段
                            if (paymentTime.isNotEmpty() && paymentTime != "未知") {
                                editor.putString(PREF_LAST_PAYMENT_TIME, paymentTime)
                                editor.putString("cached_payment_time", paymentTime)
                            }
                            if (orderId.isNotEmpty() && orderId != "无") {
                                editor.putString(PREF_ORDER_ID, orderId)
                                editor.putString("cached_order_id", orderId)
                            }
                            // payment_amount from the response is always written to
                            // last_payment_amount, as 0 when missing; activation_source defaults
                            // to payment_info when absent.
                            editor.putFloat(PREF_LAST_PAYMENT_AMOUNT, data.optDouble("payment_amount", 0.0).toFloat())
                            if (payWay.isNotEmpty()) editor.putString("cached_pay_way", payWay)
                            if (activationMethod.isNotEmpty()) editor.putString("activation_method", activationMethod)
                            editor.putString("activation_source", activationSource)
                            
                            editor.apply()
                            
                            // 保存本地生成的激活状态码
                            try {
                                // Recomputed after the writes above, so a really paid device
                                // stores 1.
                                val localStatus = activeStatus
                                sharedPreferences.edit().putInt(PREF_ACTIVE_STATUS, localStatus).apply()
                            } catch (e: Exception) {
                                // 忽略错误
                            }
                        }
                        "NOT_ACTIVATED" -> {
                            // 以服务器为准，清除本地残留的激活/付费数据
                            LogUtils.d(TAG, "设备未激活: ${data.optString("message")}，以服务器数据为准重置本地状态")
                            clearLocalActivationFromServer(notifyUi = true)
                        }
                        "ERROR" -> {
                            // 错误状态 - 不要改变本地激活状态
                            LogUtils.e(TAG, "激活状态检查错误: ${data.optString("message")}")
                        }
                        else -> {
                            LogUtils.w(TAG, "未知激活状态: $status")
                        }
                    }
                } else if (code == 404) {
                    // 找不到设备记录
                    LogUtils.d(TAG, "设备未激活: 在payment_info表中未找到记录")
                    // 服务器确认无此记录：清除本地残留的激活/付费数据
                    clearLocalActivationFromServer(notifyUi = true)
                } else {
                    // 其他错误码
                    LogUtils.e(TAG, "激活状态检查返回未知状态码: $code")
                }
                
                broadcastSyncUserStatus("activation_check_complete", true)
            } catch (e: Exception) {
                LogUtils.e(TAG, "解析激活状态响应JSON失败: ${e.message}", e)
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "处理激活状态响应时发生错误: ${e.message}", e)
        }
    }
    
    /**
     * 发送支付状态变更广播
     */
    private fun broadcastPaymentStatusChanged(isPaid: Boolean) {
        // setPackage limits delivery to this app's receivers; paymentRequired is added only when
        // the cached switch can be read.
        try {
            val intent = Intent("com.renvoro.alarm.ACTION_PAYMENT_STATUS_CHANGED")
            intent.putExtra("isPaid", isPaid)
            intent.setPackage(context.packageName)
            
            // 添加全员免费状态信息
            try {
                val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                intent.putExtra("paymentRequired", isPaymentRequired)
            } catch (e: Exception) {
                // 忽略错误，继续执行
            }
            
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送支付状态变更广播: isPaid=$isPaid")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送支付状态变更广播失败: ${e.message}")
        }
    }
    
    /**
     * 统一广播：同步用户状态
     * reason: 触发原因
     * forceRefresh: 是否强制刷新
     */
    private fun broadcastSyncUserStatus(reason: String = "general_sync", forceRefresh: Boolean = true) {
        try {
            // Every call sends forceRefresh as given; all callers in this class pass true.
            val intent = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS")
            // 包定向广播
            intent.setPackage(context.packageName)
            
            // 添加全员免费状态信息
            try {
                val isPaymentRequired = AppUpdateChecker.isPaymentRequiredCached(context)
                intent.putExtra("paymentRequired", isPaymentRequired)
            } catch (e: Exception) {
                // 忽略错误，继续执行
            }
            
            intent.putExtra("reason", reason)
            intent.putExtra("force_refresh", forceRefresh)
            context.sendBroadcast(intent)
            LogUtils.d(TAG, "已发送同步用户状态广播: reason=$reason, forceRefresh=$forceRefresh")
        } catch (e: Exception) {
            LogUtils.e(TAG, "发送同步用户状态广播失败: ${e.message}")
        }
    }




    /**
     * 根据显式持有与计数刷新 [isInPaymentProcess]（不含 sponsorPayLedger 临时窗口）
     */
    private fun refreshPaymentProcessSuppressState() {
        // Does not consider sponsorPayLedgerSuppressUntilMs; that window is read only through
        // isSponsorPayLedgerSuppressActive.
        isInPaymentProcess = paymentSuppressExplicitHold || paymentSuppressHoldCount > 0
    }

    /**
     * 显式设置「支付弹窗展示」是否暂停自动弹窗逻辑（与 [acquirePaymentProcessSuppress] 叠加取或）。
     */
    fun setPaymentProcessActive(active: Boolean) {
        // The explicit hold is a single flag, so several callers setting and clearing it override
        // each other; the counted acquire and release pair nests instead.
        paymentSuppressExplicitHold = active
        refreshPaymentProcessSuppressState()
        LogUtils.d(TAG, "支付流程显式持有: $active, 抑制中=${isInPaymentProcess}")
    }

    /** 多处对话框可同时存在时使用 acquire/release 计数，避免一结束就误解除抑制 */
    fun acquirePaymentProcessSuppress() {
        // Each acquire needs a matching release; the suppression lasts while the count is above 0
        // or the explicit hold is set.
        paymentSuppressHoldCount++
        refreshPaymentProcessSuppressState()
        LogUtils.d(TAG, "弹窗抑制计数+1: $paymentSuppressHoldCount")
    }

    fun releasePaymentProcessSuppress() {
        // Releasing at 0 keeps 0, so an extra release cannot undo a later acquire.
        paymentSuppressHoldCount = (paymentSuppressHoldCount - 1).coerceAtLeast(0)
        refreshPaymentProcessSuppressState()
        LogUtils.d(TAG, "弹窗抑制计数-1: $paymentSuppressHoldCount")
    }

    fun isInPaymentProcess(): Boolean = isInPaymentProcess

    fun periodicSaveCurrentSessionTime(): Boolean { return false }

    fun saveCurrentSessionTime() {}

    fun getPaymentTime(): String {
        val sharedPreferences = getSharedPreferences()
        // The stored time is hidden unless the device is really paid; unpaid devices get the fixed
        // not-activated text.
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
            // Both fields together force the next shouldShowPaymentDialog to recompute instead of
            // using the cache.
            cachedShouldShowPaymentDialog = null
            lastPaymentDialogCheckTime = 0L
            LogUtils.d(TAG, "已清空PaymentManager缓存状态")
        } catch (e: Exception) {
            LogUtils.e(TAG, "清空缓存状态失败: ${e.message}", e)
        }
    }

    private fun refreshUserStatusAfter6HourSync(beforeRefreshPaid: Boolean, beforeRefreshTrialStatus: Boolean, beforeRefreshPaymentRequired: Boolean) {
        // Waits one second on the main thread, then compares the before-values the caller captured
        // with the current state. On any change it clears the dialog cache, sends the
        // package-targeted sync broadcast, sends USER_STATUS_CHANGED with per-field flags after
        // 100 ms, and after another 200 ms a forced sync broadcast.
        CoroutineScope(Dispatchers.Main).launch {
            try {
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
                        // This broadcast has no setPackage and no paymentRequired extra, unlike
                        // broadcastSyncUserStatus.
                        val forceRefreshIntent = Intent("com.renvoro.alarm.ACTION_SYNC_USER_STATUS").apply { putExtra("force_refresh", true); putExtra("reason", "6hour_sync_force_refresh") }
                        context.sendBroadcast(forceRefreshIntent)
                        LogUtils.i(TAG, "已发送强制刷新广播")
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "发送强制刷新广播失败: ${e.message}", e)
                    }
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
        // Example: durationMs 2000 becomes 5000; the default is 60 seconds. A later begin replaces
        // the deadline rather than extending it.
        sponsorPayLedgerSuppressUntilMs = System.currentTimeMillis() + durationMs.coerceAtLeast(5_000L)
    }

    fun endSponsorPayLedgerSuppressWindow() {
        sponsorPayLedgerSuppressUntilMs = 0L
    }

    /**
     * Compared against the wall clock on every call, so changing the device clock moves the
     * window.
     */
    fun isSponsorPayLedgerSuppressActive(): Boolean =
        System.currentTimeMillis() < sponsorPayLedgerSuppressUntilMs

    /**
     * 支付成功后按设备 ID/已注册邮箱从后端拉取付款方式与订单信息，并重新检查激活状态。
     */
    fun refreshPaymentDetailsFromServerAfterPurchase() {
        // Tries the device-id lookup first; only when it yields null and the email is registered
        // does it query by email, which requires the status paid. An exception skips the forced
        // activation check, but the alarm notification refresh on the main thread always runs.
        CoroutineScope(Dispatchers.IO).launch {
            var ok = true
            try {
                val deviceId = deviceInfoManager.getDeviceId()
                // Both lookups block this IO coroutine for at most their 5-second timeouts each.
                var info = getPaymentInfoByDeviceId(deviceId)
                if (info == null) {
                    val emailPrefs = context.getSharedPreferences("email_registration", Context.MODE_PRIVATE)
                    val userEmail = emailPrefs.getString("registered_email", null)?.trim() ?: ""
                    val isEmailRegistered = emailPrefs.getBoolean("email_registered", false)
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
            if (ok) {
                // Forced past the guard and run even when no payment info was found, since ok
                // stays true unless an exception occurred.
                try { checkActivationStatus(true) } catch (_: Exception) {}
            }
            withContext(Dispatchers.Main) {
                try {
                    com.renvoro.alarm.service.UnifiedAlarmService.refreshNextRingAndNotification(context)
                } catch (_: Exception) { }
            }
        }
    }

    fun getPaymentInfoByDeviceId(deviceId: String): PaymentInfo? {
        // Accepts any status value and runs the request on the calling thread.
        return queryPaymentInfo("${ApiConfig.API_CHECK_PAYMENT}?deviceId=$deviceId") { true }
    }


    @Throws(UnsupportedEncodingException::class)
    fun getPaymentInfoByEmail(email: String): PaymentInfo? {
        // URLEncoder uses form encoding: @ becomes %40 and a space becomes +.
        val encodedEmail = URLEncoder.encode(email, "UTF-8")
        val url = ApiConfig.API_CHECK_PAYMENT + "?email=$encodedEmail"
        return queryPaymentInfo(url) { status -> status == "paid" }
    }

    private fun queryPaymentInfo(apiUrl: String, deviceStatusOk: (String) -> Boolean): PaymentInfo? {
        // Five-second timeouts and no retry. Only HTTP 200, JSON code 200, a data object and a
        // status accepted by deviceStatusOk produce a PaymentInfo; every other case, including any
        // exception, returns null without touching prefs.
        return try {
            val connection = NetworkHelper.openGetConnection(apiUrl, 5000, 5000)
            connection.setRequestProperty("Accept", "application/json")
            connection.doInput = true

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val responseStr = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                connection.disconnect()

                // Strips leading non-JSON text before parsing.
                val cleanResponse = extractJsonFromResponse(responseStr)
                val jsonResponse = JSONObject(cleanResponse)
                val code = jsonResponse.optInt("code", -1)

                if (code == 200) {
                    val data = jsonResponse.optJSONObject("data")
                    if (data != null) {
                        val status = data.optString("status", "")
                        if (deviceStatusOk(status)) {
                            val orderId = data.optString("order_id", "")
                            val paidTime = data.optString("paid_time", "")
                            
                            val finalActivationSource = data.optString("activation_source", "")
                            // activation_source wins when non-empty; otherwise source is used,
                            // defaulting to payment_info.
                            val source = if (finalActivationSource.isNotEmpty()) {
                                finalActivationSource
                            } else {
                                data.optString("source", "payment_info")
                            }
                            val payWay = data.optString("pay_way", "").trim()
                            
                            val transCnt = data.optInt("trans_cnt", -1)
                            val activationMethod = if (payWay.isEmpty()) {
                                ""
                            } else if (source == "sponsor_info") {
                                ""
                            } else if (source == "payment_info_pc") {
                                ""
                            } else if (source == "payment_info") {
                                ""
                            } else {
                                ""
                            }
                            
                            val prefs = getSharedPreferences()
                            val editor = prefs.edit()
                            editor.putString("activation_method", activationMethod)
                            editor.putString("activation_source", source)
                            // For sponsor_info the pay way, time and order id are cached as empty
                            // strings; other sources cache the server values.
                            editor.putString("cached_pay_way", if (source == "sponsor_info") "" else payWay)
                            if (source != "sponsor_info") {
                                editor.putString("cached_payment_time", paidTime)
                                editor.putString("cached_order_id", orderId)
                            } else {
                                editor.putString("cached_payment_time", "")
                                editor.putString("cached_order_id", "")
                            }
                            // Stored only when present as a non-negative number; otherwise the
                            // previous trans_cnt stays.
                            if (transCnt >= 0) {
                                editor.putInt("trans_cnt", transCnt)
                            }
                            editor.apply()
                            
                            // payWay is null when the server sent a blank value.
                            PaymentInfo(orderId, paidTime, source, activationMethod, payWay.takeIf { it.isNotBlank() })
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                connection.disconnect()
                null
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "" + e.message, e)
            null
        }
    }

    private fun syncTrialBaselineFromRemoteData(
        data: JSONObject,
        prefs: android.content.SharedPreferences.Editor,
        finalLoginCount: Int,
        finalAuto: Int,
        needPushToServerIn: Boolean
    ): Boolean {
        // Merges the baseline triple of launch count, ring count and version. Without a complete
        // remote triple it only marks the baseline as synced. Otherwise a remote version older
        // than the installed one resets to the merged counts; with a complete local triple, a
        // local upgrade resets, equal versions keep the local pair when either local baseline is
        // larger, and an installed version older than either keeps the local counts; with no local
        // triple, a near-zero remote baseline restarts at 0/0.
        var needPushToServer = needPushToServerIn
        return try {
            var remoteBaselineLoginCount = data.optInt("trial_baseline_login_count", -1)
            var remoteBaselineAutoCount = data.optInt("trial_baseline_auto_count", -1)
            val remoteTrialVersion = if (data.has("trial_version") && !data.isNull("trial_version")) {
                data.optString("trial_version", "")
            } else {
                null
            }
            
            var localBaselineLoginCount = -1
            var localBaselineAutoCount = -1
            var localTrialVersion: String? = null
            // A missing remote baseline reads as -1, and an empty or null version also means the
            // server holds no baseline.
            val hasRemoteData = remoteBaselineLoginCount >= 0 && 
                               remoteBaselineAutoCount >= 0 && 
                               !remoteTrialVersion.isNullOrEmpty()
            if (hasRemoteData) {
                val prefsForRead = getSharedPreferences()
                localBaselineLoginCount = prefsForRead.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                localBaselineAutoCount = prefsForRead.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                localTrialVersion = prefsForRead.getString(PREF_TRIAL_VERSION, null)
            } else {
                val prefsForRead = getSharedPreferences()
                if (!prefsForRead.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)) {
                    prefsForRead.edit().putBoolean(PREF_TRIAL_BASELINE_SYNCED, true).apply()
                }
                return needPushToServer
            }
            val currentAppVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            var finalBaselineLoginCount = remoteBaselineLoginCount
            var finalBaselineAutoCount = remoteBaselineAutoCount
            var finalTrialVersion = remoteTrialVersion
            // Example: server 1.2 and installed 1.3 is an upgrade, so the baseline becomes the
            // merged counts, such as 25 launches and 6 rings, under version 1.3, and a push is
            // flagged.
            val isServerVersionUpgrade = remoteTrialVersion != null && 
                                       currentAppVersion != null && 
                                       remoteTrialVersion != currentAppVersion &&
                                       isVersionUpgrade(remoteTrialVersion, currentAppVersion)
            if (isServerVersionUpgrade) {
                finalBaselineLoginCount = finalLoginCount
                finalBaselineAutoCount = finalAuto
                finalTrialVersion = currentAppVersion
                needPushToServer = true
                LogUtils.i(TAG, "【版本升级重置试用期】服务器版本升级: $remoteTrialVersion -> ${currentAppVersion}${finalLoginCount}/$finalAuto")
            } else if (localBaselineLoginCount >= 0 && 
                      localBaselineAutoCount >= 0 && 
                      localTrialVersion != null) {
                val isLocalVersionUpgrade = currentAppVersion != null && 
                                          localTrialVersion != currentAppVersion && 
                                          isVersionUpgrade(localTrialVersion, currentAppVersion)
                if (isLocalVersionUpgrade) {
                    finalBaselineLoginCount = finalLoginCount
                    finalBaselineAutoCount = finalAuto
                    finalTrialVersion = currentAppVersion
                    needPushToServer = true
                    LogUtils.i(TAG, "【版本升级重置试用期】本地版本升级: $localTrialVersion -> $currentAppVersion")
                } else if (localTrialVersion == remoteTrialVersion) {
                    // When neither local baseline is larger, the remote values already in the
                    // final variables are kept.
                    if (localBaselineLoginCount > remoteBaselineLoginCount || 
                        localBaselineAutoCount > remoteBaselineAutoCount) {
                        finalBaselineLoginCount = localBaselineLoginCount
                        finalBaselineAutoCount = localBaselineAutoCount
                        finalTrialVersion = localTrialVersion
                        needPushToServer = true
                    }
                } else if (currentAppVersion != null && 
                          (isVersionUpgrade(currentAppVersion, localTrialVersion) ||
                           isVersionUpgrade(currentAppVersion, remoteTrialVersion))) {
                    // Keeps the local counts but stamps them with the installed version.
                    finalBaselineLoginCount = localBaselineLoginCount
                    finalBaselineAutoCount = localBaselineAutoCount
                    finalTrialVersion = currentAppVersion
                    needPushToServer = true
                }
            } else {
                // && binds tighter than ||, so this reads as both baselines 0, or both at most 1
                // with a version that is empty or equal to the installed one.
                val serverIsFirstInstall = remoteBaselineLoginCount == 0 && 
                                          remoteBaselineAutoCount == 0 ||
                                          (remoteBaselineLoginCount <= 1 && 
                                           remoteBaselineAutoCount <= 1 && 
                                           (remoteTrialVersion?.isEmpty() == true || 
                                            (currentAppVersion != null && remoteTrialVersion == currentAppVersion)))
                
                // Otherwise the remote triple is adopted as it is, because it differs from the
                // local -1 values and is written below.
                if (serverIsFirstInstall) {
                    finalBaselineLoginCount = 0
                    finalBaselineAutoCount = 0
                    finalTrialVersion = currentAppVersion ?: remoteTrialVersion
                    needPushToServer = true
                    LogUtils.i(TAG, "" + finalTrialVersion)
                }
            }
            // commit() on the caller's editor also writes everything the caller has queued so far,
            // synchronously, on this thread.
            if (finalBaselineLoginCount != localBaselineLoginCount || 
                finalBaselineAutoCount != localBaselineAutoCount || 
                finalTrialVersion != localTrialVersion) {
                prefs.putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, finalBaselineLoginCount)
                prefs.putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, finalBaselineAutoCount)
                prefs.putString(PREF_TRIAL_VERSION, finalTrialVersion)
                prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                // Commits again only when the synced flag was missing.
                prefs.commit()
                LogUtils.d(TAG, "试用期基准值同步: login=$finalBaselineLoginCount, auto=${finalBaselineAutoCount}${finalTrialVersion}")
            } else {
                val prefsForRead = getSharedPreferences()
                if (!prefsForRead.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)) {
                    prefs.putBoolean(PREF_TRIAL_BASELINE_SYNCED, true)
                    prefs.commit()
                }
            }
            needPushToServer
        } catch (e: Exception) {
            LogUtils.e(TAG, "同步试用期基准值失败", e)
            needPushToServer
        }
    }

    /**
     * With a baseline, first install means both baselines are at most 1. Without one, it depends
     * on the synced flag and on both current counts being at most 1; getLoginCount never reports
     * below 1. Otherwise false, which makes the limit functions fall back to the version
     * comparison.
     */
    private fun isFirstInstallForTrial(): Boolean {
        val prefs = getSharedPreferences()
        val baselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
        val baselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
        val hasSynced = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
        val hasBaseline = baselineLoginCount >= 0 && baselineAutoCount >= 0
        if (hasBaseline) {
            val isZero = baselineLoginCount <= 1 && baselineAutoCount <= 1
            return isZero
        }
        if (hasSynced) {
            val currentLoginCount = getLoginCount()
            val currentAutoCount = getAutoTimerCount()
            val notInitialized = currentLoginCount <= 1 && currentAutoCount <= 1
            return notInitialized
        }
        return false
    }

    /**
     * Numeric comparison part by part: missing parts count as 0 and non-numeric parts are dropped
     * before indexing, so 1.2-beta compares as [1]. Examples: 1.2 to 1.10 is true because 2 is
     * less than 10; 1.2 to 1.2.0 is false; 2.0 to 1.9 is false.
     */
    private fun isVersionUpgrade(oldVersion: String?, newVersion: String?): Boolean {
        if (oldVersion == null || newVersion == null || oldVersion == newVersion) {
            return false
        }
        val oldParts = oldVersion.split('.').mapNotNull { it.toIntOrNull() }
        val newParts = newVersion.split('.').mapNotNull { it.toIntOrNull() }
        val maxLength = maxOf(oldParts.size, newParts.size)
        for (i in 0 until maxLength) {
            val oldPart = oldParts.getOrNull(i) ?: 0
            val newPart = newParts.getOrNull(i) ?: 0
            if (newPart > oldPart) {
                return true
            } else if (newPart < oldPart) {
                return false
            }
        }
        return false
    }

    /**
     * First install gives 18; an installed version equal to or newer than trial_version gives the
     * reset allowance, 18.
     */
    private fun getTrialLoginLimit(): Int {
        if (isFirstInstallForTrial()) {
            return FREE_TRIAL_LOGIN_COUNT
        }
        val currentVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        val prefs = getSharedPreferences()
        val trialVersion = prefs.getString(PREF_TRIAL_VERSION, null)
        if (currentVersion != null && trialVersion != null) {
            if (isVersionUpgrade(trialVersion, currentVersion)) {
                return RESET_TRIAL_LOGIN_COUNT
            } else if (trialVersion == currentVersion) {
                return RESET_TRIAL_LOGIN_COUNT
            }
        }
        // Reached for a downgrade, a missing trial_version or an unreadable installed version; 0
        // makes any non-negative relative count reach the limit.
        return 0
    }



    /**
     * 计算试用版的自动计时次数上限
     * 支持版本号变化检测：低版本→高版本时重置
     * @return 自动计时数量
     */
    private fun getTrialAutoLimit(): Int {
        // 如果是第一次安装，返回初始值
        if (isFirstInstallForTrial()) {
            // A first install gets FREE_TRIAL_AUTO_TIMER_COUNT (4) auto-timer uses; the reset allowance is also 4.
            return FREE_TRIAL_AUTO_TIMER_COUNT
        }
        
        // 检查版本号变化
        var currentVersionName: String? = null
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            )
            currentVersionName = packageInfo.versionName
        } catch (e: Exception) {
            // 静默失败
        }
        
        // Read through the property alias, which resolves to the same payment_pref file used by
        // getTrialLoginLimit.
        val trialVersion = sharedPreferences.getString(PREF_TRIAL_VERSION, null)
        
        // 升级或版本相同时返回重置后的赠送次数
        if (currentVersionName != null && trialVersion != null) {
            val isUpgrade = isVersionUpgrade(trialVersion, currentVersionName)
            val isSameVersion = trialVersion == currentVersionName
            
            // Returns RESET_TRIAL_AUTO_TIMER_COUNT (4) on an upgrade or the same version. A downgrade, a null versionName or a
            // failed lookup falls through to 0.
            if (isUpgrade || isSameVersion) {
                // Both cases share one return value.
                return RESET_TRIAL_AUTO_TIMER_COUNT
            }
        }
        
        // 其他情况（降级或无法获取版本号）不赠送
        return 0
    }

    /**
     * 检查并重置试用版基准值（当版本号变化时）
     * 安全版本：即使出错也不影响用户使用
     */
    private fun checkAndResetTrialBaselineIfVersionChanged(prefs: SharedPreferences) {
        // Called from init with the same prefs object. An unreadable versionName returns before
        // anything is written. An upgrade moves the baseline to the current counts, so the trial
        // restarts from now; a downgrade only records the new version. With no recorded version, a
        // 0/0 baseline is created only when both counts are at most 1; otherwise only the version
        // is recorded.
        try {
            val currentVersionName = try {
                val packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
                packageInfo.versionName
            } catch (e: Exception) {
                LogUtils.e(TAG, "获取应用版本号失败", e)
                return
            }
            
            val lastVersionName = prefs.getString(PREF_TRIAL_VERSION, null)
            
            if (lastVersionName != null && lastVersionName != currentVersionName) {
                // 版本号发生变化，检查是否是升级
                val isUpgrade = isVersionUpgrade(lastVersionName, currentVersionName)
                
                if (isUpgrade) {
                    // 版本号变大（升级），重置基准值为当前值
                    val currentLoginCount = getLoginCount()
                    val currentAutoCount = getAutoTimerCount()
                    
                    prefs.edit()
                        .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, currentLoginCount)
                        .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, currentAutoCount)
                        .putString(PREF_TRIAL_VERSION, currentVersionName)
                        .apply()
                    
                    LogUtils.i(TAG, "【版本升级重置试用期】${lastVersionName} -> ${currentVersionName}, 基准 login=${currentLoginCount} auto=${currentAutoCount}")
                } else {
                    // 版本号变小（降级），不重置基准值，只更新版本号记录
                    val currentBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                    // Read only for the log; a downgrade leaves the baselines as they were.
                    val currentBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                    
                    // 只更新版本号记录，不改变基准值（避免版本回退导致基准值被重置）
                    prefs.edit()
                        .putString(PREF_TRIAL_VERSION, currentVersionName)
                        .apply()
                    
                    LogUtils.d(TAG, "【版本降级】${lastVersionName} -> ${currentVersionName}, 保持基准 login=${currentBaselineLoginCount} auto=${currentBaselineAutoCount}")
                }
            } else if (lastVersionName == null) {
                // 首次记录版本号
                val currentBaselineLoginCount = prefs.getInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, -1)
                // -1 marks a baseline that was never written.
                val currentBaselineAutoCount = prefs.getInt(PREF_TRIAL_BASELINE_AUTO_COUNT, -1)
                val isSynced = prefs.getBoolean(PREF_TRIAL_BASELINE_SYNCED, false)
                val currentLoginCount = getLoginCount()
                val currentAutoCount = getAutoTimerCount()
                val hasBaseline = currentBaselineLoginCount >= 0 && currentBaselineAutoCount >= 0
                
                // The two initializing branches differ only in the synced flag and write the same
                // 0/0 baseline.
                when {
                    hasBaseline -> {
                        // 已有基准值，说明不是首次安装，只记录版本号
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                    }
                    // getLoginCount reports at least 1, so the condition holds when no launch, or
                    // only one, has been stored.
                    isSynced && currentLoginCount <= 1 && currentAutoCount <= 1 -> {
                        // 已同步且值较小，说明是首次安装，初始化基准值为0
                        prefs.edit()
                            .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                            .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                        LogUtils.i(TAG, "【首次安装】已同步无数据，初始化基准 0/0")
                    }
                    !isSynced && currentLoginCount <= 1 && currentAutoCount <= 1 -> {
                        // 未同步但值很小，很可能是首次安装，初始化基准值为0
                        prefs.edit()
                            .putInt(PREF_TRIAL_BASELINE_LOGIN_COUNT, 0)
                            .putInt(PREF_TRIAL_BASELINE_AUTO_COUNT, 0)
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                        LogUtils.i(TAG, "【首次安装】当前值很小，初始化基准 0/0")
                    }
                    else -> {
                        // 值较大但没有基准值，可能是老用户升级但基准值丢失
                        // 只记录当前版本号，基准值保持-1
                        prefs.edit()
                            .putString(PREF_TRIAL_VERSION, currentVersionName)
                            .apply()
                    }
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "检查版本号变化失败", e)
            // 即使失败，也不影响用户使用
        }
    }

    /**
     * 从响应中提取 JSON 内容
     * 支持提取纯 JSON 和混合响应
     */
    private fun extractJsonFromResponse(response: String): String {
        // 去除首尾空白
        val trimmed = response.trim()
        
        // 如果响应以 { 或 [ 开始，通常是纯 JSON
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            // Bodies already starting with { or [ are returned trimmed without further scanning.
            return trimmed
        }
        
        // 否则尝试从响应中提取 JSON
        val jsonStartIndex = trimmed.lastIndexOf('{')
        // The cut is made at the last { or [, whichever comes later. Example: warn{"a":1} gives
        // {"a":1}.
        val jsonStartIndex2 = trimmed.lastIndexOf('[')
        
        // The third and fourth branches are reached only when both indexes are equal, which
        // happens only when both are -1.
        val startIndex = when {
            jsonStartIndex > jsonStartIndex2 -> jsonStartIndex
            jsonStartIndex2 > jsonStartIndex -> jsonStartIndex2
            jsonStartIndex >= 0 -> jsonStartIndex
            jsonStartIndex2 >= 0 -> jsonStartIndex2
            else -> -1
        }
        
        // With no bracket at all the trimmed text is returned, and JSONObject then fails in the
        // caller's try, yielding null.
        if (startIndex >= 0) {
            return trimmed.substring(startIndex)
        }
        
        // 如果找不到 JSON 标记，返回原始响应
        return trimmed
    }


    /**
     * Result of queryPaymentInfo; the same values are also cached in payment_pref when it is
     * built.
     */
    data class PaymentInfo(
        val orderId: String,
        val paidTime: String,
        val source: String,
        val activationMethod: String,
        val payWay: String? = null
    )

    // ===== 属性形式的读取（调用方以属性访问；JVM 名与同名 get 函数区分） =====

    /** payment_pref 偏好 */
    val sharedPreferences: SharedPreferences
        @JvmName("sharedPreferencesProperty") get() = getSharedPreferences()

    /** 激活状态：0=未付费, 1=真实付费, 2=临时激活 */
    val activeStatus: Int
        /**
         * Computed on every read; nothing is cached.
         */
        @JvmName("activeStatusProperty") get() = getActiveStatus()

    /** 用户类型：0=新用户，1=活跃用户，2=老用户 */
    val userType: Int
        @JvmName("userTypeProperty") get() = getUserType()

    /** 软件打开次数 */
    val loginCount: Int
        @JvmName("loginCountProperty") get() = getLoginCount()

    // ===== 本次会话的支付拒绝标记 =====

    /** 本次会话中用户已放弃/支付失败，不再自动弹出激活弹窗 */
    @Volatile
    private var declinedInSession = false

    /** 标记本次会话为跳过状态 */
    fun markDeclined() {
        // Nothing in this class clears the flag, so on the singleton it stays set until the
        // process ends.
        declinedInSession = true
        LogUtils.d(TAG, "本次会话已标记为跳过激活")
    }

    /** 本次会话是否已标记跳过 */
    fun isSkipped(): Boolean = declinedInSession

    /**
     * 客户端支付渠道确认成功后激活正式版
     */
    fun activateFullVersion() {
        // Same as savePremiumStatus(true): both paid flags, the broadcast, a forced push, settings
        // restore, service recompute and a payment-details refresh.
        savePremiumStatus(true)
    }

    /**
     * 延迟一段时间后上报本地数据并检查更新（每 2 次响铃触发一次）
     */
    private suspend fun incrementAutoTimerCountSync(delayMillis: Long, pm: PaymentManager) {
        try {
            // Calls the suspend overload, which waits and then pushes; a failure here is logged
            // and never reaches the launching coroutine.
            pm.incrementAutoTimerCount(delayMillis)
        } catch (e: Exception) {
            LogUtils.e(TAG, "响铃延迟同步失败: ${e.message}", e)
        }
    }

    /**
     * 记录一次软件打开（后台线程）：
     * 1) 尚未从远程同步过时，先拉取服务器数据（取较大的次数，避免重装后次数归零）；
     * 2) 打开次数 +1，并在刚好跨过试用阈值时通知；
     * 3) 把本地数据推送到服务器（新安装立即推送，否则延迟推送）。
     */
    private suspend fun recordAppLaunchSync(
        currentCount: Int,
        hasSynced: Boolean,
        pm: PaymentManager,
        isNewInstall: Boolean
    ) {
        try {
            var launchSynced = false
            // The launch pull happens only when the device has never synced and the guard grants
            // its one-shot launch slot; a successful merge marks the device as synced.
            val launchSyncAttempted = !hasSynced && PersonalInfoNetworkGuard.tryAcquireLaunchDataSync()
            if (launchSyncAttempted) {
                val ok = pm.syncRemoteDataToLocal(pm.getDeviceId())
                if (ok) {
                    pm.getSharedPreferences().edit().putBoolean(PREF_HAS_SYNCED_FROM_REMOTE, true).apply()
                    PersonalInfoNetworkGuard.markTransmitted(context, "get_user_data_launch")
                    launchSynced = true
                }
                LogUtils.d(TAG, "启动拉取服务器数据: ${if (ok) "成功" else "失败或无数据"}")
            }

            val sp = pm.getSharedPreferences()
            // 远程同步可能已把次数提高到服务器值，以存储值为准
            val before = sp.getInt(PREF_LOGIN_COUNT, currentCount)
            // Re-read because the pull may have raised the stored count. Example: local 3 and
            // server 10 give a merged 10, and this run writes 11.
            val after = before + 1
            // commit() writes before the crossing check and the pushes below, so they read the new
            // count.
            sp.edit().putInt(PREF_LOGIN_COUNT, after).commit()
            LogUtils.d(TAG, "软件打开次数: $before -> $after")
            pm.maybeNotifyTrialEndedDueToLogin(before, after)

            // After a successful pull the email may have changed, so the admin role is refreshed;
            // when no pull was attempted, only the server create time is fetched. A failed pull
            // does neither.
            if (launchSynced) {
                // 邮箱可能由服务器数据带回，刷新管理员身份
                pm.refreshAdminRoleFromLocalEmail()
            } else if (!launchSyncAttempted) {
                // 本次未拉取用户数据时，补取服务器注册时间（已有则跳过）
                pm.refreshServerCreateTimeAsync()
            }

            // Pushed at once with force for a device with no recorded launch; otherwise deferred
            // by 30 seconds and subject to the interval and the guard.
            if (isNewInstall) {
                pm.syncLocalDataToRemote(true)
            } else {
                pm.scheduleDeferredLocalDataPush()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "记录软件打开失败: ${e.message}", e)
        }
    }

    /**
     * 向服务器请求用户数据（POST {deviceId}），成功时写入本地
     * @return 是否成功同步
     */
    private fun syncRemoteDataToLocalWork(deviceId: String): Boolean {
        // A single attempt with 15-second timeouts and the device id as the whole JSON body.
        val body = JSONObject().apply { put("deviceId", deviceId) }.toString()
        return try {
            val connection = NetworkHelper.openConnectionPreferHttps(ApiConfig.API_GET_USER_DATA, 15000, 15000) {
                it.requestMethod = "POST"
                it.doOutput = true
                it.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
            try {
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val responseCode = connection.responseCode
                LogUtils.d(TAG, "获取用户数据响应码: $responseCode")
                // HTTP 200 resets the network failure counter before parsing, so a 200 with
                // unusable content still counts as a network success.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    NetworkHelper.resetFailureCount()
                    processUserDataResponse(connection)
                } else {
                    LogUtils.e(TAG, "获取用户数据失败，HTTP响应码: $responseCode")
                    false
                }
            } finally {
                try { connection.disconnect() } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "获取用户数据异常: ${e.message}", e)
            // Lets NetworkHelper react to the exception, for example by switching protocol, before
            // false is returned.
            NetworkHelper.handleNetworkException(e)
            false
        }
    }
}
